package org.alviNex.padev.ui.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.alviNex.padev.ui.figures.DependencyConnectionFigure;
import org.alviNex.padev.ui.figures.ToolTipFigure;

/**
 * Connection from a package to an interface it requires, black with a socket arrow. It ends on a
 * circle of radius 8 around the interface, wider than the lollipop's 5.
 */
public class SocketConnectionPart extends DependencyConnectionPart {
	protected PolylineConnection createFigure() {
		DependencyConnectionFigure conn = new DependencyConnectionFigure(this, ColorConstants.black,
				DependencyConnectionFigure.SOCKET_ARROW, Graphics.LINE_SOLID);
		if (listener != null)
			conn.addPropertyChangeListener(listener);
		addLeech(this);
		conn.setToolTip(new ToolTipFigure(leeches.toArray()));
		return conn;
	}

	public int getType() {
		return SOCKET_CONNECTION;
	}

	public String toString() {
		return "Package " + getModel().getSource() + " requires interface " + getModel().getTarget();
	}

	protected ConnectionAnchor getTargetConnectionAnchor() {
		if (getTarget() != null) {
			IFigure fig = getTarget().getFigure();
			CircleAnchor anchor = new CircleAnchor();
			// Order doesn't matter; setRadius only stores the square.
			anchor.setOwner(fig);
			anchor.setRadius(8);
			return anchor;
		} else {
			return new XYAnchor(new Point(100, 100));
		}
	}
}
