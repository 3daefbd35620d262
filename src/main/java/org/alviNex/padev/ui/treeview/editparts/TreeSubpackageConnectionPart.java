package org.alviNex.padev.ui.treeview.editparts;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.alviNex.padev.ui.editparts.ConnectionPart;

public class TreeSubpackageConnectionPart extends ConnectionPart {
	   
	@Override
	protected ConnectionAnchor getSourceConnectionAnchor() {
		// Until a source part is set, anchors at the fixed point (10, 10) so a figure can still be
		// built.
		if (getSource() != null)
			return new ChopboxAnchor(getSource().getFigure());
		else
			return new XYAnchor(new Point(10, 10));
	}
	
	@Override
	protected ConnectionAnchor getTargetConnectionAnchor() {
		if (getTarget() != null)
			return new ChopboxAnchor(getTarget().getFigure());
		else
			return new XYAnchor(new Point(100, 100));
	}
	
	/** Connection from a package to its subpackage. */
	@Override
	public int getType() {
		// TreePackagePart uses this type to find subpackages and the super package.
		return SUBPACKAGE_CONNECTION;
	}
}
