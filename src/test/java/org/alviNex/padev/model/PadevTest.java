/*
 * Checks the dependency model that Padev builds over projects from TestProjects: which package
 * pairs get dependencies and with which reference types, how preferences filter them, interface
 * lollipops and sockets, subpackage links, search scopes, compile errors, enums, and updates after
 * workspace changes. Each test creates a project of its own name, and create deletes an existing
 * project of that name first, so reruns start from nothing. The kinds and descriptions helpers
 * flatten the describer tree into sorted sets for comparison.
 */
package org.alviNex.padev.model;

import static org.alviNex.padev.TestProjects.pkg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.alviNex.padev.Preferences;
import org.alviNex.padev.TestProjects;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.model.dependency.DependencyInformation;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.jupiter.api.Test;

public class PadevTest {

	@Test
	public void searchFindsKindsInterfacesAndSubpackageLinks() throws Exception {
		Padev padev = TestProjects.search(TestProjects.create("search", TestProjects.SHOP));
		PackageWrapper app = pkg(padev, "app"), lib = pkg(padev, "lib"), model = pkg(padev, "model");

		// field and parameter types, chained calls, a value passed on; extends and implements
		Dependency appModel = app.getUsesDependencySource().get(model);
		// Sets compare regardless of order, and kinds collects types from every level of the tree,
		// so these three values are all the distinct types found under app to model.
		assertEquals(Set.of(1, 66, 16), kinds(appModel));
		// Extends and implements are kept in the super map, apart from the uses map that the next
		// line checks.
		assertEquals(Set.of(256, 640), kinds(app.getSuperDependencySource().get(lib)));
		assertEquals(Set.of(513), kinds(app.getUsesDependencySource().get(lib)));
		// The same Dependency object is reached from both ends: from app's source map and from
		// model's target map.
		assertEquals(appModel, model.getUsesDependencyTarget().get(app));
		// an inherited field reached through a field: chained and indirect only
		Dependency modelLib = model.getUsesDependencySource().get(lib);
		// Model reaches lib only through Part's owner.size, a field that App inherits from
		// lib.Base.
		assertEquals(Set.of(1042), kinds(modelLib));
		assertEquals(Set.of(1, 1026), kinds(model.getUsesDependencySource().get(app)));

		// These are the model's own preferences, so the flags set below stay set for the rest of
		// this test.
		Preferences pref = padev.getPreferences();
		assertTrue(appModel.containsType(pref.getContained(), pref.getNotContained()));
		assertFalse(modelLib.containsType(pref.getContained(), pref.getNotContained()));
		pref.showChainDependencies = true;
		// The chain flag alone does not show model to lib; only with the indirect flag added does
		// containsType turn true.
		assertFalse(modelLib.containsType(pref.getContained(), pref.getNotContained()));
		pref.showIndirectDependencies = true;
		assertTrue(modelLib.containsType(pref.getContained(), pref.getNotContained()));

		// app implements and uses lib.Service
		assertEquals(1, app.getLollipops().size());
		assertEquals(1, app.getSockets().size());
		InterfaceWrapper service = app.getLollipops().get(0).getTarget();
		assertEquals("lib.Service", service.toString());
		assertEquals(service, app.getSockets().get(0).getTarget());
		// The interface also counts for lib, which declares it.
		assertEquals(Set.of(service), lib.getProvidedOrRequired());

		// linked under the nearest connected or root ancestor
		assertEquals(List.of(app, lib, model, pkg(padev, "tools.io")), pkg(padev, "").getConnectedSubpackages());
		assertEquals(List.of(pkg(padev, "app.ui")), app.getConnectedSubpackages());
		assertNull(pkg(padev, "tools").getConnectionFromParent());
	}

	@Test
	public void scopesNarrowTheSearch() throws Exception {
		IJavaProject project = TestProjects.create("scope", TestProjects.SHOP);
		Padev padev = new Padev(project);
		// Scopes are set before startSearch. With FROM app and TO lib, only app to lib survives;
		// app to model is dropped, and so are the uses of model and app.ui.
		padev.getPrimary().setScope(Set.of(pkg(padev, "app").getPackageFragment()), Padev.FROM);
		padev.getPrimary().setScope(Set.of(pkg(padev, "lib").getPackageFragment()), Padev.TO);
		padev.startSearch(new NullProgressMonitor());

		assertEquals(Set.of(pkg(padev, "lib")), pkg(padev, "app").getUsesDependencySource().keySet());
		assertTrue(pkg(padev, "model").getUsesDependencySource().isEmpty());
		assertTrue(pkg(padev, "app.ui").getUsesDependencySource().isEmpty());
	}

	@Test
	public void packagesWithCompileErrorsAreStillSearched() throws Exception {
		// Broken.java refers to an undefined name, so its package has errors, yet its field of
		// type model.Part still yields a dependency.
		Padev padev = TestProjects.search(TestProjects.create("broken",
				"model/Part.java", "package model;\npublic class Part { }\n",
				"broken/Broken.java", "package broken;\npublic class Broken {\n  model.Part part;\n  int x = missing;\n}\n"));
		assertTrue(pkg(padev, "broken").hasErrors());
		assertFalse(pkg(padev, "model").hasErrors());
		assertTrue(pkg(padev, "broken").getUsesDependencySource().containsKey(pkg(padev, "model")));
	}

	@Test
	public void enumsAreSearchedAsTypesOfTheirOwn() throws Exception {
		// One enum is top-level in kinds, the other is nested in shop.Order; both declare a
		// util.Money field.
		Padev padev = TestProjects.search(TestProjects.create("enums",
				"util/Money.java", "package util;\npublic class Money { }\n",
				"kinds/Kind.java", "package kinds;\npublic enum Kind {\n  A;\n  util.Money m;\n}\n",
				"shop/Order.java", "package shop;\npublic class Order {\n  enum State { OPEN; util.Money m; }\n}\n"));
		assertTrue(pkg(padev, "kinds").getUsesDependencySource().containsKey(pkg(padev, "util")));
		Set<String> shopUtil = descriptions(pkg(padev, "shop").getUsesDependencySource().get(pkg(padev, "util")));
		// The reference is credited to the nested enum, not to its enclosing class; the set is
		// printed if either check fails.
		assertTrue(shopUtil.contains("shop.Order.State -> util.Money"), shopUtil.toString());
		assertFalse(shopUtil.contains("shop.Order -> util.Money"), shopUtil.toString());
	}

	@Test
	public void deletingThePrimaryAndAnotherSelectedProjectTogetherIsReported() throws Exception {
		IJavaProject project = TestProjects.create("primary", TestProjects.SHOP);
		IJavaProject other = TestProjects.create("selected", "extra/Extra.java", "package extra;\npublic class Extra { }\n");
		// Set.of gives an immutable set, so it is copied into a HashSet before being handed over.
		Padev padev = new Padev(project);
		padev.setSelectedProjects(new HashSet<ProjectWrapper>(Set.of(new ProjectWrapper(padev, other, true))));
		padev.startSearch(new NullProgressMonitor());
		List<String> events = new ArrayList<String>();
		padev.addListener(e -> events.add(e.getPropertyName()));
		// The change listener is turned on only around the deletion, and the finally block turns
		// it off even when the deletion throws.
		padev.enableChangeListener(true);
		try {
			// Both projects go in one workspace operation; the model must report that as a single
			// MODEL_CHANGED and drop the primary project.
			ResourcesPlugin.getWorkspace().delete(new IResource[] { project.getProject(), other.getProject() }, true, null);
		} finally {
			padev.enableChangeListener(false);
		}
		assertNull(padev.getPrimary());
		assertEquals(List.of("MODEL_CHANGED"), events);
	}

	@Test
	public void editsRemovalsAndNewPackagesUpdateTheDependencies() throws Exception {
		// Three changes arrive while the listener is on: View switches from lib.Base to
		// model.Part, tools.io loses its only unit, and a new package extra uses lib.Base.
		IJavaProject project = TestProjects.create("update", TestProjects.SHOP);
		Padev padev = TestProjects.search(project);
		PackageWrapper ui = pkg(padev, "app.ui"), io = pkg(padev, "tools.io"), lib = pkg(padev, "lib"),
				model = pkg(padev, "model");
		padev.enableChangeListener(true);
		try {
			TestProjects.edit(project, "app/ui/View.java", "package app.ui;\npublic class View {\n  model.Part part;\n}\n");
			project.getProject().getFile("src/tools/io/Reader.java").delete(true, null);
			project.getPackageFragmentRoot(project.getProject().getFolder("src")).createPackageFragment("extra", true, null)
					.createCompilationUnit("Extra.java", "package extra;\npublic class Extra {\n  lib.Base base;\n}\n", true, null);
			// The changes are only recorded until updateDependencies applies them.
			assertTrue(padev.hasUnprocessedChanges());
			padev.updateDependencies(new NullProgressMonitor());
		} finally {
			padev.enableChangeListener(false);
		}
		// Afterwards lib's users shrink from app, model, app.ui and tools.io to app, model and
		// extra; ui and io are the wrappers fetched before the changes.
		assertEquals(Set.of(model), ui.getUsesDependencySource().keySet());
		assertTrue(model.getUsesDependencyTarget().containsKey(ui));
		assertEquals(Set.of(pkg(padev, "app"), model, pkg(padev, "extra")), lib.getUsesDependencyTarget().keySet());
		assertTrue(io.getUsesDependencySource().isEmpty());
	}

	/** The descriptions of a dependency and of all below it. */
	static Set<String> descriptions(DependencyDescriber describer) {
		// A TreeSet keeps the result sorted and drops descriptions repeated at different levels;
		// the recursion adds every child's subtree.
		Set<String> descriptions = new TreeSet<String>(Set.of(describer.getDescription()));
		for (DependencyDescriber child : describer.getChildren()) {
			descriptions.addAll(descriptions(child));
		}
		return descriptions;
	}

	/** The kinds of all references behind a dependency. */
	static Set<Integer> kinds(DependencyDescriber describer) {
		// Only DependencyInformation nodes carry a type; other nodes contribute only through their
		// children.
		Set<Integer> kinds = new TreeSet<Integer>();
		if (describer instanceof DependencyInformation) {
			kinds.add(((DependencyInformation) describer).getType());
		}
		for (DependencyDescriber child : describer.getChildren()) {
			kinds.addAll(kinds(child));
		}
		return kinds;
	}
}
