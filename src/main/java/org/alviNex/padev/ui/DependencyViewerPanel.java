/*
 * Host callbacks used by list items: display preferences for filtering, and opening a titled
 * refactoring wizard.
 */
package org.alviNex.padev.ui;

import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alviNex.padev.Preferences;

public interface DependencyViewerPanel {
	
	public void open();
	
	public void startRefactoring(RefactoringWizard wizard, String title);
	
	public Preferences getPreferences();

}
