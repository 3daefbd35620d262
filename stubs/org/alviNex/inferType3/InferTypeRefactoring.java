/*
 * Stand-in for the type inference refactoring of the org.alviNex.inferType3 plug-in, which cannot
 * be had. The inference engine is not rebuilt: this refactoring keeps what was asked for, and its
 * change alters no source.
 */
package org.alviNex.inferType3;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;

public class InferTypeRefactoring extends Refactoring {

	private SelectedElement selectedElement;
	private String newPackageName = null;
	private boolean ignoreSuperfluousMethods = false;

	public InferTypeRefactoring(SelectedElement selectedElement) {
		this.selectedElement = selectedElement;
	}

	public SelectedElement getSelectedElement() {
		return selectedElement;
	}

	public void setNewPackageName(String newPackageName) {
		this.newPackageName = newPackageName;
	}

	public String getNewPackageName() {
		return newPackageName;
	}

	public void setIgnoreSuperfluousMethods(boolean ignoreSuperfluousMethods) {
		this.ignoreSuperfluousMethods = ignoreSuperfluousMethods;
	}

	public String getName() {
		return "Infer Type";
	}

	public RefactoringStatus checkInitialConditions(IProgressMonitor pm) {
		return new RefactoringStatus();
	}

	public RefactoringStatus checkFinalConditions(IProgressMonitor pm) {
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) {
		return new NullChange(getName());
	}
}
