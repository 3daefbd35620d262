package org.alviNex.padev.model.dependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.util.ImageCache;

/**
 * Stores the dependencies between two packages.
 *
 * The dependency information is organised by the <i>to</i> type.
 */
public class Dependency extends Connection<PackageWrapper, PackageWrapper> implements DependencyDescriber
{

    /**
     * The flags are single bits that can be combined with |. containsType tests them with &. For
     * example, TYPE_USES | TYPE_METHOD is 65.
     */
    public static final int TYPE_USES = 1;
    public static final int TYPE_CHAIN = 2;
    public static final int TYPE_DECOUPLING = 8;
    public static final int TYPE_INDIRECT = 16;
    public static final int TYPE_PARAMETERIZED = 32;
    public static final int TYPE_METHOD = 64;
    public static final int TYPE_IMPLEMENTS = 128;
    public static final int TYPE_EXTENDS = 256;
    public static final int TYPE_TO_INTERFACE = 512;
    public static final int TYPE_FIELD = 1024;


    /** The Dependency information between origin and destination. */
    private Map<IType, PackageToTypeDependency> typeDependencies;
    private boolean uses = true;

    public Dependency(PackageWrapper from, PackageWrapper to, boolean uses)
    {
        super(from, to);
        // Entries are keyed by target type, so all references from the source package to the same
        // type are collected in one PackageToTypeDependency.
        typeDependencies = new HashMap<IType, PackageToTypeDependency>();
        this.uses = uses;
    }

    /**
     * Adds a dependency for two Java elements.
     *
     * @param fromType The type of the <i>from</i> Java element.
     * @param toType The type of the <i>to</i> Java element.
     * @param info The provided {@link DependencyInformation}.
     */
    public void insertDependency(IType fromType, IType toType, DependencyInformation info)
    {
        // The entry for a target type is created on first use; later calls for the same type add
        // to it.
        PackageToTypeDependency dep;
        if (typeDependencies.containsKey(toType))
        {
            dep = typeDependencies.get(toType);
        }
        else
        {
            dep = new PackageToTypeDependency(source, toType);
            typeDependencies.put(toType, dep);
        }
        dep.insertDependency(fromType, toType, info);
    }

    /**
     * Returns the package to type dependencies of this dependency.
     *
     * @return A sorted list of <code>PackageToTypeDependency</code> objects.
     */
    @Override
    public List<? extends DependencyDescriber> getChildren()
    {
        // Sorts a copy, so the map is untouched and each call returns a new list.
        List<PackageToTypeDependency> ptt = new ArrayList<PackageToTypeDependency>(typeDependencies.values());
        Collections.sort(ptt);
        return ptt;
    }

    @Override
    public boolean hasChildren()
    {
        return !typeDependencies.isEmpty();
    }

    /**
     * A simple description of the dependency for the <i>TreeViewer</i> in the details view.
     *
     * @see DependencyDetailsView
     * @return The String <code>&lt;from&gt; -&gt; &lt;to&gt;</code>.
     */
    @Override
    public String getDescription()
    {
        return source.getPath() + " -> " + target.getPath();
    }

    /**
     * Returns a composite with origin and destination package and an image.
     *
     * @see DependencyDetailsView
     * @param parent The Composite to be used as the parent of the composite.
     * @return The Composite to be added to the <i>TreeViewer</i> in the details
     *         view.
     */
    @Override
    public Composite createDescription(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout();
        layout.spacing = 0;
        container.setLayout(layout);

        CLabel fromLabel = new CLabel(container, SWT.LEFT);
        fromLabel.setImage(ImageCache.getImage(ImageCache.PACKAGE));
        fromLabel.setText(source + " depends on");
        fromLabel.setBackground(ColorConstants.listBackground);

        CLabel toLabel = new CLabel(container, SWT.LEFT);
        toLabel.setImage(ImageCache.getImage(ImageCache.PACKAGE));
        toLabel.setText(target.toString());
        toLabel.setBackground(ColorConstants.listBackground);

        container.setBackground(ColorConstants.listBackground);
        return container;
    }

    @Override
    public boolean containsType(int contained, int notContained)
    {
        // True if any target type entry matches. With no entries the result is false.
        for (PackageToTypeDependency ptt : typeDependencies.values())
        {
            if (ptt.containsType(contained, notContained))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isUses()
    {
        return uses;
    }

}
