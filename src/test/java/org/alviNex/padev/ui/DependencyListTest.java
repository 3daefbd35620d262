/*
 * Checks the list of references shown for a selected dependency in the viewer window, and the text
 * each reference renders. The first test selects a connection figure, waits for the list rows,
 * expands them, checks the highlighted type and the row buttons, and opens the Infer Type wizard
 * from a button, reading its labels from the event loop. The second test renders descriptions
 * directly into a plain shell to check a reference spread over CRLF lines.
 */
package org.alviNex.padev.ui;

import static org.alviNex.padev.TestProjects.find;
import static org.alviNex.padev.TestProjects.pkg;
import static org.alviNex.padev.TestProjects.press;
import static org.alviNex.padev.TestProjects.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alviNex.padev.TestProjects;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.model.dependency.DependencyInformation;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class DependencyListTest {

	@Test
	public void selectedDependencyListsItsReferencesAndStartsTheWizard() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("list", TestProjects.SHOP));
		Dependency appModel = pkg(padev, "app").getUsesDependencySource().get(pkg(padev, "model"));
		// Filled inside the viewer and checked only after inViewer has closed the window.
		List<String> wizard = new ArrayList<String>();
		TestProjects.inViewer(padev, shell -> {
			// The edit part registry is keyed by model objects, so the Dependency taken from the
			// model leads to its connection part.
			DependencyConnectionPart part = (DependencyConnectionPart) TestProjects.viewerOf(shell)
					.getEditPartRegistry().get(appModel);
			part.getUsedConnection().getConnectionFigure().setSelected(true);
			// Selecting the figure fills the list later, so the event loop runs until rows appear.
			waitUntil(() -> !find(shell, DependencyListItem.class).isEmpty());
			// one row for each of the two dependencies the figure stands for
			assertEquals(2, visibleRows(shell).size());

			// Expand all shows the rows of the individual references, which row and buttons look
			// up by their text.
			TestProjects.select(TestProjects.toolItem(shell, "Expand all"));
			DependencyListItem field = row(shell, "Line 7: Part part;");
			StyleRange highlight = find(field, StyledText.class).get(0).getStyleRanges()[0];
			// The first style range of the line covers the type name, found here by its offset and
			// length in the row's text.
			assertEquals("Part", "Line 7: Part part;".substring(highlight.start, highlight.start + highlight.length));
			// The field reference offers both actions; the Color field row offers none.
			assertEquals(List.of("Invert Dependency", "Infer Type"), buttons(field));
			assertEquals(List.of(), buttons(row(shell, "Line 8: Color color;")));

			// Queued before the press, because the wizard dialog waits until closed; the action
			// reads its labels and closes it, and the viewer must stay open.
			TestProjects.Later later = new TestProjects.Later();
			later.onShell(s -> s.getText().equals("Infer Type"), dialog -> {
				for (Label label : find(dialog, Label.class)) {
					wizard.add(label.getText());
				}
				dialog.close();
			});
			press(field, "Infer Type");
			later.check();
			assertFalse(shell.isDisposed());
		});
		assertTrue(wizard.containsAll(List.of("Selected element:", "part", "Declared type:", "model.Part")), wizard.toString());
	}

	@Test
	public void referencesOverSeveralCrlfLinesShowEachLineOnce() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("lines",
				"util/Money.java", "package util;\npublic class Money {\n  public static Money of(int cents) { return null; }\n}\n",
				"crlf/Order.java", "package crlf;\r\npublic class Order {\r\n  Object total = util.Money.of(\r\n"
						+ "      1000 + 2000 + 3000 + 4000 + 5000 + 6000);\r\n}\r\n"));
		// The shell only parents the controls the descriptions create, and the finally block
		// disposes it.
		Shell shell = new Shell();
		try {
			Set<String> lines = lines(shell, padev, "crlf");
			// Both lines must come in one description, joined by their CRLF and labelled with the
			// first line's number.
			assertTrue(lines.contains("Line 3: Object total = util.Money.of(\r\n"
					+ "      1000 + 2000 + 3000 + 4000 + 5000 + 6000);"), lines.toString());
		} finally {
			shell.dispose();
		}
	}

	/** The descriptions of the references from the package to util. */
	private static Set<String> lines(Shell shell, Padev padev, String from) {
		// Walks the describer tree breadth first from the dependency to util, rendering only
		// DependencyInformation nodes.
		Set<String> lines = new HashSet<String>();
		List<DependencyDescriber> open = new ArrayList<DependencyDescriber>();
		open.add(pkg(padev, from).getUsesDependencySource().get(pkg(padev, "util")));
		while (!open.isEmpty()) {
			DependencyDescriber describer = open.remove(0);
			if (describer instanceof DependencyInformation) {
				// createDescription returns the control it builds; for these nodes it is a
				// StyledText whose text is the shown line.
				lines.add(((StyledText) describer.createDescription(shell)).getText());
			}
			open.addAll(describer.getChildren());
		}
		return lines;
	}

	private static List<DependencyListItem> visibleRows(Shell shell) {
		List<DependencyListItem> rows = new ArrayList<DependencyListItem>();
		// find also returns rows hidden inside collapsed entries, so only visible ones are kept.
		for (DependencyListItem row : find(shell, DependencyListItem.class)) {
			if (row.isVisible()) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static DependencyListItem row(Shell shell, String text) {
		// Returns the first visible row that holds a StyledText with exactly this text, or fails.
		for (DependencyListItem row : visibleRows(shell)) {
			for (StyledText line : find(row, StyledText.class)) {
				if (line.getText().equals(text)) {
					return row;
				}
			}
		}
		throw new AssertionError("no visible row " + text);
	}

	private static List<String> buttons(DependencyListItem row) {
		List<String> texts = new ArrayList<String>();
		// Button labels in widget tree order, as the row lays them out.
		for (Button button : find(row, Button.class)) {
			texts.add(button.getText());
		}
		return texts;
	}
}
