package org.alviNex.padev.model.dependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.util.ImageCache;

/**
 * Collects all dependencies from one CU to a type outside this package.
 */
public class CUToTypeDependency implements DependencyDescriber, Comparable<CUToTypeDependency>
{
    /** The from compilation unit. */
    private ICompilationUnit from;
    /** The target of the dependency. */
    private IType to;

    /** The Dependency information between Java elements. */
    private Map<IType, TypeToTypeDependency> typeToTypeDependencies;

    /**
     * The map starts empty, so hasChildren is false until insertDependency is called.
     */
    CUToTypeDependency(ICompilationUnit from, IType to)
    {
        this.from = from;
        this.to = to;
        typeToTypeDependencies = new HashMap<IType, TypeToTypeDependency>();
    }

    /**
     * Adds a dependency for this compilation unit.
     * @param fromType The type in this compilation unit that has the dependency.
     * 
     * @param info The provided dependency information.
     */
    void insertDependency(IType fromType, DependencyInformation info)
    {
        // Keeps one TypeToTypeDependency per originating type. It is created on the first
        // information for that type, and later information for the same type is added to it. The
        // target type is fixed for this object.
        TypeToTypeDependency dep;
        if (typeToTypeDependencies.containsKey(fromType))
        {
            dep = typeToTypeDependencies.get(fromType);
        }
        else
        {
            dep = new TypeToTypeDependency(fromType, to);
            typeToTypeDependencies.put(fromType, dep);
        }
        dep.insertDependency(info);
    }

    /**
     * Returns the type to type dependencies for this compilation unit.
     *
     * @return A sorted list of <code>TypeToTypeDependency</code> objects.
     */
    @Override
    public List<? extends DependencyDescriber> getChildren()
    {
        // Sorts a copy, so the map is untouched and every call returns a new list.
        List<TypeToTypeDependency> children = new ArrayList<TypeToTypeDependency>(typeToTypeDependencies.values());
        Collections.sort(children);
        return children;
    }

    /**
     * Returns the information whether this compilation unit has dependencies to other packages (drawn or invisible).
     *
     * @return <code>true</code> if this compilation unit has dependencies to other packages, <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean hasChildren()
    {
        return !typeToTypeDependencies.isEmpty();
    }

    /**
     * A simple description of the element for the <i>TreeViewer</i> in the details view.
     *
     * @return The String <code>&lt;from&gt; -&gt; &lt;to&gt;</code>.
     */
    @Override
    public String getDescription()
    {
        return from.getElementName() + " -> " + to.getFullyQualifiedName('.');
    }

    /**
     * Returns a composite with name of the compilation unit and the destination.
     *
     * @see DependencyDetailsView
     * @param parent The Composite to be used as the parent of the composite.
     * @return The Composite to be added to the <i>SourceViewer</i> in the details view.
     */
    @Override
    public Composite createDescription(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout();
        layout.spacing = 0;
        container.setLayout(layout);

        CLabel fromLabel = new CLabel(container, SWT.LEFT);
        fromLabel.setImage(ImageCache.getImage(ImageCache.COMPILATION_UNIT));
        fromLabel.setText(getCUPath(from) + " depends on");
        fromLabel.setBackground(ColorConstants.listBackground);

        CLabel toLabel = new CLabel(container, SWT.LEFT);
        toLabel.setImage(ImageCache.getIcon(to));
        toLabel.setText(to.getFullyQualifiedName('.'));
        toLabel.setBackground(ColorConstants.listBackground);

        container.setBackground(ColorConstants.listBackground);
        return container;
    }

    /**
     * Compares this compilation unit to <code>o</code>.
     *
     * The compilation units are compared on the base of their paths.
     *
     * @param o The <code>CUToTypeDependency</code> to which this compilation unit
     * is compared.
     *
     * @return A negative integer, zero, or a positive integer as this compilation unit is less than, equal to, or
     *         greater than the <code>CUToTypeDependency</code> object with respect to the path of the compilation units.
     * 
     * @see java.lang.Comparable
     */
    @Override
    public int compareTo(CUToTypeDependency o)
    {
        // Only the source compilation unit is compared. Two entries from the same unit with
        // different targets compare as equal.
        String name1 = this.from.getPath().toString();
        String name2 = o.from.getPath().toString();
        return name1.compareTo(name2);
    }

    /**
     * Returns the path relative to the enclosing project. For example, with unit "/P/src/a/B.java"
     * and project "/P" (length 2), substring(3) gives "src/a/B.java"; the +1 drops the separator.
     * Without a project ancestor, only the file name is returned.
     */
    private static String getCUPath(ICompilationUnit icu)
    {
        IJavaElement project = icu.getParent();
        while (project != null && project.getElementType() != IJavaElement.JAVA_PROJECT)
        {
            project = project.getParent();
        }
        if (project == null)
        {
            return icu.getElementName();
        }
        else
        {
            return icu.getPath().toString().substring(project.getPath().toString().length() + 1);
        }
    }

    @Override
    public boolean containsType(int contained, int notContained)
    {
        // True if any child matches. With no children the result is false.
        for (TypeToTypeDependency dep : typeToTypeDependencies.values())
        {
            if (dep.containsType(contained, notContained))
                return true;
        }
        return false;
    }
}
