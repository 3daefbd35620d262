/*
 * Builds the box-view edit part for each model object. The Padev model gets a BoxDiagramPart wired
 * to a new BoxLayoutManager, and packages, interfaces and the three connection kinds get their
 * matching parts. Package and connection parts receive listPanel as their listener. A model of any
 * other type yields null.
 */
package org.alviNex.padev.ui.boxview.editparts;

import org.eclipse.gef.EditPart;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;
import org.alviNex.padev.ui.boxview.layout.BoxLayoutManager;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.InterfacePart;
import org.alviNex.padev.ui.editparts.LollipopConnectionPart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.editparts.PartFactory;
import org.alviNex.padev.ui.editparts.SocketConnectionPart;

public class BoxPartFactory extends PartFactory {
	public static final String NAME = "Box View";

	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart part = null;

		if (model instanceof Padev) {
			// The manager and diagram reference each other: centering walks the diagram's
			// children, so setDiagram must run right after the part is built.
			BoxLayoutManager layoutManager = new BoxLayoutManager();
			part = new BoxDiagramPart(layoutManager);
			layoutManager.setDiagram((BoxDiagramPart) part);
		} else if (model instanceof PackageWrapper) {
			part = new BoxPackagePart();

			((PackagePart) part).setListener(listPanel);
		} else if (model instanceof InterfaceWrapper) {
			part = new InterfacePart();
		} else if (model instanceof Dependency) {
			part = new BoxDependencyConnectionPart();
			
			((DependencyConnectionPart) part).setListener(listPanel);
		} else if (model instanceof Lollipop) {
			// Lollipop and socket parts are cast to DependencyConnectionPart to set the listener,
			// so they must extend that class.
			part = new LollipopConnectionPart();
			
			((DependencyConnectionPart) part).setListener(listPanel);
		} else if (model instanceof Socket) {
			part = new SocketConnectionPart();
			
			((DependencyConnectionPart) part).setListener(listPanel);
		}
		
		// setModel runs only for a recognized model; otherwise null is returned as is.
		if (part != null) {
			part.setModel(model);
		}
		
		return part;
	}
}
