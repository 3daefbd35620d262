package org.alviNex.padev.ui.editparts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.ui.layout.DiagramLayout;

/**
 * Contents part of both views. Its figure is laid out by the view's layout manager, and it
 * rebuilds the diagram when the model asks for it.
 */
public class DiagramPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	private LayoutManager layoutManager;

	public DiagramPart(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(layoutManager);
		return figure;
	}

	protected void createEditPolicies() {
	}

	public void activate() {
		super.activate();
		getModel().addListener(this);
	}

	public void deactivate() {
		getModel().removeListener(this);
		super.deactivate();
	}

	public Padev getModel() {
		return (Padev) super.getModel();
	}

	public List<NodePart> getChildren() {
		return super.getChildren();
	}

	/**
	 * The parts the layouts place; in this flat diagram, its children.
	 */
	public List<NodePart> getAllChildren() {
		return getChildren();
	}

	/**
	 * The linked packages (connected or root), sorted, then the interfaces when lollipops are shown.
	 */
	protected List getModelChildren() {
		List children = new LinkedList();
		for (PackageWrapper pw : getModel().getPackageWrappers()) {
			if (pw.isConnected() || pw.isRoot()) {
				children.add(pw);
			}
		}
		if (getModel().getPreferences().showLollipops) {
			children.addAll(getInterfaces());
		}
		return children;
	}

	/**
	 * The interfaces that some package provides or requires, sorted by name.
	 */
	protected List<InterfaceWrapper> getInterfaces() {
		Set<InterfaceWrapper> interfaces = new HashSet<InterfaceWrapper>();
		for (PackageWrapper pw : getModel().getPackageWrappers()) {
			interfaces.addAll(pw.getProvidedOrRequired());
		}
		List<InterfaceWrapper> sorted = new ArrayList<InterfaceWrapper>(interfaces);
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * The shown dependency connections whose two packages lie on a common cycle, that is whose
	 * target package leads back to its source package along these connections.
	 */
	public Set<DependencyConnectionPart> getConnectionCircles() {
		List<DependencyConnectionPart> connections = new LinkedList<DependencyConnectionPart>();
		Map<Object, Set<Object>> successors = new HashMap<Object, Set<Object>>();
		for (NodePart node : getAllChildren()) {
			for (ConnectionPart conn : node.getSourceConnections()) {
				if (conn.getType() == ConnectionPart.DEPENDENCY_CONNECTION && DiagramLayout.showsDependency(
						(DependencyDescriber) conn.getModel(), getModel().getPreferences())) {
					DependencyConnectionPart dependency = (DependencyConnectionPart) conn;
					connections.add(dependency);
					Object source = dependency.getModel().getSource();
					if (!successors.containsKey(source)) {
						successors.put(source, new HashSet<Object>());
					}
					successors.get(source).add(dependency.getModel().getTarget());
				}
			}
		}
		Set<DependencyConnectionPart> circles = new HashSet<DependencyConnectionPart>();
		for (DependencyConnectionPart dependency : connections) {
			if (reaches(dependency.getModel().getTarget(), dependency.getModel().getSource(), successors)) {
				circles.add(dependency);
			}
		}
		return circles;
	}

	private static boolean reaches(Object from, Object to, Map<Object, Set<Object>> successors) {
		Set<Object> visited = new HashSet<Object>();
		LinkedList<Object> open = new LinkedList<Object>();
		open.add(from);
		while (!open.isEmpty()) {
			Object node = open.removeFirst();
			if (node.equals(to)) {
				return true;
			}
			if (visited.add(node) && successors.containsKey(node)) {
				open.addAll(successors.get(node));
			}
		}
		return false;
	}

	/**
	 * NEEDS_REFRESH and REFACTORING_DONE rebuild the diagram and every part below it; UPDATE_LAYOUT
	 * only lays it out again.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		if (property.equals(Padev.NEEDS_REFRESH) || property.equals(Padev.REFACTORING_DONE)) {
			refreshAll(this);
			getFigure().revalidate();
		} else if (property.equals(Padev.UPDATE_LAYOUT)) {
			getFigure().revalidate();
		}
	}

	private static void refreshAll(EditPart part) {
		part.refresh();
		for (Object child : part.getChildren()) {
			refreshAll((EditPart) child);
		}
	}
}
