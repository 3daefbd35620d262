/*
 * Acts as the root edit part of the box view. Its model children are the sorted root packages,
 * plus interface nodes when the showLollipops preference is on. getAllChildren flattens nested
 * package parts so deactivation and layout centering reach every node, not just the top-level
 * ones.
 */
package org.alviNex.padev.ui.boxview.editparts;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.LayoutManager;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.ui.editparts.DiagramPart;
import org.alviNex.padev.ui.editparts.NodePart;
import org.alviNex.padev.ui.editparts.PackagePart;

public class BoxDiagramPart extends DiagramPart {

	public BoxDiagramPart(LayoutManager layoutManager) {
		super(layoutManager);
	}
	
	@Override
	protected List getModelChildren() {
		List children = new LinkedList();
		List<PackageWrapper> roots = getModel().getRootPackages();
		// Sorting by PackageWrapper's natural order fixes the order in which BoxLayout places the
		// top-level boxes side by side.
		Collections.sort(roots);
		children.addAll(roots);
		if (getModel().getPreferences().showLollipops) {
			children.addAll(getInterfaces());
		}
		return children;
	}
	
	@Override
	public void deactivate() {
		// getChildren holds only top-level nodes, so nested package parts are deactivated through
		// the flattened list before the diagram itself.
		for (NodePart child : getAllChildren()) {
			child.deactivate();
		}
		super.deactivate();
	}
	
	@Override
	public List<NodePart> getAllChildren() {
		List<NodePart> children = new LinkedList<NodePart>();
		for (NodePart node : getChildren()) {
			children.add(node);
			if (node instanceof PackagePart) {
				getChildPackages((PackagePart) node, children);
			}
		}
		return children;
	}
	
	/**
	 * Adds packages in pre-order, each one before its own subpackages, and skips children that are
	 * not packages.
	 */
	private static void getChildPackages(PackagePart pkg, List<NodePart> packages) {
		for (Object child : pkg.getChildren()) {
			if (child instanceof PackagePart) {
				packages.add((PackagePart) child);
				getChildPackages((PackagePart) child, packages);
			}
		}
	}
}
