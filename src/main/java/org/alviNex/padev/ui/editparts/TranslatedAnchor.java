/*
 * Shifts a chopbox point along the side of the owner's absolute bounds that it lies on, by delta
 * pixels.
 */
package org.alviNex.padev.ui.editparts;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * chopbox anchor that is shifted by delta pixels along the side of the node
 * it lies on
 */
public class TranslatedAnchor extends ChopboxAnchor {
	private int delta;

	public TranslatedAnchor(IFigure owner, int d) {
		super(owner);
		delta = d;
	}

	public Point getLocation(Point reference) {
		Point loc = super.getLocation(reference);
		Rectangle bounds = getOwner().getBounds().getCopy();
		getOwner().translateToAbsolute(bounds);
		// An x of bounds.x - 1 or bounds.x + width is taken to mean the left or right side, so the
		// shift runs along y; any other point is treated as lying on the top or bottom.
		if (loc.x == bounds.x - 1 || loc.x == bounds.x + bounds.width) {
			// The shift goes toward the inside of the side: with delta 4 and loc.y = bounds.y + 2,
			// going up would leave the box, so the point moves down to bounds.y + 6.
			if (loc.y - delta < bounds.y) {
				loc.translate(0, delta);
			} else {
				loc.translate(0, -delta);
			}
		} else {
			if (loc.x - delta < bounds.x) {
				loc.translate(delta, 0);
			} else {
				loc.translate(-delta, 0);
			}
		}
		return loc;
	}
}
