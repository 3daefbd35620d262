/*
 * Drives the project context-menu action from start to end: it finds the action in the extension
 * registry, runs it on a selected project, and checks the package table of the scope dialog that
 * opens. It then goes through the viewer window and back to a new dialog. The dialog and the
 * viewer each wait until closed, so every step inside them runs from the event loop through
 * TestProjects.Later or waitUntil.
 */
package org.alviNex.padev;

import static org.alviNex.padev.TestProjects.find;
import static org.alviNex.padev.TestProjects.press;
import static org.alviNex.padev.TestProjects.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.junit.jupiter.api.Test;

public class InvocationActionTest {

	@Test
	public void contextMenuActionOpensScopeDialogThenViewerAndBack() throws Exception {
		IJavaProject project = TestProjects.create("start", TestProjects.SHOP);
		IObjectActionDelegate action = javaProjectAction("Package Dependency Viewer");
		// The selection is set before run, with the project as the only element of the tree path.
		action.selectionChanged(null, new TreeSelection(new TreePath(new Object[] { project })));
		action.run(null);

		Shell dialog = scopeDialog();
		// The first table lists each package as a path under the project's src folder, sorted,
		// with src itself for the root package.
		List<String> packages = texts(find(dialog, Table.class).get(0));
		assertEquals(List.of("start/src", "start/src/app", "start/src/app/ui", "start/src/lib", "start/src/model",
				"start/src/tools", "start/src/tools/io"), packages);
		// The action is queued before Show Dependencies is pressed, because pressing it opens the
		// viewer window, which waits until closed; Back is pressed from the timer's asyncExec.
		TestProjects.Later later = new TestProjects.Later();
		List<Shell> viewers = new ArrayList<Shell>();
		later.onShell(TestProjects::isViewer, viewer -> {
			viewers.add(viewer);
			press(viewer, "&Back");
		});
		press(dialog, "&Show Dependencies");
		// Rethrows anything the queued action threw, or the timeout error if no viewer window
		// opened within the time limit.
		later.check();
		assertEquals(1, viewers.size());
		assertTrue(dialog.isDisposed() && viewers.get(0).isDisposed());

		// Back leads to a new scope dialog, which is looked up again by polling.
		Shell again = scopeDialog();
		// In the reopened dialog, the second table holds the same seven paths that the first table
		// listed before.
		assertEquals(packages, texts(find(again, Table.class).get(1)));
		press(again, "&Cancel");
		assertTrue(again.isDisposed());
	}

	/**
	 * Matches popupMenus contributions whose objectClass is IJavaProject, then the child action
	 * with that label, and builds its class attribute as the delegate.
	 */
	private static IObjectActionDelegate javaProjectAction(String label) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			if ("org.eclipse.jdt.core.IJavaProject".equals(contribution.getAttribute("objectClass"))) {
				for (IConfigurationElement action : contribution.getChildren("action")) {
					if (label.equals(action.getAttribute("label"))) {
						return (IObjectActionDelegate) action.createExecutableExtension("class");
					}
				}
			}
		}
		throw new AssertionError("no context menu action " + label);
	}

	private static Shell scopeDialog() {
		// A one-element array lets the lambda hand back the shell; if several shells match, the
		// last one wins.
		Shell[] found = new Shell[1];
		// Runs the event loop until the dialog is visible, failing after about 20 seconds.
		waitUntil(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && TestProjects.isScopeDialog(shell)) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static List<String> texts(Table table) {
		List<String> texts = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			texts.add(item.getText());
		}
		return texts;
	}
}
