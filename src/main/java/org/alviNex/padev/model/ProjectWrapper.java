package org.alviNex.padev.model;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWTException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * This class saves information about the packages included in a Java project.
 *
 * Only packages inside source package fragment roots are taken into account.
 */
public class ProjectWrapper implements Comparable<ProjectWrapper>
{
    /** The Java project associated with this Java project wrapper. */
    private IJavaProject javaProject;

    /** List of package wrappers for each of the packages directly inside a package fragment root in the Java project. */
    private List<PackageWrapper> packageWrappers = null;
    /** List of package fragments for each of the packages directly inside a package fragment root in the Java project. */
    private List<IPackageFragment> packageFragments = null;
    /** List of package wrappers representing the root packages directly inside the Java project. */
    private List<PackageWrapper> rootPackages = null;

    /** Whether the packages of this project are treated as external. */
    private boolean external;

    /**
     * Packages that have dependencies on one of the packages directly inside a
     * package fragment root in this project (fan-in). All other packages are to be ignored.
     */
    private Set<IPackageFragment> fromScope = null;
    /**
     * Packages on which one of the packages directly inside one of the
     * package fragment roots have a dependency (fan-out). All other packages are to be ignored.
     */
    private Set<IPackageFragment> toScope = null;

    /** Back reference to the Padev class. */
    private Padev padev;

    /**
     * Nothing is read here. The three lists stay null until the first getter call triggers
     * updatePackageInformation.
     */
    public ProjectWrapper(Padev padev, IJavaProject project, boolean external)
    {
        this.javaProject = project;
        this.padev = padev;
        this.external = external;
    }

    /**
     * Reads information about the packages in the Java project.
     *
     * The information updates the current state.
     */
    public void updatePackageInformation()
    {
        try
        {
            IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
            progressService.busyCursorWhile(new IRunnableWithProgress(){public void run(IProgressMonitor monitor){
                doUpdate();
            }});
        }
        // No workbench available: update in the current thread.
        catch (SWTException e)
        {
            doUpdate();
        }
        catch (InvocationTargetException e)
        {
            // If the update fails, empty lists are set instead of leaving them null, so the
            // getters return an empty result rather than starting another update.
            packageWrappers = new ArrayList<PackageWrapper>();
            packageFragments = new ArrayList<IPackageFragment>();
            rootPackages = new ArrayList<PackageWrapper>();
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Rebuilds the package lists into local lists and assigns the fields only at the end. The old
     * packageFragments list decides which wrappers are reused, and the old packageWrappers list is
     * compared with the new one in removeDeleted, so the fields must not be overwritten during the
     * loop.
     */
    private void doUpdate()
    {
        // A project that no longer exists yields empty lists, never null.
        if (!javaProject.exists())
        {
            packageWrappers = new ArrayList<PackageWrapper>();
            packageFragments = new ArrayList<IPackageFragment>();
            rootPackages = new ArrayList<PackageWrapper>();
            return;
        }
        try
        {
            List<PackageWrapper> pWs = new ArrayList<PackageWrapper>();
            List<IPackageFragment> pFs = new ArrayList<IPackageFragment>();
            List<PackageWrapper> rPs = new ArrayList<PackageWrapper>();
            for (IPackageFragmentRoot root : javaProject.getPackageFragmentRoots())
            {
                // Only source roots count. Binary roots such as libraries are skipped, as the
                // class comment states.
                if (root.getKind() == IPackageFragmentRoot.K_SOURCE)
                {
                    // Children equal to this fragment are also recorded as root packages.
                    IPackageFragment rootPackage = root.getPackageFragment("");
                    IJavaElement[] children = root.getChildren();
                    for (int j = 0; j < children.length; j++)
                    {
                        if (children[j] instanceof IPackageFragment)
                        {
                            IPackageFragment pkg = (IPackageFragment)children[j];
                            // A package already seen in the previous update reuses the wrapper
                            // registered in padev, so its dependencies and connections survive the
                            // update. On the first run packageFragments is null, so every package
                            // gets a new wrapper.
                            if ((packageFragments != null) && packageFragments.contains(pkg))
                            {
                                PackageWrapper pw = padev.getPackage(pkg);
                                pWs.add(pw);
                                pFs.add(pkg);
                                if (pkg.equals(rootPackage))
                                {
                                    rPs.add(pw);
                                }
                            }
                            else
                            {
                                // A new wrapper is registered both by fragment and by canonical
                                // name, so lookups by either key find the same object.
                                PackageWrapper pw = new PackageWrapper(pkg, padev, external);
                                pWs.add(pw);
                                pFs.add(pkg);
                                padev.addWrapper(pkg, pw);
                                padev.nameToPackage.put(Padev.getCanonicalName(pkg), pw);
                                if (pkg.equals(rootPackage))
                                {
                                    rPs.add(pw);
                                }
                            }
                        }
                    }
                }
            }
            // Only a previous update leaves old wrappers whose dependencies may need removing. On
            // the first run there is nothing to compare against.
            if (packageWrappers != null)
            {
                removeDeleted(pWs);
            }
            packageWrappers = pWs;
            packageFragments = pFs;
            rootPackages = rPs;
        }
        catch (JavaModelException e)
        {
            packageWrappers = new ArrayList<PackageWrapper>();
            packageFragments = new ArrayList<IPackageFragment>();
            rootPackages = new ArrayList<PackageWrapper>();
        }
    }

    /**
     * Rebuilds the parent links among connected or root packages. All links are cleared first so
     * that none from an earlier run remain. Each package walks up its path until it reaches a
     * connected or root ancestor, or the path root. For example, with /P/src/x/y/z, if y is
     * neither connected nor root, z is linked directly under x.
     */
    void updateHierarchy()
    {
        for (PackageWrapper pw : getPackageWrappers())
        {
            pw.connectionFromParent = null;
            pw.subpackageConnections.clear();
        }
        for (PackageWrapper pw : getPackageWrappers())
        {
            if (pw.isConnected() || pw.isRoot())
            {
                IPath path = pw.getPackageFragment().getPath();
                PackageWrapper superPW = null;
                try
                {
                    // The loop always removes at least one segment, so a package is never found as
                    // its own parent.
                    do
                    {
                        path = path.removeLastSegments(1);
                        IJavaElement superPkg = javaProject.findPackageFragment(path);
                        superPW = padev.getPackage(Padev.getCanonicalName(superPkg));
                    }
                    while (!path.isRoot() && (superPW == null || (!superPW.isConnected() && !superPW.isRoot())));
                }
                catch (JavaModelException e)
                {
                }
                if (superPW != null)
                {
                    Connection<PackageWrapper, PackageWrapper> conn =
                        new Connection<PackageWrapper, PackageWrapper>(superPW, pw);
                    pw.connectionFromParent = conn;
                    superPW.subpackageConnections.add(conn);
                }
            }
        }
    }

    /**
     * For each previous wrapper missing from the new list, removes the edges in all four
     * dependency maps on both ends, so other packages keep no reference to it. The keys are copied
     * into a set first because the map is modified while they are walked.
     */
    private void removeDeleted(List<PackageWrapper> pWs)
    {
        for (PackageWrapper pw : packageWrappers)
        {
            if (!pWs.contains(pw))
            {
                Set<PackageWrapper> remove = new HashSet<PackageWrapper>();
                remove.addAll(pw.getUsesDependencyTarget().keySet());
                for (PackageWrapper from : remove)
                {
                    pw.getUsesDependencyTarget().remove(from);
                    from.getUsesDependencySource().remove(pw);
                }
                remove.clear();
                remove.addAll(pw.getSuperDependencyTarget().keySet());
                for (PackageWrapper from : remove)
                {
                    pw.getSuperDependencyTarget().remove(from);
                    from.getSuperDependencySource().remove(pw);
                }
                remove.clear();
                remove.addAll(pw.getUsesDependencySource().keySet());
                for (PackageWrapper to : remove)
                {
                    pw.getUsesDependencySource().remove(to);
                    to.getUsesDependencyTarget().remove(pw);
                }
                remove.clear();
                remove.addAll(pw.getSuperDependencySource().keySet());
                for (PackageWrapper to : remove)
                {
                    pw.getSuperDependencySource().remove(to);
                    to.getSuperDependencyTarget().remove(pw);
                }
            }
        }
    }

    /**
     * Returns a list of package wrappers for each package inside a package fragment root in the Java project.
     *
     * The list is updated if necessary.
     *
     * @return A list of package wrappers for the Java project.
     */
    public List<PackageWrapper> getPackageWrappers()
    {
        // A null list means the packages have not been read yet.
        if (packageWrappers == null)
        {
            updatePackageInformation();
        }
        return packageWrappers;
    }

    /**
     * Returns a list of package fragments for each package inside a package fragment root in the Java project.
     *
     * The list is updated if necessary.
     *
     * @return A list of package fragments for the Java project.
     */
    public List<IPackageFragment> getPackageFragments()
    {
        if (packageFragments == null)
        {
            updatePackageInformation();
        }
        return packageFragments;
    }

    /**
     * Returns the Java project associated with the project wrapper.
     *
     * @return The <code>IJavaProject</code> associated with the project wrapper.
     */
    public IJavaProject getJavaProject()
    {
        return javaProject;
    }

    /**
     * Sets the scope of packages this project is interested in.
     *
     * The scope can either be the set of accessible packages or the set of dependencies outside this project. Only the
     * associated packages in this set are to be used.
     *
     * @param scopePackages A set of <code>IPackageFragment</code> objects.
     * @param scopeType Defines what kind of scope is reported, this must be "from" or "to".
     */
    public void setScope(Set<IPackageFragment> scopePackages, String scopeType)
    {
        // scopeType must not be null. Any value other than "from" or "to" is ignored.
        if (scopeType.equals(Padev.FROM))
        {
            fromScope = scopePackages;
        }
        else if (scopeType.equals(Padev.TO))
        {
            toScope = scopePackages;
        }
    }

    /**
     * Returns the scope of packages represented using a <code>Set</code>.
     *
     * The scope can either be the set of accessible packages or the set of dependencies outside this project. Only the
     * associated packages in this set are to be used.
     *
     * If the scope has not been set before and the <code>scopeType</code> is one of "from" or "to", all packages of
     * this project are returned.
     *
     * @param scopeType Defines what kind of scope is reported, this must be "from" or "to".
     * @return The set of packages satisfying the scope defined through <code>scopeType</code>.
     */
    public Set<IPackageFragment> getScope(String scopeType)
    {
        // An unset scope yields a new copy of all fragments, which callers may change freely. A
        // set scope is returned as the stored set itself, so changing that set changes the scope.
        if (scopeType.equals(Padev.FROM))
        {
            if (fromScope == null)
            {
                return new HashSet<IPackageFragment>(getPackageFragments());
            }
            else
            {
                return fromScope;
            }
        }
        else if (scopeType.equals(Padev.TO))
        {
            if (toScope == null)
            {
                return new HashSet<IPackageFragment>(getPackageFragments());
            }
            else
            {
                return toScope;
            }
        }
        else
        {
            // An unknown scopeType gives the shared immutable empty set.
            return Collections.EMPTY_SET;
        }

    }

    /**
     * Compares this project wrapper to <code>o</code>.
     *
     * The project wrappers are compared on the base of the path of the associated Java projects.
     *
     * @param o The <code>ProjectWrapper</code> to which this project wrapper is compared.
     *
     * @return A negative integer, zero, or a positive integer as this project wrapper is less than, equal to, or greater
     *         than the <code>ProjectWrapper</code> parameter with respect to the path of the Java project.
     * 
     * @see java.lang.Comparable
     */
    @Override
    public int compareTo(ProjectWrapper o)
    {
        // Projects are ordered by comparing the path strings lexicographically.
        String name1 = this.javaProject.getPath().toString();
        String name2 = o.javaProject.getPath().toString();
        return name1.compareTo(name2);
    }

    /**
     * Returns whether <code>o</code> refers to the same project.
     *
     * @param o The object to be compared.
     *
     * @return Whether <code>o</code> is equal with this <code>ProjectWrapper</code>.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ProjectWrapper))
        {
            return false;
        }
        // Equality depends only on the wrapped project, matching hashCode.
        return this.javaProject.equals(((ProjectWrapper)o).javaProject);
    }

    /**
     * Returns the hash code of the wrapped Java project.
     * 
     * @return The hash code.
     */
    @Override
    public int hashCode()
    {
        return this.javaProject.hashCode();
    }

    /**
     * The {@link PackageWrapper}s for the root packages in this project.
     *
     * The list is updated if necessary.
     *
     * @return The root {@link PackageWrapper}s.
     */
    public List<PackageWrapper> getRootPackages()
    {
        if (rootPackages == null)
        {
            updatePackageInformation();
        }
        return rootPackages;
    }

    /**
     * First tries the path as given, then again without its first segment. For example,
     * "P/org/x/A.java" is retried as "org/x/A.java". Returns null if neither is found or the
     * lookup throws.
     */
    public IJavaElement findElement(IPath path)
    {
        IJavaElement element = null;
        try
        {
            element = javaProject.findElement(path);
            if (element == null)
            {
                element = javaProject.findElement(path.removeFirstSegments(1));
            }
            return element;
        }
        catch (JavaModelException e)
        {
            return null;
        }
    }

}
