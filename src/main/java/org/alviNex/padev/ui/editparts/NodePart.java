/*
 * Base node edit part for the diagram. It adds a hidden flag that is kept in step with the
 * figure's visibility. Nodes cannot be selected and install no edit policies. The list getters
 * return GEF's own lists under narrowed element types.
 */
package org.alviNex.padev.ui.editparts;

import java.util.List;

import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class NodePart extends AbstractGraphicalEditPart {
    private boolean hidden = false;

    public List<ConnectionPart> getSourceConnections() {
        return super.getSourceConnections();
    }

    public List<ConnectionPart> getTargetConnections() {
        return super.getTargetConnections();
    }

    public boolean isSelectable() {
        return false;
    }

    protected void createEditPolicies() {
    }

    public List<NodePart> getChildren() {
        return super.getChildren();
    }

	/**
	 * The flag and the figure's visibility are set together, and getFigure creates the figure if
	 * it does not yet exist.
	 */
	public void setHidden(boolean hidden) {
    	this.hidden = hidden;
    	getFigure().setVisible(!hidden);
	}

    public boolean isHidden() {
        return hidden;
    }
}
