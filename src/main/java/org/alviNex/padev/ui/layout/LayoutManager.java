package org.alviNex.padev.ui.layout;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.ui.editparts.DiagramPart;

/**
 * Determines size and initial placement of children of the node-pane.
 * After laying out nodes, this layout manager passes the list of nodes
 * to an instance of DiagramLayout which makes the actual changes.
 *
 * @see DiagramLayout
 * 
 */
public abstract class LayoutManager extends AbstractLayout {

	/**
	 * Used to calculate preferred size.
	 * Contains a bounding rectangle around all bendpoints.
	 */
	protected Rectangle bendBound = new Rectangle(0, 0, 0, 0); 

	protected DiagramPart diagram;
	
	/**
	 * Adds bendBound so routed bends outside all nodes still count toward the size. Bounds
	 * (0,0,100,50) plus padding give a preferred size of 105×65.
	 */
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		Rectangle result = new Rectangle().setLocation(container.getClientArea().getLocation());
		for (Object child : container.getChildren()) {
			IFigure childFig = (IFigure)child;
			if (childFig.isVisible())
				result.union(childFig.getBounds());
		}
		result.union(bendBound);
		result.width += 5;
		result.height += 15;
		return result.getSize();
	}
	
	public void setDiagram(DiagramPart diagram) {
		this.diagram = diagram;
	}

	public void layout(IFigure parent, DiagramLayout layout) {
		// Without a diagram nothing is laid out, and bendBound keeps its old value.
		if (diagram == null)
			return;
		
		Preferences pref = diagram.getModel().getPreferences();
		
		// Cycle edges are passed only in cycles-only mode; null turns off that filter.
		layout.layout(diagram.getAllChildren(), pref.showCyclesOnly ? diagram.getConnectionCircles() : null, pref);
		
		// Must be read after layout, because routeConnections sets it.
		bendBound = layout.getBendBound();
		if (parent != null)
			center(parent);
	}

	protected abstract void center(IFigure container);
}
