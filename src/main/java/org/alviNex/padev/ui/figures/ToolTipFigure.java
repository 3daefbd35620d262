/*
 * Builds a tooltip as a vertical stack of labels, one per content element's toString, aligned
 * top-left with 2 pixels between them.
 */
package org.alviNex.padev.ui.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;

public class ToolTipFigure extends Figure {

    public ToolTipFigure(String content) {
        // A single string is wrapped in a one-element array and shown as one label.
        this(new String[] { content });
    }

    public ToolTipFigure(Object[] content) {
        ToolbarLayout layout = new ToolbarLayout();
        layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        layout.setStretchMinorAxis(false);
        layout.setSpacing(2);
        setLayoutManager(layout);
        setOpaque(false);

        // An empty array yields an empty tooltip, and a null element throws a NullPointerException
        // at toString.
        for (int i = 0; i < content.length; i++) {
            add(new Label(content[i].toString()));
        }
    }
}
