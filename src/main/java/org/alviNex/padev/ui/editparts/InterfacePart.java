/*
 * Shows an interface as a figure holding a single small-font label with the interface element's
 * name and a tooltip with the model's text. The vertical toolbar layout keeps the label at its own
 * width, aligned top-left. Its target connections are the links of the packages that require it
 * and of those that provide it. Source connections fall to the inherited GEF default, which lists
 * none.
 */
package org.alviNex.padev.ui.editparts;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.ui.figures.ToolTipFigure;

public class InterfacePart extends NodePart {
	/**
	 * A single font shared by every interface figure, created once when the class loads.
	 */
	static private Font smallFont = new Font(null, "Arial", 7, SWT.NONE);

	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setOpaque(true);
		Label nameLabel = new Label();
		nameLabel.setFont(smallFont);
		nameLabel.setText(getModel().getWrappedInterface().getElementName());
		nameLabel.setOpaque(true);

		ToolTipFigure toolTip = new ToolTipFigure(getModel().toString());
		nameLabel.setToolTip(toolTip);

		figure.add(nameLabel);

		ToolbarLayout layout = new ToolbarLayout();
		layout.setVertical(true);
		layout.setStretchMinorAxis(false);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		figure.setLayoutManager(layout);

		return figure;
	}

	protected List getModelTargetConnections() {
		InterfaceWrapper inter = getModel();
		List<Connection<PackageWrapper,InterfaceWrapper>> conns = new LinkedList<Connection<PackageWrapper,InterfaceWrapper>>();
		// Requiring links come first in the list and providing links after them.
		conns.addAll(inter.getRequiredBy());
		conns.addAll(inter.getProvidedBy());
		return conns;
	}

	public InterfaceWrapper getModel() {
		return (InterfaceWrapper)super.getModel();
	}
}
