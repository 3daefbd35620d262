package org.alviNex.padev.ui.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The types section of a package: its labels stacked vertically below a separator line.
 */
public class SeparatorFigure extends Figure {

    public SeparatorFigure() {
        ToolbarLayout layout = new ToolbarLayout();
        layout.setStretchMinorAxis(false);
        layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        setLayoutManager(layout);
        // Keeps the labels clear of the line drawn along the top edge.
        setBorder(new MarginBorder(2, 0, 0, 0));
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);
        Rectangle r = getBounds();
        graphics.drawLine(r.x, r.y, r.right() - 1, r.y);
    }
}
