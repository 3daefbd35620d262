/*
 * Makes box-view dependency lines attach to the package's name label instead of the whole package
 * box. Both overrides take the anchor the superclass builds and, when it is an
 * AbstractConnectionAnchor, set its owner to the name label; other anchor types are returned
 * unchanged.
 */
package org.alviNex.padev.ui.boxview.editparts;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.figures.PackageFigure;

public class BoxDependencyConnectionPart extends DependencyConnectionPart {

	@Override
	protected ConnectionAnchor getSourceConnectionAnchor() {
		ConnectionAnchor anchor = super.getSourceConnectionAnchor();
		if (anchor instanceof AbstractConnectionAnchor) {
			// The cast requires the source edit part's figure to be a PackageFigure.
			IFigure label = ((PackageFigure) getSource().getFigure()).getPackageNameLabel();
			((AbstractConnectionAnchor) anchor).setOwner(label);
		}
		return anchor;
	}
	
	@Override
	protected ConnectionAnchor getTargetConnectionAnchor() {
		ConnectionAnchor anchor = super.getTargetConnectionAnchor();
		if (anchor instanceof AbstractConnectionAnchor) {
			// The target figure must likewise be a PackageFigure.
			IFigure label = ((PackageFigure) getTarget().getFigure()).getPackageNameLabel();
			((AbstractConnectionAnchor) anchor).setOwner(label);
		}
		return anchor;
	}
}
