/*
 * Places a connection end on a circle of fixed radius around a point 13 px below the centre of the
 * owner's bounds, at the spot that faces the reference point.
 */
package org.alviNex.padev.ui.editparts;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class CircleAnchor extends ChopboxAnchor {
	/**
	 * Squared radius; the default of 25 is a radius of 5 until setRadius is called.
	 */
	private double rSquare = 25;

	public void setRadius(int r) {
		rSquare = r * r;
	}

	public Rectangle getBox() {
		return super.getBox().getCopy().translate(0, 13);
	}

	public Point getLocation(Point reference) {
		Point c = getBox().getCenter();
		getOwner().translateToAbsolute(c);
		Point ref = reference.getCopy().translate(-c.x, -c.y);
		double xSquare, ySquare;
		if (ref.x == 0) {
			xSquare = 0;
		} else {
			// m is the slope of the line from the centre to the reference, and x² = r² / (1 + m²)
			// puts the point on the circle; with ref (3, 4) and r 5, m = 4/3, x² = 25 / (25/9) =
			// 9, so x = 3 and y² = 16 gives y = 4.
			double m = ((double) ref.y) / ref.x;
			xSquare = rSquare / (1 + m * m);
		}
		ySquare = rSquare - xSquare;
		// The signs are taken from ref, and each coordinate is rounded on its own, so the result
		// can sit a pixel off the exact circle.
		double x = (ref.x > 0 ? 1 : -1) * Math.round(Math.sqrt(xSquare));
		double y = (ref.y > 0 ? 1 : -1) * Math.round(Math.sqrt(ySquare));
		return new Point(x, y).translate(c.x, c.y);
	}
}
