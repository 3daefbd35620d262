/*
 * Places diagram figures with a TreeLayout and then centers the result in the container. center
 * moves every child figure, and every absolute bendpoint of that child's source connections, by
 * one offset. The offset is half the spare space on each axis, never negative, plus whatever
 * brings a negative bendBound back to 0. With a container 800 wide, a preferred width of 600 and a
 * bendBound.x of -10, the horizontal offset is 100 + 10 = 110.
 */
package org.alviNex.padev.ui.treeview.layout;

import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.NodePart;
import org.alviNex.padev.ui.layout.LayoutManager;

/**
 * This class activates the TreeLayout
 */
public class TreeLayoutManager extends LayoutManager {
	
	/**
	 * @see LayoutManager#layout(IFigure)
	 */
	@Override
	public void layout(IFigure container) {
		layout(container, new TreeLayout());
	}

	/**
	 * @see LayoutManager#center(IFigure)
	 */
	@Override
	protected void center(IFigure container) {
		Dimension maxDim = container.getSize();
		Dimension dim = calculatePreferredSize(container, -1, -1);
		int dx = Math.max(0, -bendBound.x);
		int dy = Math.max(0, -bendBound.y);
		
		Dimension offset = new Dimension(
				Math.max((maxDim.width-dim.width)/2, 0) + dx, 
				Math.max((maxDim.height-dim.height)/2, 0) + dy);
		// With a zero offset on both axes nothing needs to move.
		if (offset.height == 0 && offset.width == 0) return;
				for (NodePart child : diagram.getChildren()) {
					IFigure figure = child.getFigure();
					Rectangle rect = figure.getBounds();
					figure.setBounds(rect.getTranslated(offset.width, offset.height));
					for (ConnectionPart connection : child.getSourceConnections()) {
						@SuppressWarnings("unchecked")
						List<AbsoluteBendpoint> bends = (List<AbsoluteBendpoint>) connection.getConnectionFigure().getRoutingConstraint();
						// Connections without a routing constraint have no bendpoints to shift;
						// for the others, only AbsoluteBendpoint entries are moved.
						if (bends == null)  continue;
						for (Object bend : bends) {
							if (bend instanceof AbsoluteBendpoint){
								((AbsoluteBendpoint) bend).x += offset.width;
								((AbsoluteBendpoint) bend).y += offset.height;
							}
						}
					}
				}
	}
}
