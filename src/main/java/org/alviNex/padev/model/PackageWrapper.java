/*
 * Wraps one package fragment and builds its part of the dependency model. The constructor collects
 * the package's compilation units and their types; searchForDependencies runs a DependencySearcher
 * per type, then records super-interfaces declared in other packages as lollipops, while
 * addRequiredInterface records sockets. Uses and super dependencies are kept per partner package,
 * one map for each direction. resetDependencies clears these and detaches lollipops and sockets
 * from their interface wrappers, which can drop interfaces from their declaring package and from
 * padev.
 */
package org.alviNex.padev.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.DependencyInformation;
import org.alviNex.padev.model.dependency.DependencySearcher;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;

public class PackageWrapper extends PropertyInformer 
		implements Comparable<PackageWrapper> {

	private IPackageFragment packageFragment;
	private Padev padev;

	/**
	 * Dependency maps are keyed by the other package; addDependencySource keeps only the first
	 * dependency per key, so each partner package maps to one Dependency.
	 */
	private Map<PackageWrapper, Dependency> superDependencyTarget = new HashMap<PackageWrapper, Dependency>();
	private Map<PackageWrapper, Dependency> superDependencySource = new HashMap<PackageWrapper, Dependency>();
	private Map<PackageWrapper, Dependency> usesDependencyTarget = new HashMap<PackageWrapper, Dependency>();
	private Map<PackageWrapper, Dependency> usesDependencySource = new HashMap<PackageWrapper, Dependency>();
	
	private Map<InterfaceWrapper, Lollipop> providedInterfaces = new HashMap<InterfaceWrapper, Lollipop>();
	private Map<InterfaceWrapper, Socket> requiredInterfaces = new HashMap<InterfaceWrapper, Socket>();

	private Set<IType> types;
	private Set<ICompilationUnit> icus;
	private boolean external;
	
	/**
	 * Interfaces declared in this package that some lollipop or socket refers to. Other package
	 * wrappers add to it directly through padev.getPackage, and removeProvidedOrRequired takes
	 * entries out.
	 */
	Set<InterfaceWrapper> providedOrRequired = new HashSet<InterfaceWrapper>();
	List<Connection<PackageWrapper, PackageWrapper>> subpackageConnections =
		new LinkedList<Connection<PackageWrapper,PackageWrapper>>();
	Connection<PackageWrapper, PackageWrapper> connectionFromParent = null;
	
	PackageWrapper(IPackageFragment packageFragment,  Padev padev, boolean external) {
		this.packageFragment = packageFragment;
		this.padev = padev;
		this.external = external;
		// Run here so types and icus are non-null sets before any search.
		setChildren();
	}
	
	/**
	 * Throws InterruptedException if cancelled between types. Each type reports
	 * DEPENDENCY_SEARCH_WORK_UNITS units of work.
	 */
	void searchForDependencies(IProgressMonitor progressMonitor, Set<String> scopeTypes) throws InterruptedException {
		for (IType type : types) {
			if (progressMonitor.isCanceled()) {
				throw new InterruptedException();
			}
			progressMonitor.subTask("...from " + type.getFullyQualifiedName('.'));
			DependencySearcher dependencySearcher = 
				new DependencySearcher(type, scopeTypes, padev);
			dependencySearcher.search();
			progressMonitor.worked(Padev.DEPENDENCY_SEARCH_WORK_UNITS);
		}
		// now search for super-interface-dependencies
		for (IType type : types) {
			IType[] superInters = padev.getSuperInterfaces(type);
			for (IType superInter : superInters) {
				// Only in-scope super-interfaces declared in another package count; an interface
				// from this same package gets no lollipop.
				if (scopeTypes.contains(Padev.getCanonicalName(superInter)) && padev.getPackage(superInter) != this) {
					InterfaceWrapper inter = padev.getInterfaceWrapper(superInter);
					if (inter == null) {
						continue;
					}
					Lollipop lol;
					if (providedInterfaces.containsKey(inter)) {
						lol = providedInterfaces.get(inter);
					} else {
						lol = new Lollipop(this, inter);
						providedInterfaces.put(inter, lol);
					}
					lol.addProvider(type);
					// The contains check stops the shared lollipop from being listed twice when a
					// second type implements the same interface.
					if (!inter.getProvidedBy().contains(lol)) {
						inter.getProvidedBy().add(lol);
					}
					// Marks the interface in its declaring package so that package counts as
					// connected.
					padev.getPackage(superInter).providedOrRequired.add(inter);
				} 
			}
		}
	}
	

	
	public Connection<PackageWrapper, PackageWrapper> getConnectionFromParent() {
		return connectionFromParent;
	}
	
	public String getPath() {
		return packageFragment.getPath().toString();
	}
	
	public List<Connection<PackageWrapper, PackageWrapper>> getSubpackageConnections() {
		return subpackageConnections;
	}
	
	public Map<PackageWrapper, Dependency> getUsesDependencySource() {
		return usesDependencySource;
	}
	
	public Map<PackageWrapper, Dependency> getUsesDependencyTarget() {
		return usesDependencyTarget;
	}
	
	public Map<PackageWrapper, Dependency> getSuperDependencySource() {
		return superDependencySource;
	}
	
	public Map<PackageWrapper, Dependency> getSuperDependencyTarget() {
		return superDependencyTarget;
	}

	public Set<IType> getTypes() {
		return types;
	}
	
	void setChildren() {
		types = new HashSet<IType>();
		icus = new HashSet<ICompilationUnit>();
		try {
			// This local array shadows the icus field, which is why the field is written as
			// this.icus.
			ICompilationUnit[] icus = packageFragment.getCompilationUnits();

			for (int i = 0; i < icus.length ; i++) {
				// Only compilation units whose resource exists are kept; getAllTypes gives their
				// top-level and member types.
				if (icus[i].getResource().exists()) {
					this.icus.add(icus[i]);
					try {
						IType[] types = icus[i].getAllTypes(); 
						for (int j = 0; j < types.length; j++) {
							this.types.add(types[j]);
						}
					} catch (JavaModelException e) {
						// skip compilation units whose types cannot be read
					}
				}				
			}
		} catch (JavaModelException jme) {
			// leave the package without children
		}
	}
		
	public void addDependencySource(PackageWrapper toPW, Dependency dependency) {
		// A uses dependency goes to the uses map, any other kind to the super map; for a partner
		// already present, the new dependency is ignored.
		if (dependency.isUses()) {
			if (!usesDependencySource.containsKey(toPW)) {
				this.usesDependencySource.put(toPW, dependency);
			}
		} else {
			if (!superDependencySource.containsKey(toPW)) {
				this.superDependencySource.put(toPW, dependency);
			}
		}
	}
	
	public void addRequiredInterface(IType inter, IType fromType, DependencyInformation info) {
		InterfaceWrapper interW = padev.getInterfaceWrapper(inter);
		if (interW == null) {
			// ignore interfaces without a wrapper
			return;
		}
		Socket socket;
		// Same reuse as for lollipops: one socket per required interface, collecting every
		// requiring type with its information.
		if (requiredInterfaces.containsKey(interW)) {
			socket = requiredInterfaces.get(interW);
		} else {
			socket = new Socket(this, interW);
			requiredInterfaces.put(interW, socket);
		}
		socket.addRequired(fromType, info);
		if (!interW.getRequiredBy().contains(socket)) {
			interW.getRequiredBy().add(socket);
		}
		// Registers the interface with its declaring package, as for lollipops.
		padev.getPackage(inter).providedOrRequired.add(interW);		
	}
	
	public String toString() {
		return packageFragment.getElementName();
	}
	
	public String getName() {
		// The root package has an empty name, so it is named by its path minus the first
		// character. Otherwise the last segment is used, e.g. "org.alviNex.padev" gives "padev".
		if (isRoot()) {
			return getPath().substring(1);
		}
		String name = packageFragment.getElementName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
	
	public List<PackageWrapper> getConnectedSubpackages() {
		List<PackageWrapper> subpackages = new ArrayList<PackageWrapper>();
		for (Connection<PackageWrapper, PackageWrapper> conn : subpackageConnections) {
			subpackages.add(conn.getTarget());
		}
		Collections.sort(subpackages);
		return subpackages;
	}
	
	public boolean isConnected() {
		// Only the dependency maps and providedOrRequired are checked; this package's own
		// lollipops and sockets do not make it connected.
		if (providedOrRequired.isEmpty() && superDependencySource.isEmpty() &&
				superDependencyTarget.isEmpty() && usesDependencySource.isEmpty() &&
				usesDependencyTarget.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isRoot() {
		// The default package has an empty element name.
		return packageFragment.getElementName().equals("");
	}
	
	public IPackageFragment getPackageFragment() {
		return packageFragment;
	}
	
	public void fireUpdateUI() {
		padev.firePropertyChange(Padev.UPDATE_LAYOUT);
	}
	
	void resetDependencies() {
		usesDependencyTarget.clear();
		usesDependencySource.clear();
		superDependencyTarget.clear();
		superDependencySource.clear();
		resetInterfaces();
	}
	
	void resetInterfaces() {
		// Each remove can empty an interface wrapper's lists, which takes it out of its declaring
		// package's providedOrRequired and out of padev.
		for (InterfaceWrapper iw : requiredInterfaces.keySet()) {
			iw.remove(requiredInterfaces.get(iw));
		}
		// The maps are cleared only after the loops, since removing keys while iterating keySet
		// would fail.
		requiredInterfaces.clear();
		for (InterfaceWrapper iw : providedInterfaces.keySet()) {
			iw.remove(providedInterfaces.get(iw));
		}
		providedInterfaces.clear();
	}
	
	public boolean isExternal() {
		return external;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both rest on the package fragment, so wrappers for the same
		// fragment act as one key in the dependency maps.
		if (o == null || !(o instanceof PackageWrapper)) {
			return false;
		} else {
			return packageFragment.equals(((PackageWrapper) o).packageFragment);
		}
	}
	
	@Override
	public int hashCode() {
		return packageFragment.hashCode();
	}

	public int compareTo(PackageWrapper o) {
		return getPath().compareTo(o.getPath());
	}
	
	public Padev getPadev() {
		return padev;
	}
	
	public List<Lollipop> getLollipops() {
		// Returns a new list, so callers can change it without touching the map.
		return new LinkedList<Lollipop>(providedInterfaces.values());
	}
	
	public List<Socket> getSockets() {
		return new LinkedList<Socket>(requiredInterfaces.values());
	}

	void removeProvidedOrRequired(InterfaceWrapper iw) {
		// The contains check makes a second call for the same interface do nothing, so padev is
		// told only once.
		if (providedOrRequired.contains(iw)) {
			providedOrRequired.remove(iw);
			padev.removeInterfaceWrapper(iw);
		}
	}
	
	public boolean hasErrors() {
		try {
			// Searches problem markers, including their subtypes, on the package resource and its
			// direct children.
			IMarker[] markers = packageFragment.getResource().findMarkers("org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_ONE);
			for (int i = 0; i < markers.length; i++) {
				if (markers[i].getAttribute(IMarker.SEVERITY).equals(IMarker.SEVERITY_ERROR)) {
					return true;
				}
			}
		} catch (CoreException e) {
			// do nothing
		}
		return false;
	}

	public Set<InterfaceWrapper> getProvidedOrRequired() {
		return providedOrRequired;
	}
	
}
