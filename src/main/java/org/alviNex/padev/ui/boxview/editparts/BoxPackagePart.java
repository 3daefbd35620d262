/*
 * Edit part for a package drawn as a box that holds its subpackages as child edit parts. Its model
 * children come from getConnectedSubpackages. Hiding subpackages recurses down the whole subtree.
 */
package org.alviNex.padev.ui.boxview.editparts;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.figures.PackageFigure;

public class BoxPackagePart extends PackagePart {

	@Override
	protected PackageFigure createFigure() {
		PackageFigure fig = new PackageFigure(this);

		// The listener is attached only if one has been set.
		if (listener != null) {
			fig.addPropertyChangeListener(listener);
		}
		return fig;
	}
	
	protected List getModelChildren() {
		return getModel().getConnectedSubpackages();
	}
	
	public PackagePart getSuperPackage() {
		EditPart parent = getParent();
		// Returns null for a top-level package, whose parent is the diagram; BoxLayout relies on
		// this null to pick the packages it places side by side.
		return (parent instanceof PackagePart) ?
						(PackagePart) parent :
						null;
	}
	
	/**
	 * Each subpackage is hidden and then hides its own subpackages, so the flag reaches every
	 * level below this package.
	 */
	public void setSubpackagesHidden(boolean hidden) {
		getFigure().setSubpackagesHidden(hidden);
		for (PackagePart subpackage : getSubpackages()) {
			subpackage.setHidden(hidden);
			subpackage.setSubpackagesHidden(hidden);
		}
	}
	
	public List<PackagePart> getSubpackages() {
		List<PackagePart> subpackages = new LinkedList<PackagePart>();
		for (Object child : getChildren()) {
			if (child instanceof PackagePart) {
				subpackages.add((PackagePart) child);
			}
		}
		return subpackages;
	}
}
