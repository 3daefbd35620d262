/*
 * Common base for the diagram's connection edit parts. It narrows source, target and figure to the
 * node and polyline types, installs no edit policies, and prints as its model. Subclasses report
 * one of the four type constants through getType, and package parts use that value to tell
 * connection kinds apart.
 */
package org.alviNex.padev.ui.editparts;

import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public abstract class ConnectionPart extends AbstractConnectionEditPart {

	public static final int SUBPACKAGE_CONNECTION = 1, DEPENDENCY_CONNECTION = 2, SOCKET_CONNECTION = 3, LOLLIPOP_CONNECTION = 4;

	protected void createEditPolicies() {
	}

	public PolylineConnection getConnectionFigure() {
		return (PolylineConnection)getFigure();
	}

	public NodePart getSource() {
		return (NodePart)super.getSource();
	}

	public NodePart getTarget() {
		return (NodePart)super.getTarget();
	}

	public String toString() {
		return getModel().toString();
	}

	public abstract int getType();
}
