/*
 * Package edit part for the tree view, where the package hierarchy is drawn as subpackage
 * connections. The model's subpackage connections become outgoing edges of this part, and the
 * connection from its parent becomes an incoming one. Hiding subpackages, finding the super
 * package and listing subpackages all walk those SUBPACKAGE_CONNECTION edges rather than asking
 * the model.
 */
package org.alviNex.padev.ui.treeview.editparts;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ToolbarLayout;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.figures.PackageFigure;

public class TreePackagePart extends PackagePart {

	protected PackageFigure createFigure() {
		PackageFigure fig = new PackageFigure(this);
		// A vertical toolbar layout that stretches on the minor axis stacks the child figures in a
		// column, each as wide as the package figure.
		ToolbarLayout layout = new ToolbarLayout();
		layout.setVertical(true);
		layout.setStretchMinorAxis(true);
		fig.setLayoutManager(layout);
		if (listener != null)
			fig.addPropertyChangeListener(listener);
		return fig;
	}
	
	@SuppressWarnings("unchecked")
	protected List<Connection> getModelSourceConnections() {
		List<Connection> connections = super.getModelSourceConnections();
		// Adding the subpackage connections here makes each one an outgoing edge of this part,
		// which setSubpackagesHidden and getSubpackages depend on.
		connections.addAll(getModel().getSubpackageConnections());
		return connections;
	}
	@SuppressWarnings("unchecked")
	protected List<Connection> getModelTargetConnections() {
		List<Connection> connections = super.getModelTargetConnections();
		Connection parentCon = getModel().getConnectionFromParent();
		// A root package has no parent connection, so nothing is added for it.
		if (parentCon != null)
			connections.add(parentCon);
		return connections;
	}
	
	public void setSubpackagesHidden(boolean hidden) {
		getFigure().setSubpackagesHidden(hidden);
		
		for (ConnectionPart outgoing : getSourceConnections()) {
			if (outgoing.getType() == ConnectionPart.SUBPACKAGE_CONNECTION) {
				// The cast assumes every subpackage connection ends at a package part.
				PackagePart subpackage = (PackagePart)outgoing.getTarget();
				subpackage.setHidden(hidden);
				// Recursing hides or reveals the whole subtree, not just the direct children.
				subpackage.setSubpackagesHidden(hidden);
			}
		}
	}

	/**
	 * Returns the source of the first incoming subpackage connection, and null for a root package.
	 */
	public PackagePart getSuperPackage() {
		for (ConnectionPart incoming : getTargetConnections())
			if (incoming.getType() == ConnectionPart.SUBPACKAGE_CONNECTION)
				return (PackagePart)incoming.getSource();
		return null;
	}

	public List<PackagePart> getSubpackages() {
		List<PackagePart> subpackages = new LinkedList<PackagePart>();
		for (ConnectionPart outgoing : getSourceConnections())
			if (outgoing.getType() == ConnectionPart.SUBPACKAGE_CONNECTION)
				subpackages.add((PackagePart)outgoing.getTarget());
		return subpackages;
	}

}
