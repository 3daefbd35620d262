package org.alviNex.padev.model.dependency;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Nodes of the dependency tree in the details view. hasChildren is expected to agree with whether
 * getChildren is non-empty, as it does in every implementation here.
 */
public interface DependencyDescriber
{

    public abstract List<? extends DependencyDescriber> getChildren();

    public abstract String getDescription();

    public abstract Composite createDescription(Composite parent);

    /**
     * Returns whether the provided dependency types are contained in the types represented by this describer.
     *
     * @param contained Dependency types that must be contained.
     * @param notContained Dependency types that must NOT be contained. Might be 0.
     * @return Whether this describer is satisfied.
     */
    public abstract boolean containsType(int contained, int notContained);

    public abstract boolean hasChildren();

}
