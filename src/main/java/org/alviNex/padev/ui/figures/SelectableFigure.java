/*
 * Contract shared by the package and connection figures: a selection flag, the property name fired
 * when it changes, and the dependency parts linked to the figure.
 */
package org.alviNex.padev.ui.figures;

import java.util.List;

import org.alviNex.padev.ui.editparts.DependencyConnectionPart;

public interface SelectableFigure {
    public static final String SELECTION_CHANGED = "SELECTION_CHANGED"; //$NON-NLS-1$

    public void setSelected(boolean b);

    public boolean isSelected();

    public List<DependencyConnectionPart> getDependencies();
}
