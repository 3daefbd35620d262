/*
 * Draws the link from a package to an interface it provides. It follows the same steps as the
 * dependency part, but the look is fixed rather than taken from the model, and the type reported
 * is LOLLIPOP_CONNECTION.
 */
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
 * Connection from a package to an interface it provides, black with a lollipop arrow. The package
 * end is shifted 3 px, and the interface end lies on a circle of radius 5.
 */
public class LollipopConnectionPart extends DependencyConnectionPart {
	public int getType() {
		return LOLLIPOP_CONNECTION;
	}

	protected PolylineConnection createFigure() {
		DependencyConnectionFigure conn = new DependencyConnectionFigure(this, ColorConstants.black,
				DependencyConnectionFigure.LOLLIPOP_ARROW, Graphics.LINE_SOLID);
		// As in the parent, a listener set after the figure exists is never attached.
		if (listener != null)
			conn.addPropertyChangeListener(listener);
		// The part joins its own leech set, so the tooltip lists this link.
		addLeech(this);
		conn.setToolTip(new ToolTipFigure(leeches.toArray()));
		return conn;
	}

	protected ConnectionAnchor getSourceConnectionAnchor() {
		if (getSource() != null) {
			return new TranslatedAnchor(getSource().getFigure(), 3);
		} else {
			// Unlike the parent, a missing source falls back to (100, 100), the same point as a
			// missing target.
			return new XYAnchor(new Point(100, 100));
		}
	}

	protected ConnectionAnchor getTargetConnectionAnchor() {
		if (getTarget() != null) {
			IFigure fig = getTarget().getFigure();
			// A new anchor is built on each call; setRadius(5) gives rSquare 25, the same value as
			// the CircleAnchor default.
			CircleAnchor anchor = new CircleAnchor();
			anchor.setRadius(5);
			anchor.setOwner(fig);
			return anchor;
		} else {
			return new XYAnchor(new Point(100, 100));
		}
	}

	public String toString() {
		return "Package " + getModel().getSource() + " provides interface " + getModel().getTarget();
	}
}
