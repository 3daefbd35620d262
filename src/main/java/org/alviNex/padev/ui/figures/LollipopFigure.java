/*
 * Gives connections a small circular end marker by feeding a polyline decoration a closed ring of
 * points and scaling it to icon size.
 */
package org.alviNex.padev.ui.figures;

import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.PointList;

public class LollipopFigure extends PolylineDecoration {
	
	/*
	 * Circle-shaped decoration template.
	 */

	private static final PointList LOLLIPOP_ARROW = new PointList(new int[] { 100, 100,
			86, 99, 
			72, 96, 
			58, 90, 
			44, 82, 
			30, 70, 
			18, 56, 
			10, 42, 
			4, 28, 
			1, 14, 
			0, 0, 
			1, -15, 
			4, -29, 
			10, -43, 
			18, -57, 
			30, -71, 
			44, -83, 
			58, -91, 
			72, -96, 
			86, -99, 
			100, -100, 
			114, -99, 
			128, -96,  
			142, -91, 
			156, -83, 
			170, -71, 
			182, -57, 
			190, -43, 
			196, -29,  
			199, -15, 
			200, 0, 
			199, 14,  
			196, 28, 
			191, 42,  
			183, 56, 
			171, 70, 
			157, 82, 
			143, 90, 
			129, 96, 
			115, 99, 
			100, 100 }); // for closing
	
	public LollipopFigure() {

		// The ring starts and ends at (100, 100) so the outline closes, and it passes through the
		// origin, the point where the decoration is anchored.
		setTemplate(LOLLIPOP_ARROW);
		// The template spans 0..200 in x and -100..100 in y, so a scale of 0.05 gives a ring of
		// about 10 by 10 pixels.
		setScale(0.05, 0.05);

	}
}
