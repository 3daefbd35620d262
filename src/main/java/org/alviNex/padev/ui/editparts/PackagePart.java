/*
 * Edit part for a package node. The preferences decide which dependency, socket and lollipop
 * models become its connections. Before each GEF connection refresh, dependency lines that were
 * moved elsewhere are reattached to their original ends, and after a refresh the package figure is
 * rebuilt. A package is forced hidden when its only connections are subpackage links.
 */
package org.alviNex.padev.ui.editparts;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.ui.figures.PackageFigure;

public abstract class PackagePart extends NodePart {
	/**
	 * Removed from the figure on deactivate.
	 */
	protected PropertyChangeListener listener = null;

	public void setListener(PropertyChangeListener l) {
		listener = l;
	}

	public void deactivate() {
		if (listener != null) {
			getFigure().removePropertyChangeListener(listener);
		}
		super.deactivate();
	}

	public PackageWrapper getModel() {
		return (PackageWrapper) super.getModel();
	}

	public String getName() {
		return getModel().getName();
	}

	public PackageFigure getFigure() {
		return (PackageFigure) super.getFigure();
	}

	public abstract PackagePart getSuperPackage();

	public abstract List<PackagePart> getSubpackages();

	public abstract void setSubpackagesHidden(boolean hidden);

	/**
	 * Uses and super dependencies come from the values of their maps, and sockets and lollipops
	 * are added only when lollipops are shown. Turning a preference off removes those connections
	 * at the next refresh.
	 */
	protected List<Connection> getModelSourceConnections() {
		Preferences pref = getModel().getPadev().getPreferences();
		PackageWrapper pw = getModel();
		List<Connection> connections = new LinkedList<Connection>();
		if (pref.showUsesDependencies)
			connections.addAll(pw.getUsesDependencySource().values());
		if (pref.showSuperDependencies)
			connections.addAll(pw.getSuperDependencySource().values());
		if (pref.showLollipops) {
			connections.addAll(pw.getSockets());
			connections.addAll(pw.getLollipops());
		}
		return connections;
	}

	/**
	 * Sockets and lollipops are not listed here, since in those links the interface is the target.
	 */
	protected List<Connection> getModelTargetConnections() {
		Preferences pref = getModel().getPadev().getPreferences();
		List<Connection> connections = new LinkedList<Connection>();
		if (pref.showUsesDependencies)
			connections.addAll(getModel().getUsesDependencyTarget().values());
		if (pref.showSuperDependencies)
			connections.addAll(getModel().getSuperDependencyTarget().values());
		return connections;
	}

	/**
	 * Non-subpackage connections are cast to DependencyConnectionPart, which covers sockets and
	 * lollipops as subclasses. A line whose source was moved elsewhere is put back on its original
	 * before GEF matches parts to models.
	 */
	protected void refreshSourceConnections() {
		for (ConnectionPart c: getSourceConnections()) {
			if (c.getType() == ConnectionPart.SUBPACKAGE_CONNECTION)
				continue;
			DependencyConnectionPart conn = (DependencyConnectionPart) c;
			NodePart original = conn.getOriginalSource();
			if (original != null && original != conn.getSource()) {
				conn.setSource(original);
			}
		}
		super.refreshSourceConnections();
	}

	protected void refreshTargetConnections() {
		for (ConnectionPart c: getTargetConnections()) {
			if (c.getType() == ConnectionPart.SUBPACKAGE_CONNECTION)
				continue;
			DependencyConnectionPart conn = (DependencyConnectionPart) c;
			NodePart original = conn.getOriginalTarget();
			if (original != null && original != conn.getTarget()) {
				conn.setTarget(conn.getOriginalTarget());
			}
		}
		super.refreshTargetConnections();
	}

	/**
	 * The figure is rebuilt after the GEF refresh, so it reflects the refreshed children and
	 * connections.
	 */
	public void refresh() {
		super.refresh();
		getFigure().rebuild();
	}

	public void setHidden(boolean hide) {
		// A package with no connections other than subpackage links stays hidden even when hide is
		// false.
		super.setHidden(hide || !isConnected());
	}

	public boolean isConnected() {
		for (ConnectionPart conn: getTargetConnections()) {
			if (conn.getType() != ConnectionPart.SUBPACKAGE_CONNECTION)
				return true;
		}
		for (ConnectionPart sourceConn: getSourceConnections()) {
			if (sourceConn.getType() != ConnectionPart.SUBPACKAGE_CONNECTION)
				return true;
		}
		return false;
	}
}
