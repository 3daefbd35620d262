/*
 * Maps each model object of the tree view to its edit part, choosing by the model's runtime type
 * and then attaching the model to the new part. Package parts and the dependency, lollipop and
 * socket connection parts all get the factory's listPanel as their listener.
 */
package org.alviNex.padev.ui.treeview.editparts;

import org.eclipse.gef.EditPart;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.DiagramPart;
import org.alviNex.padev.ui.editparts.InterfacePart;
import org.alviNex.padev.ui.editparts.LollipopConnectionPart;
import org.alviNex.padev.ui.editparts.PartFactory;
import org.alviNex.padev.ui.editparts.SocketConnectionPart;
import org.alviNex.padev.ui.treeview.layout.TreeLayoutManager;

public class TreePartFactory extends PartFactory {
	public static final String NAME = "Tree View";

	public EditPart createEditPart(EditPart context, Object model) {
		EditPart part = null;

		if (model instanceof Padev) {
			// The layout and the diagram part point at each other, and LayoutManager.layout
			// returns without doing anything until setDiagram has run.
			TreeLayoutManager layout = new TreeLayoutManager();
			part = new DiagramPart(layout);
			layout.setDiagram((DiagramPart)part);
		} else if (model instanceof PackageWrapper) {
			part = new TreePackagePart();
			((TreePackagePart)part).setListener(listPanel);
		} else if (model instanceof InterfaceWrapper) {
			part = new InterfacePart();
		} else if (model instanceof Dependency) {
			part = new DependencyConnectionPart();
			((DependencyConnectionPart)part).setListener(listPanel);
		} else if (model instanceof Lollipop) {
			part = new LollipopConnectionPart();
			((LollipopConnectionPart)part).setListener(listPanel);
		} else if (model instanceof Socket) {
			part = new SocketConnectionPart();
			((SocketConnectionPart)part).setListener(listPanel);
		} else if (model instanceof Connection) {
			part = new TreeSubpackageConnectionPart();
		}
		
		// An unrecognized model yields null, with no model set.
		if (part != null)
			part.setModel(model);
		
		return part;
	}


}
