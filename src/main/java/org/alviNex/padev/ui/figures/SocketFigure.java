/*
 * Gives connections a half-circle end marker by feeding a polyline decoration an open arc of
 * points and scaling it down.
 */
package org.alviNex.padev.ui.figures;

import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.PointList;

public class SocketFigure extends PolylineDecoration {
    
    /*
     * Half-circle-shaped decoration template.
     */

    private static final PointList SOCKET_ARROW = new PointList(new int[] { 72, 96,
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
                    72, -96});
                    
    public SocketFigure() {       
        
        // The arc is left open, unlike the lollipop ring, and it passes through the origin where
        // the decoration is anchored.
        setTemplate(SOCKET_ARROW);
        // The template spans 0..72 in x and -96..96 in y, so a scale of 0.08 gives about 6 by 15
        // pixels.
        setScale(0.08, 0.08);
        
    }
}
