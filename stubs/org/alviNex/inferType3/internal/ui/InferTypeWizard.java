/*
 * Stand-in for the wizard of the org.alviNex.inferType3 type inference refactoring, which cannot
 * be had. Its one page shows what was asked for.
 */
package org.alviNex.inferType3.internal.ui;

import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.constraintModel.util.Scope;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;

public class InferTypeWizard extends RefactoringWizard {

	public InferTypeWizard(InferTypeRefactoring refactoring) {
		super(refactoring, DIALOG_BASED_USER_INTERFACE);
		setDefaultPageTitle(refactoring.getName());
	}

	protected void addUserInputPages() {
		addPage(new UserInputWizardPage("InferTypePage") {
			public void createControl(Composite parent) {
				InferTypeRefactoring refactoring = (InferTypeRefactoring) getRefactoring();
				SelectedElement element = refactoring.getSelectedElement();
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				addRow(composite, "Selected element:", element.getBinding().getName());
				addRow(composite, "Declared type:", element.getFullyQualifiedNameOfType());
				if (element.getScope() == Scope.PACKAGE) {
					addRow(composite, "Scope:", "package " + element.getPackageName());
				}
				if (refactoring.getNewPackageName() != null) {
					addRow(composite, "New package:", refactoring.getNewPackageName());
				}
				setControl(composite);
			}

			private void addRow(Composite composite, String name, String value) {
				new Label(composite, SWT.NONE).setText(name);
				new Label(composite, SWT.NONE).setText(value);
			}
		});
	}
}
