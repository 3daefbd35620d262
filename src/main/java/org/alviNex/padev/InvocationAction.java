/*
 * Eclipse object action that remembers the Java project chosen in a tree selection and, when run,
 * saves open editors and opens the preferences dialog on a new Padev model of that project.
 */
package org.alviNex.padev;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.alviNex.inferType3.internal.util.RefactoringSaveHelper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.ui.PreferencesDialog;

/**
 * Implements the action to invoke padev.
 */
public class InvocationAction implements IObjectActionDelegate {
	
	/**
	 * Stays null until a tree selection whose first element is a Java project arrives; any other
	 * selection keeps the previous project.
	 */
	private IJavaProject selectedProject = null;
	
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// we do not need the workbench part
	}

	
	public void run(IAction action) {
		if (selectedProject != null) {
			Shell shell = new Shell(); 
			if (new RefactoringSaveHelper().saveEditors(shell)) {
				Padev padev = new Padev(selectedProject);
				new PreferencesDialog(shell, padev);
			} else {
				// If saveEditors returns false, the new shell is disposed and no dialog opens.
				shell.dispose();
			}
		} 
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
		if (!(selection instanceof TreeSelection)) {
			return;
		}
		TreeSelection treeSel = (TreeSelection) selection;
		if (!(treeSel.getFirstElement() instanceof IJavaProject)) {
			return;
		}
		selectedProject = (IJavaProject) treeSel.getFirstElement();
	}
	
}
