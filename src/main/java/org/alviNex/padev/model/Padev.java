/*
 * Keeps a model of the dependencies between Java packages across the selected projects and keeps
 * it current from workspace resource deltas. startSearch does a full rebuild: it resets every
 * package wrapper, indexes the type hierarchy, asks each package in the FROM scope to search
 * against the type names of the TO scope, then resolves start positions and refreshes project
 * hierarchies. resourceChanged walks each delta through handleDelta, which records in
 * markedForUpdate which source packages must be searched again against which target fragments.
 * updateDependencies then re-searches only those entries, and propagateChanges fires the events
 * and clears the marks. positionSearcher is created anew at the start of each search and receives
 * the addUsedType callbacks made during it.
 */
package org.alviNex.padev.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.dependency.DependencyInformation;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;
import org.alviNex.padev.model.dependency.StartPositionSearcher;
import org.alviNex.padev.util.ASTCache;

/**
 * Top level model object.
 * Padev itself is responsible to update the packages and their
 * dependencies.
 * It listens to resource changes, fires events to update the model
 * and hosts all the wrapper factory methods.
 * This is the central class in the domain model.
 */
public class Padev extends PropertyInformer implements IResourceChangeListener {

    public static final String UPDATE_LAYOUT = "UPDATE_LAYOUT";
    public static final String REFACTORING_DONE = "REFACTORING_DONE";
    
    /**
     * Signals the model changed either because the source
     * changed and the dependencies need to be refreshed,
     * or because package fragments were added or removed
     * and the graphical representation has to be updated.
     */
    public static final String MODEL_CHANGED = "MODEL_CHANGED";

    /**
     * If this event is received then some files changed
     * such that dependencies might need an update
     * but they won't get updated except the preference 
     * to update automatically was set.
     * If listeners want to trigger the update they have
     * to call updateDependencies.
     */
    public static final String NEEDS_REFRESH = "NEEDS_REFRESH";
    
    /**
     * Scope keys passed to ProjectWrapper.getScope: packages in the FROM scope are searched for
     * dependencies, and the type names of the TO scope are the candidate targets.
     */
    public static final String FROM = "from";
    public static final String TO = "to";
    
    /**
     * Each type to search costs this many monitor units, on top of one unit per package fragment
     * for the hierarchy; 10 fragments and 40 types give 10 + 3 * 40 = 130 units.
     */
    final static int DEPENDENCY_SEARCH_WORK_UNITS = 3;
    
    /**
     * Set to null in handleDelta once its project is deleted; setSelectedProjects adds it back
     * into any selection it is given.
     */
    private ProjectWrapper primary;
    private Set<ProjectWrapper> selectedProjects = new HashSet<ProjectWrapper>();

    public Padev(IJavaProject primaryProject) {
        // The primary project seeds the selection, so scope and package queries include it from
        // the start.
        primary = new ProjectWrapper(this, primaryProject, false);
        selectedProjects.add(primary);
    }
    
    public void startSearch(IProgressMonitor monitor) throws InterruptedException {
        // Interface wrappers are cached per type, so the cache is emptied to let the new search
        // create fresh wrappers.
        interfaces.clear();
        // Both name sets are computed once: external packages are later searched only against the
        // primary project's targets, all others against the targets of every selected project.
        Set<String> projectScopeNames = getTypeNames(primary.getScope(TO));
        Set<String> fullScopeNames = getTypeNames(getScope(TO));
        
        // A fresh searcher collects the addUsedType calls made during searchForDependencies until
        // setTypeStartPositions processes them below.
        positionSearcher = new StartPositionSearcher();
        
        // Reset values
        erroneousPackages = new HashSet<PackageWrapper>();
        // Every wrapper's dependencies are cleared and packages with errors are recorded, so later
        // file events can re-mark them for another search.
        for (PackageWrapper pw : getPackageWrappers()) {
            pw.resetDependencies();
            if (pw.hasErrors()) {
                erroneousPackages.add(pw);
            }
        }

        // Calculate number of types in scope
        int typeCount = 0;
        Set<IPackageFragment> fromScope = getScope(FROM);
        for (IPackageFragment pkg : fromScope) {
            PackageWrapper pw = getPackage(pkg);
            typeCount += pw.getTypes().size();
        }
        int totalWork = getPackageFragments().size() // For building the class hierarchy
                + DEPENDENCY_SEARCH_WORK_UNITS * typeCount;
        
        monitor.beginTask("Searching for Dependencies...", totalWork);
        
        monitor.subTask("Building Class Hierarchy");
        // The hierarchy maps read by getType, getSubtypes and getSuperInterfaces are filled before
        // any dependency search starts.
        buildHierarchy(monitor);
        
        // Update dependencies
        for (IPackageFragment pkg : fromScope) {
            PackageWrapper pw = getPackage(pkg);
            pw.searchForDependencies(monitor, pw.isExternal() ? projectScopeNames : fullScopeNames);
        }
        // Start positions are resolved only once all packages have reported their used types, and
        // the AST cache is reset after that.
        positionSearcher.setTypeStartPositions();
        ASTCache.reset();
        
        // Project hierarchies are refreshed last, after the dependencies they show have been
        // rebuilt.
        for (ProjectWrapper project : selectedProjects) {
            project.updateHierarchy();
        }

        monitor.done();
        
    }

    private void buildHierarchy(IProgressMonitor monitor) throws InterruptedException {
        // The three maps are rebuilt from scratch; a cancellation midway leaves them partly filled
        // and ends the search with InterruptedException.
        nameToType.clear();
        typesToSubtypes.clear();
        typesToSuperInterfaces.clear();
        
        for (PackageWrapper pw : getPackageWrappers()) {
            if (monitor.isCanceled()) throw new InterruptedException();
            Set<IType> types = pw.getTypes();
            for (IType type : types) {
                nameToType.put(getCanonicalName(type), type);
                
                try {
                    // The hierarchy is computed without a progress monitor; its transitive
                    // supertypes are inverted into typesToSubtypes, so for C extends B extends A,
                    // processing C adds C under both B and A.
                    ITypeHierarchy hierarchy = type.newTypeHierarchy(null);
                    for (IType supertype : hierarchy.getAllSupertypes(type)) {
                        nameToType.put(getCanonicalName(supertype), supertype);
                        Set<IType> subtypes;
                        if (typesToSubtypes.containsKey(supertype)) {
                            subtypes = typesToSubtypes.get(supertype);
                        } else {
                            subtypes = new HashSet<IType>();
                            typesToSubtypes.put(supertype, subtypes);
                        }
                        subtypes.add(type);
                    }
                    // A type whose hierarchy throws JavaModelException stays in nameToType but
                    // gets no entry here, so getSuperInterfaces returns an empty array for it.
                    typesToSuperInterfaces.put(type, hierarchy.getAllSuperInterfaces(type));
                } catch (JavaModelException exception) {
                    // Nothing can be done about that, really...
                }
            }
            // One unit per package wrapper, matching the per-fragment share of the task's total
            // work.
            monitor.worked(1);
        }
    }

    /**
     * resourceChanged is only delivered while this listener is registered with the workspace.
     */
    public void enableChangeListener(boolean enable) {
        if (enable) {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
        } else {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        }
    }

    public void updateDependencies(IProgressMonitor monitor) throws InterruptedException {
        // Nothing is done unless handleDelta has marked at least one package.
        if (!hasUnprocessedChanges()) return;
        
        // Count types that need analysis
        
        int typesCount = 0;
        // For each marked source, existing uses and super edges are dropped in both directions,
        // but only toward marked targets; edges to other packages are kept and the search rebuilds
        // the removed ones.
        for (PackageWrapper from : markedForUpdate.keySet()) {
            from.setChildren();
            from.resetInterfaces();
            for (IPackageFragment to : markedForUpdate.get(from)) {
                PackageWrapper toPW = getPackage(to);
                from.getUsesDependencySource().remove(toPW);
                toPW.getUsesDependencyTarget().remove(from);
                from.getSuperDependencySource().remove(toPW);
                toPW.getSuperDependencyTarget().remove(from);
            }
            // Only types of marked sources count toward the work, although the whole hierarchy is
            // rebuilt below.
            typesCount += from.getTypes().size();
        }
        
        positionSearcher = new StartPositionSearcher();
        
        int totalWork = getPackageFragments().size() // For building the class hierarchy
                + typesCount * DEPENDENCY_SEARCH_WORK_UNITS;
        
        monitor.beginTask("Rebuild", totalWork);
        monitor.subTask("Building Class Hierarchy");
        buildHierarchy(monitor);
        
        for (PackageWrapper from : markedForUpdate.keySet()) {
            Set<IPackageFragment> to = markedForUpdate.get(from);
            // Sources marked with an empty target set (a changed package outside the FROM scope)
            // are not searched.
            if (!to.isEmpty()) {
                from.searchForDependencies(monitor, getTypeNames(to));
            }
        }
        positionSearcher.setTypeStartPositions();
        ASTCache.reset();

        // The marks are not cleared here; they stay until propagateChanges runs, so a second call
        // repeats the same work.
        for (ProjectWrapper project : selectedProjects) {
            project.updateHierarchy();
        }

        monitor.done();
    }

    /**
     * Must run after updateDependencies: it clears markedForUpdate, so calling it first would drop
     * the pending work.
     */
    public void propagateChanges() {
        // NEEDS_REFRESH is fired once per batch of relevant changes, after which the flag is
        // reset.
        if (needsRefresh) {
            firePropertyChange(NEEDS_REFRESH);
            needsRefresh = false;
        } 
        if (hasUnprocessedChanges()) {
            firePropertyChange(REFACTORING_DONE);
            markedForUpdate.clear();
        }
    }
    
    @SuppressWarnings("unchecked")
    public void resourceChanged(IResourceChangeEvent event) {
        // A null delta returns before the error set is touched.
        IResourceDelta change = event.getDelta();
        boolean changed = false;
        if (change == null)
            return;
        // handleDelta still reads the error set from the previous search or event; it is
        // recomputed only afterwards.
        changed = handleDelta(change);
        erroneousPackages.clear();
        for (PackageWrapper pw : getPackageWrappers()) {
            if (pw.hasErrors()) {
                erroneousPackages.add(pw);
            }
        }
        // MODEL_CHANGED is fired only for relevant deltas with pending work and when automatic
        // updating is on; otherwise listeners learn of the change through NEEDS_REFRESH in
        // propagateChanges.
        if (changed && (needsRefresh || hasUnprocessedChanges()) && preferences.autoUpdate) {
            firePropertyChange(MODEL_CHANGED);
        }
    }

    /**
     * Recursive over the delta tree, returning whether any visited node marked packages or needs a
     * refresh; it handles Java-like files, package folders and removed projects of the selected
     * set.
     */
    private boolean handleDelta(IResourceDelta delta) {
        boolean relevantChanges = false;
        IResource resource = delta.getResource();
        int kind = delta.getKind();
        if (resource.getType() == IResource.FILE
                && Arrays.asList(JavaCore.getJavaLikeExtensions()).contains(delta.getProjectRelativePath().getFileExtension()) ) {
            // Looked up through the folder, which still resolves once a removed unit's types are gone.
            PackageWrapper pw = getPackage(resource.getParent());
            // A package in the FROM scope is marked against its whole target scope, while one
            // outside gets an empty target set, which counts as pending work without triggering a
            // search.
            if (kind == IResourceDelta.ADDED) {
                // An unresolvable package returns false at once, so this node's children are not
                // visited.
                if (pw == null) return false;
                
                if (getScope(FROM).contains(pw.getPackageFragment())) {
                    markForUpdate(pw, null);
                } else {
                    if (markedForUpdate.get(pw) == null) {
                        markedForUpdate.put(pw, new HashSet<IPackageFragment>());
                    }
                }

                // After an added file, every package that had errors is marked again against its
                // whole scope.
                for (PackageWrapper from : erroneousPackages) {
                    markForUpdate(from, null);
                }
                needsRefresh = true;
                relevantChanges = true;
            } else if (kind == IResourceDelta.CHANGED
                    && (delta.getFlags() & IResourceDelta.CONTENT ) != 0) {
                if (pw == null) return false;
                
                if (getScope(FROM).contains(pw.getPackageFragment())) {
                    markForUpdate(pw, null);
                } else {
                    if (markedForUpdate.get(pw) == null) {
                        markedForUpdate.put(pw, new HashSet<IPackageFragment>());
                    }
                }

                // Packages depending on this one through uses or super edges, and the sources of
                // lollipops and sockets on the interfaces it provides or requires, are all marked
                // for a full re-search.
                for (PackageWrapper from : pw.getUsesDependencyTarget().keySet()) {
                    markForUpdate(from, null);
                }
                for (PackageWrapper from : pw.getSuperDependencyTarget().keySet()) {
                    markForUpdate(from, null);
                }
                for (PackageWrapper from : erroneousPackages) {
                    markForUpdate(from, null);
                }
                for (InterfaceWrapper iw : pw.providedOrRequired) {
                    for (Lollipop lolli : iw.getProvidedBy()) {
                        markForUpdate(lolli.getSource(), null);
                    }
                    for (Socket socket : iw.getRequiredBy()) {
                        markForUpdate(socket.getSource(), null);
                    }
                }
                needsRefresh = true;
                relevantChanges = true;
            } else if (kind == IResourceDelta.REMOVED ) {
                // Removal marks the same dependents as a content change, except that packages with
                // errors are not re-marked.
                if (pw == null) return false;

                if (getScope(FROM).contains(pw.getPackageFragment())) {
                    markForUpdate(pw, null);
                } else {
                    if (markedForUpdate.get(pw) == null) {
                        markedForUpdate.put(pw, new HashSet<IPackageFragment>());
                    }
                }

                for (PackageWrapper from : pw.getUsesDependencyTarget().keySet()) {
                    markForUpdate(from, null);
                }
                for (PackageWrapper from : pw.getSuperDependencyTarget().keySet()) {
                    markForUpdate(from, null);
                }
                for (InterfaceWrapper iw : pw.providedOrRequired) {
                    for (Lollipop lolli : iw.getProvidedBy()) {
                        markForUpdate(lolli.getSource(), null);
                    }
                    for (Socket socket : iw.getRequiredBy()) {
                        markForUpdate(socket.getSource(), null);
                    }
                }
                needsRefresh = true;
                relevantChanges = true;
            }
        } else if (resource.getType() == IResource.FOLDER) {
            ProjectWrapper project = getProject(resource);
            // Folders outside the selected projects mark nothing, but their children are still
            // visited below.
            if (project == null) {
                // Only update when in the scope
            } else {
                // The wrapper is looked up before updatePackageInformation rescans the project.
                PackageWrapper pw = getPackage(resource);
                if ( kind == IResourceDelta.ADDED) {
                    project.updatePackageInformation();
                    project.updateHierarchy();
                    if (pw != null) {
                        // An added package fragment is the only new target, so packages with
                        // errors are searched against just that fragment.
                        for (PackageWrapper from : erroneousPackages) {
                            markForUpdate(from, pw.getPackageFragment());
                        }
                    }
                    needsRefresh = true;
                    relevantChanges = true;
                } else if (kind == IResourceDelta.REMOVED) {
                    project.updatePackageInformation();
                    project.updateHierarchy();
                    if (pw != null) {
                        // Packages depending on a removed fragment are re-searched against only
                        // that fragment.
                        for (PackageWrapper from : pw.getUsesDependencyTarget().keySet()) {
                            markForUpdate(from, pw.getPackageFragment());
                        }
                        for (PackageWrapper from : pw.getSuperDependencyTarget().keySet()) {
                            markForUpdate(from, pw.getPackageFragment());
                        }
                    }
                    needsRefresh = true;
                    relevantChanges = true;
                }
            }
        } else if (resource.getType() == IResource.PROJECT) {
            if (kind == IResourceDelta.REMOVED) {
                ProjectWrapper project = getProject(resource);
                if (project == null) {
                    // Not in scope
                } else {
                    needsRefresh = true;
                    // Children are handled while the project is still selected, so getProject and
                    // getPackage can still resolve them.
                    IResourceDelta[] children = delta.getAffectedChildren();
                    for (int i = 0; i < children.length; i++) {
                        handleDelta(children[i]);
                    }
                    selectedProjects.remove(project);
                    // After the primary project is deleted, getPrimary returns null. primary may
                    // already be null when another selected project goes after it.
                    if (project.equals(primary)) primary = null;
                    // Returning here skips the generic child loop below, which would process the
                    // same children a second time.
                    return true;
                }
            }
        }
        IResourceDelta[] children = delta.getAffectedChildren();
        for (int i = 0; i < children.length; i++) {
            if (handleDelta(children[i])) {
                relevantChanges = true;
            }
        }
        return relevantChanges;
    }

    /**
     * Merges into any existing target set. A null target means the whole scope: the primary
     * project's TO scope for external sources, and the TO scope of every selected project
     * otherwise.
     */
    private void markForUpdate(PackageWrapper from, IPackageFragment to) {
        Set<IPackageFragment> targets = markedForUpdate.get(from);
        if (targets == null) targets = new HashSet<IPackageFragment>();
        
        if (to == null) {
            if (from.isExternal()) {
                targets.addAll(primary.getScope(TO));
            } else {
                targets.addAll(getScope(TO));
            }
        } else {
            targets.add(to);
        }
        markedForUpdate.put(from, targets);
    }

    /**
     * Matches by the workspace project that contains the resource, so any resource inside a
     * selected project resolves to it.
     */
    private ProjectWrapper getProject(IResource resource) {
        if (resource == null) return null;
        for (ProjectWrapper project : selectedProjects) {
            if (project.getJavaProject().getProject().equals(resource.getProject())) {
                return project;
            }
        }
        return null;
    }

    /**
     * Resolves the resource through its project's project-relative path, then walks up to the
     * enclosing package fragment; null if the project is not selected or no wrapper exists.
     */
    private PackageWrapper getPackage(IResource resource) {
        if (resource == null) return null;
        ProjectWrapper project = getProject(resource);
        if (project == null) return null;
        IJavaElement elem = project.findElement(resource.getProjectRelativePath());
        return getPackage(elem);
    }
    
    public PackageWrapper getPackage(IJavaElement element) {
        IPackageFragment packageFragment = getPackageFragment(element);
        // Fragments that were never wrapped through addWrapper yield null.
        return fragmentToWrapper.get(packageFragment);
    }
    
    public List<PackageWrapper> getPackageWrappers() {
        List<PackageWrapper> packageWrappers = new ArrayList<PackageWrapper>();
        for (ProjectWrapper project : selectedProjects) {
            packageWrappers.addAll(project.getPackageWrappers());
        }
        // Sorted by PackageWrapper's natural order, so callers get a stable sequence across
        // projects.
        Collections.sort(packageWrappers);
        return packageWrappers;
    }
    
    public Set<IPackageFragment> getScope(String scopeType) {
        // A fresh union on each call, so duplicates across projects collapse and callers may
        // modify the result.
        Set<IPackageFragment> scope = new HashSet<IPackageFragment>();
        for (ProjectWrapper project : selectedProjects) {
            scope.addAll(project.getScope(scopeType));
        }
        return scope;
    }
    
    private Set<IPackageFragment> getPackageFragments() {
        Set<IPackageFragment> packageFragments = new HashSet<IPackageFragment>();
        for (ProjectWrapper project : selectedProjects) {
            packageFragments.addAll(project.getPackageFragments());
        }
        return packageFragments;
    }
    
    /**
     * Walks up the parent chain; returns null when no ancestor is a package fragment.
     */
    public static IPackageFragment getPackageFragment(IJavaElement element) {
        if (element == null) return null;
        if (element instanceof IPackageFragment) return (IPackageFragment) element;
        return getPackageFragment(element.getParent());
    }
    
    @SuppressWarnings("unchecked")
    private Set<String> getTypeNames(Set<IPackageFragment> packages) {
        Set<String> typeNames = new HashSet<String>();
        for (IPackageFragment pkg : packages) {
            // Every given fragment must have a wrapper in fragmentToWrapper; an unwrapped fragment
            // makes this throw a NullPointerException.
            Set<IType> types = fragmentToWrapper.get(pkg).getTypes();
            for (IType type : types) {
                typeNames.add(getCanonicalName(type));
            }
        }
        return typeNames;
    }

    public IType getType(String name) {
        // Filled only by buildHierarchy, so it returns null before the first search.
        return nameToType.get(name);
    }

    public PackageWrapper getPackage(String name) {
        // Reads nameToPackage, which nothing in this class writes; other classes in this package
        // fill it.
        return nameToPackage.get(name);
    }

    public ProjectWrapper getPrimary() {
        return primary;
    }

    public Set<ProjectWrapper> getSelectedProjects() {
        // Returns the live set, so changes made by the caller change the model's scope.
        return selectedProjects;
    }

    public void setSelectedProjects(Set<ProjectWrapper> projects) {
        // The caller's set is adopted without copying and may get the primary project added to it.
        selectedProjects = projects;
        if (!selectedProjects.contains(primary)) {
            selectedProjects.add(primary);
        }
    }

    /**
     * Provides an <em>always</em> unique name for the element, also for inner classes.
     * @param element the element for which a unique name should be found
     */
    public static String getCanonicalName(IJavaElement element) {
        // Concatenates the resource path and the simple element name; a type Foo in
        // /p/src/a/Foo.java becomes "/p/src/a/Foo.javaFoo", and a member type Inner declared in
        // the same file becomes "/p/src/a/Foo.javaInner".
        return (element == null) ? null : element.getPath() + element.getElementName();
    }

    public boolean hasUnprocessedChanges() {
        // True even when every marked package has an empty target set.
        return !markedForUpdate.isEmpty();
    }

    public List<PackageWrapper> getRootPackages() {
        List<PackageWrapper> roots = new ArrayList<PackageWrapper>();
        for (ProjectWrapper proj : selectedProjects) {
            roots.addAll(proj.getRootPackages());
        }
        return roots;
    }
    
    private boolean needsRefresh = false;
    /**
     * Source package to the target fragments it must be searched against again; filled by
     * markForUpdate and handleDelta, consumed by updateDependencies and cleared in
     * propagateChanges.
     */
    private Map<PackageWrapper, Set<IPackageFragment>> markedForUpdate = new HashMap<PackageWrapper, Set<IPackageFragment>>();
    Map<String, PackageWrapper> nameToPackage = new HashMap<String, PackageWrapper>();
    private Map<IPackageFragment, PackageWrapper> fragmentToWrapper = new HashMap<IPackageFragment, PackageWrapper>();
    /**
     * Packages with errors at the last search or resource event; handleDelta re-marks them when
     * files or folders are added.
     */
    private Set<PackageWrapper> erroneousPackages = new HashSet<PackageWrapper>();
    /**
     * Cache of wrappers for interface types only, filled lazily by getInterfaceWrapper and cleared
     * at each full search.
     */
    private Map<IType, InterfaceWrapper> interfaces = new HashMap<IType, InterfaceWrapper>();
    private Map<String, IType> nameToType = new HashMap<String, IType>();
    private StartPositionSearcher positionSearcher;
    private Preferences preferences = new Preferences();

    /**
     * Each supertype maps to all indexed types that transitively extend or implement it.
     */
    private Map<IType, Set<IType>> typesToSubtypes = new HashMap<IType, Set<IType>>();
    private Map<IType, IType[]> typesToSuperInterfaces = new HashMap<IType, IType[]>();

    void removeInterfaceWrapper(InterfaceWrapper iw) {
        IType inter = iw.getWrappedInterface();
        if (interfaces.containsKey(inter)) {
            interfaces.remove(inter);
        }
    }

    /**
     * Only interfaces are wrapped and cached; a non-interface, or a type whose kind cannot be
     * read, returns null, is not cached, and is checked again on every call.
     */
    InterfaceWrapper getInterfaceWrapper(IType type) {
        if (interfaces.containsKey(type)) {
            return interfaces.get(type);
        } else {
            try {
                if (!type.isInterface()) {
                    return null;
                }
            } catch (JavaModelException exception) {
                return null;
            }
            
            InterfaceWrapper wrapper = new InterfaceWrapper(type, getPackage(type));
            interfaces.put(type, wrapper);
            return wrapper;
        }
    }

    /**
     * positionSearcher exists only once startSearch or updateDependencies has begun, so these
     * callbacks are only valid during or after a search.
     */
    public void addUsedType(IMethodBinding binding, DependencyInformation info) {
        positionSearcher.addUsedType(binding, info);
    }

    public void addUsedType(IVariableBinding binding, DependencyInformation info) {
        positionSearcher.addUsedType(binding, info);        
    }

    void addWrapper(IPackageFragment pkg, PackageWrapper pw) {
        fragmentToWrapper.put(pkg, pw);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public IType[] getSuperInterfaces(IType type) {
        // Types never indexed by buildHierarchy get an empty array rather than null.
        if (!typesToSuperInterfaces.containsKey(type)) {
            return new IType[0];
        }
        return typesToSuperInterfaces.get(type);
    }

    public Set<IType> getSubtypes(IType type) {
        // Returns the live subtype set, or an immutable empty set for types with no indexed
        // subtypes.
        if (!typesToSubtypes.containsKey(type)) {
            return Collections.EMPTY_SET;
        }
        return typesToSubtypes.get(type);
    }

}
