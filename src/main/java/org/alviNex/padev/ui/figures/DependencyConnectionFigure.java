/*
 * Draws a dependency edge as a bendpoint-routed polyline whose end markers are picked by an
 * integer decoration code. The constructor builds the target marker, the colour and line style,
 * and a mouse listener that selects the edge when the button is released. showSourceArrow adds or
 * removes a matching marker at the source end. setSelected thickens the line and any markers and
 * fires SELECTION_CHANGED, and getDependencies returns a copy of the edit part's getLeeches list.
 */
package org.alviNex.padev.ui.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.swt.graphics.Color;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;

public class DependencyConnectionFigure extends PolylineConnection implements
        SelectableFigure {

    /**
     * Decoration codes passed to the constructor; any value other than these five falls back to an
     * open arrow, both here and in showSourceArrow.
     */
    public static final int NONE = 0;

    public static final int OPEN_ARROW = 1;

    public static final int CLOSED_ARROW = 2;

    public static final int SOCKET_ARROW = 3;

    public static final int LOLLIPOP_ARROW = 4;

    private DependencyConnectionPart connectionPart;

    private boolean selected = false;

    private static final int NORMAL_LINE_WIDTH = 1;

    private static final int BOLD_LINE_WIDTH = 2;

    private Color foregroundColor;

    private int decoration;

    public DependencyConnectionFigure(DependencyConnectionPart connectionPart,
            Color foregroundColor, int decoration, int lineStyle) {

        this.connectionPart = connectionPart;

        this.foregroundColor = foregroundColor;
        this.decoration = decoration;

        // NONE installs no target marker, and showSourceArrow then does nothing for the life of
        // the figure.
        if (decoration != NONE) {
            RotatableDecoration arrow;
            if (decoration == OPEN_ARROW) {
                arrow = new PolylineDecoration();
            } else if (decoration == CLOSED_ARROW) {
                arrow = new PolygonDecoration();
            } else if (decoration == SOCKET_ARROW) {
                arrow = new SocketFigure();
            } else if (decoration == LOLLIPOP_ARROW) {
                arrow = new LollipopFigure();
            } else {
                arrow = new PolylineDecoration();
            }
            // The white background fills the inside of closed markers, so the line does not show
            // through them.
            arrow.setBackgroundColor(ColorConstants.white);
            arrow.setForegroundColor(foregroundColor);
            setTargetDecoration(arrow);
        }

        setLineStyle(lineStyle);
        setConnectionRouter(new BendpointConnectionRouter());

        setForegroundColor(foregroundColor);
        setLineWidth(NORMAL_LINE_WIDTH);

        addMouseListener(new MouseListener.Stub() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Consuming the press keeps it from reaching figures underneath; selection itself
                // waits for the release.
                me.consume();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                me.consume();
                setSelected(true);
            }
        });
    }

    public void showSourceArrow(boolean b) {

        if (decoration == NONE) {
            return;
        }

        // A source marker is only built when none exists, so repeated calls with true keep the
        // existing one instead of replacing it.
        if (b && getSourceDecoration() == null) {
            RotatableDecoration arrow;
            if (decoration == OPEN_ARROW) {
                arrow = new PolylineDecoration();
            } else if (decoration == CLOSED_ARROW) {
                arrow = new PolygonDecoration();
            } else if (decoration == SOCKET_ARROW) {
                // Socket and lollipop markers are one-ended: asking for a source marker clears any
                // source decoration and stops.
                setSourceDecoration(null);
                return;
            } else if (decoration == LOLLIPOP_ARROW) {
                setSourceDecoration(null);
                return;
            } else {
                arrow = new PolylineDecoration();
            }
            arrow.setBackgroundColor(ColorConstants.white);
            arrow.setForegroundColor(foregroundColor);
            setSourceDecoration(arrow);
        } else if (!b && getSourceDecoration() != null) {
            setSourceDecoration(null);
        }
    }

    public void setSelected(boolean b) {
        // Returning on an unchanged state keeps redundant SELECTION_CHANGED events from firing.
        if (selected == b) {
            return;
        }
        selected = b;
        int lineWidth = selected ? BOLD_LINE_WIDTH : NORMAL_LINE_WIDTH;
        // Every decoration this class installs is a Polyline subclass, so the cast holds for them;
        // markers get the same width as the line.
        if (getSourceDecoration() != null) {
            ((Polyline) getSourceDecoration()).setLineWidth(lineWidth);
        }
        if (getTargetDecoration() != null) {
            ((Polyline) getTargetDecoration()).setLineWidth(lineWidth);
        }
        setLineWidth(lineWidth);
        // The early return guarantees the state really changed, so the old value is always the
        // opposite of b.
        firePropertyChange(SELECTION_CHANGED, !b, b);
    }

    public boolean isSelected() {
        return selected;
    }

    public List<DependencyConnectionPart> getDependencies() {
        // A fresh list is returned, so callers can change it without touching the part's own
        // collection.
        return new ArrayList<DependencyConnectionPart>(connectionPart
                .getLeeches());
    }

}
