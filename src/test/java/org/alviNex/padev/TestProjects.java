package org.alviNex.padev;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import org.alviNex.padev.ui.GEFDependencyViewerPanel;
import org.alviNex.padev.ui.figures.DependencyConnectionFigure;

/** Java projects in the test workspace and the few UI moves the tests make. */
public final class TestProjects {

	/**
	 * A cycle between app and model, lib outside it, app.ui linked under app and tools.io under the
	 * root past the unconnected tools.
	 */
	public static final String[] SHOP = {
		"lib/Service.java", "package lib;\npublic interface Service {\n  void serve();\n}\n",
		"lib/Base.java", "package lib;\npublic class Base {\n  public int size;\n}\n",
		"model/Part.java", "package model;\nimport app.App;\npublic class Part {\n  App owner;\n"
				+ "  int size = this.owner.size;\n  public Part next() { return this; }\n  public int count() { return 1; }\n}\n",
		"model/Color.java", "package model;\npublic enum Color { RED }\n",
		"app/App.java", "package app;\nimport lib.Base;\nimport lib.Service;\nimport model.Color;\nimport model.Part;\n"
				+ "public class App extends Base implements Service {\n  Part part;\n  Color color;\n"
				+ "  public void serve() {\n    int n = part.next().count();\n    take(part.next());\n  }\n"
				+ "  void take(Part p) { }\n  void use(Service s) { s.serve(); }\n}\n",
		"app/ui/View.java", "package app.ui;\nimport lib.Base;\npublic class View {\n  Base base;\n}\n",
		"tools/Plain.java", "package tools;\npublic class Plain { }\n",
		"tools/io/Reader.java", "package tools.io;\nimport lib.Base;\npublic class Reader {\n  Base base;\n}\n",
	};

	/** Creates (anew) a built Java project with a src folder and the given units, path then source. */
	public static IJavaProject create(String name, String... units) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFolder("bin").getFullPath(), null);
		IPackageFragmentRoot root = javaProject.getPackageFragmentRoot(src);
		for (int i = 0; i < units.length; i += 2) {
			String path = units[i];
			int slash = path.lastIndexOf('/');
			root.createPackageFragment(path.substring(0, slash).replace('/', '.'), true, null)
					.createCompilationUnit(path.substring(slash + 1), units[i + 1], true, null);
		}
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return javaProject;
	}

	public static Padev search(IJavaProject project) throws Exception {
		Padev padev = new Padev(project);
		padev.startSearch(new NullProgressMonitor());
		return padev;
	}

	public static void edit(IJavaProject project, String path, String source) throws Exception {
		project.getProject().getFile("src/" + path).setContents(
				new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, false, null);
	}

	/** The package of the given name ("" for the root package). */
	public static PackageWrapper pkg(Padev padev, String name) {
		for (PackageWrapper pw : padev.getPackageWrappers()) {
			if (pw.getPackageFragment().getElementName().equals(name)) {
				return pw;
			}
		}
		throw new AssertionError("no package " + name);
	}

	/** Runs the event loop until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Runs what the event loop has queued, e.g. the diagram's pending layout. */
	public static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

	/** Every widget of the type below the given one, in tree order. */
	public static <T> List<T> find(Widget parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(parent)) {
			found.add(type.cast(parent));
		}
		if (parent instanceof Composite) {
			for (Control child : ((Composite) parent).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	public static void press(Widget parent, String text) {
		for (Button button : find(parent, Button.class)) {
			if (button.getText().equals(text)) {
				select(button);
				return;
			}
		}
		fail("no button " + text);
	}

	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** The tool item of that text or tool tip. */
	public static ToolItem toolItem(Shell shell, String text) {
		for (ToolBar bar : find(shell, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (text.equals(item.getText()) || text.equals(item.getToolTipText())) {
					return item;
				}
			}
		}
		throw new AssertionError("no tool item " + text);
	}

	/** Turns a check tool item on, as a click does. */
	public static void check(Shell shell, String text) {
		ToolItem item = toolItem(shell, text);
		item.setSelection(true);
		select(item);
		flush();
	}

	/** The viewer of the diagram shown in a viewer window. */
	public static EditPartViewer viewerOf(Shell shell) {
		FigureCanvas canvas = find(shell, FigureCanvas.class).get(0);
		DependencyConnectionFigure figure = figures(canvas.getViewport(), DependencyConnectionFigure.class).get(0);
		return figure.getDependencies().get(0).getViewer();
	}

	public static <T> List<T> figures(IFigure parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(parent)) {
			found.add(type.cast(parent));
		}
		for (Object child : parent.getChildren()) {
			found.addAll(figures((IFigure) child, type));
		}
		return found;
	}

	/** A viewer window whose open() has set it up. */
	public static boolean isViewer(Shell shell) {
		return !find(shell, FigureCanvas.class).isEmpty() && shell.isListening(SWT.Dispose);
	}

	public static boolean isScopeDialog(Shell shell) {
		return shell.getText().equals("Package Dependency Viewer") && find(shell, FigureCanvas.class).isEmpty();
	}

	public interface ShellAction {
		void accept(Shell shell) throws Exception;
	}

	/** Opens a viewer window on the model, acts in it and closes it with its Close button. */
	public static void inViewer(Padev padev, ShellAction scenario) throws Exception {
		Later later = new Later();
		later.onShell(TestProjects::isViewer, shell -> {
			try {
				scenario.accept(shell);
			} finally {
				press(shell, "&Close");
			}
		});
		new GEFDependencyViewerPanel(new Shell(), padev).open();
		later.check();
	}

	/**
	 * Acts on a shell from the event loop, where a modal dialog or the viewer window waits; a
	 * failure closes that shell and is thrown again by {@link #check()}.
	 */
	public static class Later {
		private Throwable failure;

		public void onShell(Predicate<Shell> match, ShellAction action) {
			final Display display = Display.getCurrent();
			final long end = System.currentTimeMillis() + 60000;
			display.timerExec(50, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells()) {
						if (!shell.isDisposed() && shell.isVisible() && match.test(shell)) {
							// not from this timer, which may fire while the shell is still opening
							display.asyncExec(() -> {
								try {
									action.accept(shell);
								} catch (Throwable t) {
									failure = t;
									if (!shell.isDisposed()) {
										shell.close();
									}
								}
							});
							return;
						}
					}
					if (System.currentTimeMillis() < end) {
						display.timerExec(50, this);
					} else {
						failure = new AssertionError("no such shell opened");
					}
				}
			});
		}

		public void check() throws Exception {
			if (failure instanceof Error) {
				throw (Error) failure;
			} else if (failure != null) {
				throw (Exception) failure;
			}
		}
	}
}
