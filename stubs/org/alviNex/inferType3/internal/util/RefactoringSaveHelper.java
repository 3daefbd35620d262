/*
 * Stand-in for the save helper of the org.alviNex.inferType3 refactoring plug-in, which cannot be
 * had. It hands on to JDT UI's save helper, which asks to save the dirty editors.
 */
package org.alviNex.inferType3.internal.util;

import org.eclipse.swt.widgets.Shell;

public class RefactoringSaveHelper {

	/**
	 * @return whether the caller may go on: no editor was dirty, or the user saved them
	 */
	public boolean saveEditors(Shell shell) {
		return new org.eclipse.jdt.internal.ui.refactoring.RefactoringSaveHelper(
				org.eclipse.jdt.internal.ui.refactoring.RefactoringSaveHelper.SAVE_ALL).saveEditors(shell);
	}
}
