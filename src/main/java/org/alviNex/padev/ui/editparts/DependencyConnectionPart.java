/*
 * Edit part for a dependency line between two packages, and the base of the socket and lollipop
 * parts. It picks the figure style and the end anchors from the model kind. It keeps a set of
 * leeches: dependency parts grouped onto this one, each pointing back through usedConnection, and
 * that set makes up the tooltip. removeUnusedLeeches prunes the set to parts that join the same
 * two nodes. The part also remembers the first source and target it was given, so that PackagePart
 * can reattach the line to them on refresh.
 */
package org.alviNex.padev.ui.editparts;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.ui.figures.DependencyConnectionFigure;
import org.alviNex.padev.ui.figures.ToolTipFigure;

public class DependencyConnectionPart extends ConnectionPart {
	/**
	 * First non-null ends seen by setSource and setTarget; later non-null ends do not replace
	 * them.
	 */
	private NodePart originalSource = null, originalTarget = null;
	protected PropertyChangeListener listener;
	/**
	 * Parts grouped under this one; addLeech sets each member's usedConnection to this part.
	 */
	protected Set<DependencyConnectionPart> leeches = new HashSet<DependencyConnectionPart>();
	/**
	 * Null means the part is not grouped under another one, and getUsedConnection then returns the
	 * part itself.
	 */
	protected DependencyConnectionPart usedConnection = null;

	public void setListener(PropertyChangeListener l) {
		listener = l;
	}

	/**
	 * Uses dependencies get red dashed lines with open arrows, other dependencies green lines with
	 * closed arrows, and non-Dependency models blue. The listener is attached only here, so
	 * setListener must come before the figure is created.
	 */
	protected PolylineConnection createFigure() {
		Color color;
		int decoration, lineStyle;
		if (getModel() instanceof Dependency) {
			if (((Dependency)getModel()).isUses()) {
				color = ColorConstants.red;
				decoration = DependencyConnectionFigure.OPEN_ARROW;
				lineStyle = Graphics.LINE_DASH;
			} else {
				color = ColorConstants.green;
				decoration = DependencyConnectionFigure.CLOSED_ARROW;
				lineStyle = Graphics.LINE_SOLID;
			}
		} else {
			color = ColorConstants.blue;
			decoration = DependencyConnectionFigure.OPEN_ARROW;
			lineStyle = Graphics.LINE_SOLID;
		}
		DependencyConnectionFigure conn = new DependencyConnectionFigure(this, color, decoration, lineStyle);
        if (listener != null)
        	conn.addPropertyChangeListener(listener);
        // The part enters its own leech set and becomes its own used connection, so the first
        // tooltip lists at least this part.
        addLeech(this);
        // The tooltip is built from a snapshot of the set; later additions only show up once
        // removeUnusedLeeches rebuilds it.
        conn.setToolTip(new ToolTipFigure(leeches.toArray()));
        return conn;
    }

  	/**
  	 * The listener is detached from the figure before GEF deactivation, matching the attachment
  	 * made in createFigure.
  	 */
  	public void deactivate() {
        if (listener != null) {
            getConnectionFigure().removePropertyChangeListener(listener);
        }
        super.deactivate();
    }

    public DependencyConnectionFigure getConnectionFigure() {
        return (DependencyConnectionFigure)getFigure();
    }

    public Connection getModel() {
        return (Connection)super.getModel();
    }

    /**
     * usedConnection is reassigned even when the part is already in the set and add returns false.
     */
    public boolean addLeech(DependencyConnectionPart leech) {
		leech.usedConnection = this;
		return leeches.add(leech);
	}

	public void resetUsedConnection() {
		usedConnection = null;
	}

	public DependencyConnectionPart getUsedConnection() {
		return usedConnection == null ? this : usedConnection;
	}

	/**
	 * Keeps a leech only if it is this part or points back here, and both of its ends are among
	 * this part's two ends, in either direction. For a line A→B, a leech B→A is kept and a leech
	 * A→C is dropped.
	 */
	public void removeUnusedLeeches() {
		boolean showSourceArrow = false;
		// The loop walks a copy, because removing from the HashSet while iterating it directly
		// would throw ConcurrentModificationException.
		Object[] connections = leeches.toArray();
		boolean removed = false;
		for (int i = 0; i < connections.length; i++) {
			DependencyConnectionPart leech = (DependencyConnectionPart)connections[i];
			if ((leech == this || leech.usedConnection == this)
				&& ((leech.getSource() == getSource() || leech.getSource() == getTarget())
					&& (leech.getTarget() == getSource() || leech.getTarget() == getTarget()))) {
				// A kept leech that runs back from this target marks the line as two-way.
				if (leech.getSource() == getTarget())
					showSourceArrow = true;
			} else if (leeches.remove(leech)) {
				removed = true;
			}
		}
		DependencyConnectionFigure connFigure = getConnectionFigure();
		// The source arrow is only turned off here, never turned on.
		if (!showSourceArrow) {
			connFigure.showSourceArrow(false);
		}
		// A selected figure is deselected whenever any leech was dropped.
		if (removed && connFigure.isSelected()) {
			connFigure.setSelected(false);
		}
		connFigure.setToolTip(new ToolTipFigure(leeches.toArray()));
   	}

	public String toString() {
		return "Package " + getModel().getSource() + " depends on Package " + getModel().getTarget();
	}

	/**
	 * super.setTarget runs first; a null target clears the remembered end, so the next non-null
	 * target becomes the new original.
	 */
	public void setTarget(EditPart target) {
		super.setTarget(target);
		if (originalTarget == null) {
			originalTarget = (NodePart)target;
		} else if (target == null) {
			originalTarget = null;
		}
	}

	public NodePart getOriginalTarget() {
		return originalTarget;
	}

	/**
	 * Returns the live set, so changes made by callers act on this part's grouping.
	 */
	public Set<DependencyConnectionPart> getLeeches() {
		return leeches;
	}

	public void setSource(EditPart source) {
		super.setSource(source);
		if (originalSource == null) {
			originalSource = (NodePart)source;
		} else if (source == null) {
			originalSource = null;
		}
	}

	public NodePart getOriginalSource() {
		return originalSource;
	}

	public int getType() {
		return DEPENDENCY_CONNECTION;
	}

	/**
	 * Non-uses dependencies shift the end 4 px and uses dependencies 2 px, so the two kinds
	 * between the same nodes are drawn apart; other models end on a plain chopbox.
	 */
	protected ConnectionAnchor getSourceConnectionAnchor() {
		if (getSource() != null) {
			if (getModel() instanceof Dependency) {
				int delta;
				if (!((Dependency)getModel()).isUses()) {
					delta = 4;
				} else {
					delta = 2;
				}
				return new TranslatedAnchor(getSource().getFigure(), delta);
			} else {
				return new ChopboxAnchor(getSource().getFigure());
			}
		} else {
			// With no source part, the line starts at a fixed point (10, 10); a missing target
			// uses (100, 100).
			return new XYAnchor(new Point(10, 10));
		}
	}

	protected ConnectionAnchor getTargetConnectionAnchor() {
		if (getTarget() != null) {
			if (getModel() instanceof Dependency) {
				int delta;
				if (!((Dependency)getModel()).isUses()) {
					delta = 4;
				} else {
					delta = 2;
				}
				return new TranslatedAnchor(getTarget().getFigure(), delta);
			} else {
				return new ChopboxAnchor(getTarget().getFigure());
			}
		} else {
			return new XYAnchor(new Point(100, 100));
		}
	}
}
