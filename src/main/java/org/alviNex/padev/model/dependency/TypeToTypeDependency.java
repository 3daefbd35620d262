/*
 * Collects the individual uses by which one type depends on another, as a list of
 * DependencyInformation records. insertDependency appends each use, and getChildren hands them to
 * a tree view after sorting. containsType reports whether any use has a given kind. compareTo
 * orders instances by the depending type's name only.
 */
package org.alviNex.padev.model.dependency;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.util.ImageCache;

public class TypeToTypeDependency implements DependencyDescriber, Comparable<TypeToTypeDependency> {

  private IType from;
  private IType to;
  /**
   * Duplicates are kept, because insertDependency appends without checking.
   */
  private List<DependencyInformation> dependencies;
  
    TypeToTypeDependency(IType from, IType to) {
      this.from = from;
      this.to = to;
      dependencies = new LinkedList<DependencyInformation>();
    }
    
    void insertDependency(DependencyInformation info) { 
      dependencies.add(info);
    }
    
    public List<? extends DependencyDescriber> getChildren() {
      // Sorts the stored list in place and returns that same list, so callers see, and can change,
      // the internal records.
      Collections.sort(dependencies);
      return dependencies;
    }

    public String getDescription() {
      return from.getFullyQualifiedName('.')
        + " -> " 
        + to.getFullyQualifiedName('.');
    }

    public Composite createDescription(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      RowLayout layout = new RowLayout();
      layout.spacing = 0;
      container.setLayout(layout);
      
      CLabel fromLabel = new CLabel(container, SWT.LEFT);
      fromLabel.setImage(ImageCache.getIcon(from));
      fromLabel.setText(from.getFullyQualifiedName('.') + " depends on");
      fromLabel.setBackground(ColorConstants.listBackground);
      
      CLabel toLabel = new CLabel(container, SWT.LEFT);
      toLabel.setImage(ImageCache.getIcon(to));
      toLabel.setText(to.getFullyQualifiedName('.'));
      toLabel.setBackground(ColorConstants.listBackground);

      container.setBackground(ColorConstants.listBackground);
      return container;
    }

    /**
     * Only the depending type's name is compared, so two instances from the same type to different
     * targets compare as 0.
     */
    public int compareTo(TypeToTypeDependency o) {
      String name1 = from.getFullyQualifiedName('.');
      String name2 = o.from.getFullyQualifiedName('.');
      return name1.compareTo(name2);
    }

    /**
     * True on the first matching use; with no uses it gives false.
     */
    public boolean containsType(int contained, int notContained) {
      Iterator<DependencyInformation> iterator = dependencies.iterator();
      while (iterator.hasNext()) {
        DependencyInformation info = iterator.next();
        if(info.containsType(contained, notContained)) {
          return true;
        }
      }
      return false;
    }

    public boolean hasChildren() {
      return !dependencies.isEmpty();
    }

  }
