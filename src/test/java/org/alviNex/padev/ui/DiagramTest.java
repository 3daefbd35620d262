/*
 * Tests drive the padev diagram through its viewer. Each test builds a Java test project, searches
 * it into a Padev model and runs its checks inside inViewer. Edit parts are found in the viewer's
 * edit part registry, keyed by model object: package wrappers, dependencies and connections. The
 * tests check the parts' types, their sources and targets, and whether their figures are visible.
 * Toolbar items, menu items and mouse clicks are fired as SWT events, and flush() runs before
 * figures are read again. The private helpers collect a package's dependencies, the dependencies
 * whose arrows are drawn, and the cycle set that DiagramPart reports.
 */
package org.alviNex.padev.ui;

import static org.alviNex.padev.TestProjects.check;
import static org.alviNex.padev.TestProjects.figures;
import static org.alviNex.padev.TestProjects.find;
import static org.alviNex.padev.TestProjects.flush;
import static org.alviNex.padev.TestProjects.inViewer;
import static org.alviNex.padev.TestProjects.pkg;
import static org.alviNex.padev.TestProjects.viewerOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alviNex.padev.TestProjects;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;
import org.alviNex.padev.ui.boxview.editparts.BoxDependencyConnectionPart;
import org.alviNex.padev.ui.boxview.editparts.BoxPackagePart;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.DiagramPart;
import org.alviNex.padev.ui.editparts.InterfacePart;
import org.alviNex.padev.ui.editparts.LollipopConnectionPart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.editparts.SocketConnectionPart;
import org.alviNex.padev.ui.treeview.editparts.TreePackagePart;
import org.alviNex.padev.ui.treeview.editparts.TreeSubpackageConnectionPart;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class DiagramTest {

	@Test
	public void boxViewShowsConnectedPackagesAndTheirDependencies() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("box", TestProjects.SHOP));
		inViewer(padev, shell -> {
			Map<?, ?> parts = viewerOf(shell).getEditPartRegistry();
			for (PackageWrapper pw : padev.getPackageWrappers()) {
				// A package gets a BoxPackagePart exactly when it is connected or is the root, and
				// every package is checked both ways. The dependency loop still runs for packages
				// without a part, so each uses and super dependency must have a
				// BoxDependencyConnectionPart wherever it starts.
				assertEquals(pw.isConnected() || pw.isRoot(), parts.get(pw) instanceof BoxPackagePart, pw.getPath());
				for (Dependency dependency : dependencies(pw)) {
					assertTrue(parts.get(dependency) instanceof BoxDependencyConnectionPart, dependency.getDescription());
				}
			}
			// The tools package has no registered part at all.
			assertNull(parts.get(pkg(padev, "tools")));
		});
	}

	@Test
	public void toolbarFiltersAndGapsChangeTheDiagram() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("cycle", TestProjects.SHOP));
		PackageWrapper app = pkg(padev, "app"), model = pkg(padev, "model"), lib = pkg(padev, "lib");
		inViewer(padev, shell -> {
			Map<?, ?> parts = viewerOf(shell).getEditPartRegistry();
			IFigure root = ((PackagePart) parts.get(pkg(padev, ""))).getFigure();
			// The root figure's width is taken before the gap change so that it can be compared
			// afterwards.
			int width = root.getBounds().width;
			TestProjects.select(TestProjects.toolItem(shell, "Increase Gaps"));
			// Flushing before the bounds are read again lets the gap change reach the figures.
			flush();
			assertTrue(root.getBounds().width > width);

			// chained and indirect only
			DependencyConnectionPart modelLib = (DependencyConnectionPart) parts.get(model.getUsesDependencySource().get(lib));
			// With no filter checked, the model-to-lib uses arrow starts out hidden.
			assertFalse(modelLib.getFigure().isVisible());
			check(shell, "Chained");
			// Checking Chained alone still leaves the model-to-lib arrow hidden.
			assertFalse(modelLib.getFigure().isVisible());
			check(shell, "Indirect");
			// Once Indirect is also checked, the dependency is drawn, but through its used
			// connection, which may be another part's figure.
			assertTrue(modelLib.getUsedConnection().getFigure().isVisible());

			DependencyConnectionPart appLib = (DependencyConnectionPart) parts.get(app.getSuperDependencySource().get(lib));
			assertTrue(appLib.getFigure().isVisible());
			check(shell, "Only Cyclic");
			// Only Cyclic narrows the reported cycle to exactly the app and model uses pair in
			// each direction.
			Set<Object> cycle = cycle(shell);
			assertEquals(Set.of(app.getUsesDependencySource().get(model), model.getUsesDependencySource().get(app)), cycle);
			for (PackageWrapper pw : padev.getPackageWrappers()) {
				for (Dependency dependency : dependencies(pw)) {
					boolean visible = ((DependencyConnectionPart) parts.get(dependency)).getFigure().isVisible();
					// Any dependency figure that is still visible must belong to the cycle, so
					// hidden ones pass and visible ones outside the cycle fail.
					assertTrue(!visible || cycle.contains(dependency), dependency.getDescription());
				}
			}
			// The app-to-model dependency is drawn through its used connection, not necessarily
			// its own figure.
			assertTrue(((DependencyConnectionPart) parts.get(app.getUsesDependencySource().get(model)))
					.getUsedConnection().getFigure().isVisible());
		});
	}

	/** app and model use each other, app uses util, and util is handed a model type as an api one. */
	private static final String[] INDIRECT_CYCLE = {
		"shop/app/Main.java", "package shop.app;\npublic class Main {\n  shop.model.Order order;\n"
				+ "  void run() { shop.util.Printer.print(order.getCustomer()); }\n}\n",
		"shop/app/Config.java", "package shop.app;\npublic class Config {\n  public static int limit() { return 1; }\n}\n",
		"shop/model/Order.java", "package shop.model;\npublic class Order {\n  int limit = shop.app.Config.limit();\n"
				+ "  public Customer getCustomer() { return null; }\n}\n",
		"shop/model/Customer.java", "package shop.model;\npublic class Customer implements shop.api.Named {\n"
				+ "  public String getName() { return \"\"; }\n}\n",
		"shop/api/Named.java", "package shop.api;\npublic interface Named {\n  String getName();\n}\n",
		"shop/util/Printer.java", "package shop.util;\npublic class Printer {\n"
				+ "  public static void print(shop.api.Named named) { named.getName(); }\n}\n",
	};

	@Test
	public void onlyCyclicTakesOnlyTheDependenciesThatTheDiagramShows() throws Exception {
		// In this project, app and model use each other directly, and app also reaches model
		// through util.
		Padev padev = TestProjects.search(TestProjects.create("indirectCycle", INDIRECT_CYCLE));
		PackageWrapper app = pkg(padev, "shop.app"), model = pkg(padev, "shop.model"), util = pkg(padev, "shop.util");
		Set<Object> appModel = Set.of(app.getUsesDependencySource().get(model), model.getUsesDependencySource().get(app));
		Set<Object> throughUtil = Set.of(app.getUsesDependencySource().get(util), util.getUsesDependencySource().get(model));
		inViewer(padev, shell -> {
			check(shell, "Only Cyclic");
			// Without Indirect, only the direct app and model pair counts as cyclic.
			assertEquals(appModel, cycle(shell));
			// What is drawn must match the cycle exactly here, so no other arrow may stay visible.
			assertEquals(appModel, visible(shell, padev));
			check(shell, "Indirect");
			Set<Object> all = new HashSet<Object>(appModel);
			all.addAll(throughUtil);
			// With Indirect checked, the cycle also takes the app-to-util and util-to-model
			// dependencies.
			assertEquals(all, cycle(shell));
			// containsAll rather than equality is used here, so other arrows may be visible beside
			// the route through util.
			assertTrue(visible(shell, padev).containsAll(throughUtil));
		});
	}

	@Test
	public void treeViewLinksPackagesBySubpackageConnections() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("tree", TestProjects.SHOP));
		inViewer(padev, shell -> {
			chooseView(shell, "Tree View");
			Map<?, ?> parts = viewerOf(shell).getEditPartRegistry();
			// The subpackage links of the root package (empty name) and of app are checked.
			for (String parent : new String[] { "", "app" }) {
				for (Connection<PackageWrapper, PackageWrapper> link : pkg(padev, parent).getSubpackageConnections()) {
					TreeSubpackageConnectionPart part = (TreeSubpackageConnectionPart) parts.get(link);
					// Each tree connection part must join the very parts registered for its link's
					// source and target.
					assertSame(parts.get(link.getSource()), part.getSource());
					assertSame(parts.get(link.getTarget()), part.getTarget());
				}
			}
			// The tree part of app.ui reports app's package as its super package.
			assertEquals(pkg(padev, "app"), ((TreePackagePart) parts.get(pkg(padev, "app.ui"))).getSuperPackage().getModel());
		});
	}

	@Test
	public void lollipopAddsInterfacesWithLollipopAndSocketConnections() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("lollipop", TestProjects.SHOP));
		PackageWrapper app = pkg(padev, "app");
		inViewer(padev, shell -> {
			check(shell, "Lollipop");
			Map<?, ?> parts = viewerOf(shell).getEditPartRegistry();
			// The first lollipop and the first socket of app are used, so app must have at least
			// one of each.
			Lollipop lollipop = app.getLollipops().get(0);
			Socket socket = app.getSockets().get(0);
			InterfacePart service = (InterfacePart) parts.get(lollipop.getTarget());
			assertSame(service, ((LollipopConnectionPart) parts.get(lollipop)).getTarget());
			// The lollipop connection and the socket connection must end at the same
			// InterfacePart, the one registered for the lollipop's target.
			assertSame(service, ((SocketConnectionPart) parts.get(socket)).getTarget());
			assertTrue(((SocketConnectionPart) parts.get(socket)).getFigure().isVisible());
		});
	}

	@Test
	public void packageLabelsShowTypesAndHideSubpackages() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("types", TestProjects.SHOP));
		inViewer(padev, shell -> {
			Map<?, ?> parts = viewerOf(shell).getEditPartRegistry();
			PackagePart model = (PackagePart) parts.get(pkg(padev, "model"));
			int height = model.getFigure().getBounds().height;
			// The label search is limited to model's own figure, so a subpackage's "Show Types..."
			// label is not clicked.
			click(shell, label(model, "Show Types..."));
			flush();
			// After the click, the toggle label reads "Hide Types..." and a "Color" label appears.
			assertNotNull(label(model, "Hide Types..."));
			assertNotNull(label(model, "Color"));
			// The figure grows taller once the types are listed.
			assertTrue(model.getFigure().getBounds().height > height);

			// app.ui's dependency is drawn from app once app's subpackages are hidden
			PackagePart app = (PackagePart) parts.get(pkg(padev, "app")), ui = (PackagePart) parts.get(pkg(padev, "app.ui"));
			// The second child beside app's name label is clicked, the control the comment above
			// relies on to hide subpackages.
			click(shell, (IFigure) app.getFigure().getPackageNameLabel().getParent().getChildren().get(1));
			flush();
			assertFalse(ui.getFigure().isVisible());
			// With app.ui hidden, its dependency on lib is reported as starting from app's part.
			assertSame(app, ((DependencyConnectionPart) parts.get(pkg(padev, "app.ui").getUsesDependencySource()
					.get(pkg(padev, "lib")))).getSource());
		});
	}

	@Test
	public void anEditWhileTheViewerIsOpenUpdatesTheDiagram() throws Exception {
		IJavaProject project = TestProjects.create("auto", TestProjects.SHOP);
		Padev padev = TestProjects.search(project);
		inViewer(padev, shell -> {
			// View.java is rewritten so that app.ui refers to a model type and not to lib.
			TestProjects.edit(project, "app/ui/View.java", "package app.ui;\npublic class View {\n  model.Part part;\n}\n");
			flush();
			Dependency uiModel = pkg(padev, "app.ui").getUsesDependencySource().get(pkg(padev, "model"));
			// After the flush, the model already holds the new app.ui-to-model dependency.
			assertNotNull(uiModel);
			assertTrue(viewerOf(shell).getEditPartRegistry().get(uiModel) instanceof DependencyConnectionPart);
			// After the edit, app.ui has no uses dependency on lib.
			assertFalse(pkg(padev, "app.ui").getUsesDependencySource().containsKey(pkg(padev, "lib")));
		});
	}

	private static Set<Object> cycle(Shell shell) {
		Set<Object> cycle = new HashSet<Object>();
		// The models of the parts that DiagramPart reports as circles are collected, and the set
		// merges duplicates.
		for (DependencyConnectionPart part : ((DiagramPart) viewerOf(shell).getContents()).getConnectionCircles()) {
			cycle.add(part.getModel());
		}
		return cycle;
	}

	/** The dependencies whose arrows are drawn, by themselves or by the arrow that took them. */
	private static Set<Object> visible(Shell shell, Padev padev) {
		Set<Object> visible = new HashSet<Object>();
		for (PackageWrapper pw : padev.getPackageWrappers()) {
			for (Dependency dependency : dependencies(pw)) {
				// A dependency whose package is not drawn has no registered part and is skipped by
				// the null check.
				DependencyConnectionPart part = (DependencyConnectionPart) viewerOf(shell).getEditPartRegistry().get(dependency);
				// Visibility is read from the used connection, so a dependency counts when the
				// arrow that took it is shown.
				if (part != null && part.getUsedConnection().getFigure().isVisible()) {
					visible.add(dependency);
				}
			}
		}
		return visible;
	}

	private static Set<Dependency> dependencies(PackageWrapper pw) {
		// The set joins uses and super dependencies, so one dependency found in both maps is
		// counted once.
		Set<Dependency> dependencies = new HashSet<Dependency>(pw.getUsesDependencySource().values());
		dependencies.addAll(pw.getSuperDependencySource().values());
		return dependencies;
	}

	/** Picks a view from the drop-down, which opens from the arrow of its tool item. */
	private static void chooseView(Shell shell, String view) {
		Display display = shell.getDisplay();
		Menu[] shown = new Menu[1];
		// The display filter records whichever menu is shown next, which is how the drop-down is
		// found.
		Listener catcher = e -> shown[0] = (Menu) e.widget;
		display.addFilter(SWT.Show, catcher);
		try {
			Event arrow = new Event();
			// A Selection event with ARROW detail stands for a press on the tool item's drop-down
			// arrow.
			arrow.detail = SWT.ARROW;
			TestProjects.toolItem(shell, "Box View").notifyListeners(SWT.Selection, arrow);
			TestProjects.waitUntil(() -> shown[0] != null);
		} finally {
			// The filter is removed in finally, so a failed wait does not leave it installed.
			display.removeFilter(SWT.Show, catcher);
		}
		// The menu is hidden before an item is selected; if no item text matches the view, nothing
		// is selected.
		shown[0].setVisible(false);
		for (MenuItem item : shown[0].getItems()) {
			if (item.getText().equals(view)) {
				TestProjects.select(item);
			}
		}
		flush();
	}

	/** A label of the package's own figure, not of its subpackages. */
	private static Label label(PackagePart part, String text) {
		for (Label label : figures(part.getFigure(), Label.class)) {
			// Requiring the label's grandparent to be the part's figure drops labels that sit
			// inside subpackage figures.
			if (label.getText().equals(text) && label.getParent().getParent() == part.getFigure()) {
				return label;
			}
		}
		// Null is returned when the package's own figure has no such label.
		return null;
	}

	/** Clicks near the bottom of the figure, below an arrow drawn from the package name. */
	private static void click(Shell shell, IFigure figure) {
		// The point is two pixels above the middle of the bottom edge, in the figure's
		// coordinates.
		Point center = figure.getBounds().getBottom().translate(0, -2);
		// Converting to absolute coordinates gives the position the canvas expects in mouse
		// events.
		figure.translateToAbsolute(center);
		FigureCanvas canvas = find(shell, FigureCanvas.class).get(0);
		Event press = new Event();
		press.x = center.x;
		press.y = center.y;
		press.button = 1;
		// A button 1 press and then a release at the same point make up the click on the first
		// FigureCanvas in the shell.
		canvas.notifyListeners(SWT.MouseDown, press);
		Event release = new Event();
		release.x = center.x;
		release.y = center.y;
		release.button = 1;
		canvas.notifyListeners(SWT.MouseUp, release);
	}
}
