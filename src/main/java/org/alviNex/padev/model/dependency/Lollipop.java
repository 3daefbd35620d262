/*
 * Records that a package provides an interface: a Lollipop connects a package wrapper to an
 * interface wrapper and keeps one LollipopInformation per providing type. addProvider fills the
 * map. The details view then reads getChildren, getDescription and createDescription, first on the
 * connection and then on each entry, as with the other DependencyDescriber classes. Entries read
 * the interface through their enclosing instance, so each describes the target of the Lollipop
 * that created it.
 */
package org.alviNex.padev.model.dependency;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.util.ImageCache;

public class Lollipop extends Connection<PackageWrapper, InterfaceWrapper> implements DependencyDescriber
{
    /**
     * Keyed by providing type, so each type appears at most once among the children.
     */
    private Map<IType, LollipopInformation> infos = new HashMap<IType, LollipopInformation>();

    public Lollipop(PackageWrapper source, InterfaceWrapper target)
    {
        super(source, target);
    }

    /**
     * Adding the same type twice replaces the earlier entry with a fresh one, so the number of
     * children stays the same.
     */
    public void addProvider(IType from)
    {
        LollipopInformation info = new LollipopInformation();
        // The inner class field is private but still reachable from the outer class, so it is set
        // here directly.
        info.from = from;
        infos.put(from, info);
    }

    @Override
    public boolean containsType(int contained, int notContained)
    {
        // Every entry accepts any filter, so this is true exactly when at least one provider was
        // added, whatever the flags passed; with no providers it returns false.
        for (LollipopInformation info : infos.values())
        {
            if (info.containsType(contained, notContained))
                return true;
        }
        return false;
    }

    @Override
    public Composite createDescription(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout();
        layout.spacing = 0;
        container.setLayout(layout);

        CLabel fromLabel = new CLabel(container, SWT.LEFT);
        fromLabel.setImage(ImageCache.getImage(ImageCache.PACKAGE));
        fromLabel.setText(getSource() + " provides");
        fromLabel.setBackground(ColorConstants.listBackground);

        CLabel toLabel = new CLabel(container, SWT.LEFT);
        IType toType = getTarget().getWrappedInterface();
        toLabel.setImage(ImageCache.getIcon(toType));
        toLabel.setText(toType.getFullyQualifiedName('.'));
        toLabel.setBackground(ColorConstants.listBackground);

        container.setBackground(ColorConstants.listBackground);
        return container;
    }

    @Override
    public List<? extends DependencyDescriber> getChildren()
    {
        // Builds a fresh copy in hash map order, unsorted, so callers may change the list without
        // touching the map.
        List<LollipopInformation> infos = new LinkedList<LollipopInformation>();
        infos.addAll(this.infos.values());
        return infos;
    }

    @Override
    public boolean hasChildren()
    {
        return !infos.isEmpty();
    }

    @Override
    public String getDescription()
    {
        return getSource().getName() + " provides " + getTarget().getWrappedInterface().getFullyQualifiedName('.');
    }

    public class LollipopInformation implements DependencyDescriber
    {
        private IType from;

        @Override
        public boolean containsType(int contained, int notContained)
        {
            // Providers carry no dependency type flags, so every filter matches here, even one
            // with contained equal to 0.
            return true;
        }

        @Override
        public Composite createDescription(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);
            RowLayout layout = new RowLayout();
            layout.spacing = 0;
            container.setLayout(layout);

            CLabel fromLabel = new CLabel(container, SWT.LEFT);
            fromLabel.setImage(ImageCache.getIcon(from));
            fromLabel.setText(from.getFullyQualifiedName('.') + " provides");
            fromLabel.setBackground(ColorConstants.listBackground);

            CLabel toLabel = new CLabel(container, SWT.LEFT);
            // Reads the target of the enclosing Lollipop, which is why this class is not static.
            IType inter = Lollipop.this.getTarget().getWrappedInterface();
            toLabel.setImage(ImageCache.getIcon(inter));
            toLabel.setText(inter.getFullyQualifiedName('.'));
            toLabel.setBackground(ColorConstants.listBackground);

            container.setBackground(ColorConstants.listBackground);
            return container;
        }

        @Override
        public List<? extends DependencyDescriber> getChildren()
        {
            return Collections.EMPTY_LIST;
        }

        @Override
        public boolean hasChildren()
        {
            return false;
        }

        @Override
        public String getDescription()
        {
            return from.getFullyQualifiedName('.')
                    + " provides " + Lollipop.this.getTarget().getWrappedInterface().getFullyQualifiedName('.');
        }
    }

}
