/*
 * Base GEF edit part factory that stores a dependency list panel in a protected field. The field
 * stays null until setListPanel is called, and creating parts is left to subclasses.
 */
package org.alviNex.padev.ui.editparts;

import org.eclipse.gef.EditPartFactory;
import org.alviNex.padev.ui.DependencyListPanel;

public abstract class PartFactory implements EditPartFactory {
	protected DependencyListPanel listPanel;
	
	public void setListPanel(DependencyListPanel panel) {
        listPanel = panel;
	}

}
