/*
 * Lays out the box view by running a fresh BoxLayout on each pass. It then centers the finished
 * drawing in its container. Centering also shifts everything right or down when bendpoints lie at
 * negative coordinates.
 */
package org.alviNex.padev.ui.boxview.layout;

import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.NodePart;
import org.alviNex.padev.ui.layout.LayoutManager;

public class BoxLayoutManager extends LayoutManager {

	@Override
	public void layout(IFigure parent) {
		layout(parent, new BoxLayout());
	}
	
	@Override
	protected void center(IFigure container) {
		Dimension maxDim = container.getSize();
		Dimension dim = calculatePreferredSize(container, -1, -1);

		// A negative bendBound coordinate adds its magnitude to the shift; for example,
		// bendBound.x of -30 adds 30 to the horizontal offset.
		int dx = Math.max(0, -bendBound.x);
		int dy = Math.max(0, -bendBound.y);

		// Example: container width 800, preferred width 600 and dx 0 give a horizontal offset of
		// 100; a drawing wider than its container is clamped to 0 rather than moved left.
		Dimension offset = new Dimension(
				Math.max((maxDim.width - dim.width) / 2, 0) + dx,
				Math.max((maxDim.height - dim.height) / 2, 0) + dy);
		if (offset.height == 0 && offset.width == 0) {
			return;
		}
		
		// Only the top-level packages and interfaces are moved here.
		for (NodePart child : diagram.getChildren()) {
			IFigure figure = child.getFigure();
			Rectangle rect = figure.getBounds();
			figure.setBounds(rect.getTranslated(offset.width, offset.height));
		}
		
		// Connections can start at nested packages, so every node's bendpoint list is shifted by
		// the same offset as the figures; connections without a routing constraint are skipped.
		for (NodePart child : diagram.getAllChildren()) {
			for (ConnectionPart connection : child.getSourceConnections()) {
				List bends = (List) connection.getConnectionFigure().getRoutingConstraint();
				if (bends == null) {
					continue;
				}
				for (Object bend : bends) {
					if (bend instanceof AbsoluteBendpoint) {
						((AbsoluteBendpoint) bend).x += offset.width;
						((AbsoluteBendpoint) bend).y += offset.height;
					}
				}
			}
		}
	}
}
