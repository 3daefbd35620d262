/*
 * Records that one package depends on one external type, grouping the individual uses by the
 * compilation unit they come from. insertDependency finds or creates one CUToTypeDependency per
 * source compilation unit and passes each use on to it. On the first qualifying use it also stores
 * a single type-decoupling DependencyInformation, which is exposed through TypeDecouplingProvider
 * and counted by containsType. getChildren, getDescription and createDescription feed a tree view,
 * and compareTo orders instances by their description text.
 */
package org.alviNex.padev.model.dependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.util.ImageCache;

public class PackageToTypeDependency implements DependencyDescriber, Comparable<PackageToTypeDependency>, TypeDecouplingProvider {

  private PackageWrapper from;
  private IType to;
  /**
   * One entry per compilation unit of the depending package; the key is the compilation unit of
   * the using type, so several types in one file share one child.
   */
  private Map<ICompilationUnit, CUToTypeDependency> cuToTypes;
  /**
   * Set at most once, by the first inserted use that qualifies, and never reset, so later
   * qualifying uses are ignored.
   */
  private DependencyInformation typeDecouplingInfo   = null;
  
  PackageToTypeDependency(PackageWrapper from, IType to) {
    this.from = from;
    this.to = to;
    cuToTypes = new HashMap<ICompilationUnit, CUToTypeDependency>();
  }
  
  /**
   * The toType argument is used only when a new CUToTypeDependency is created; the this.to field
   * is what the description and the package lookup use.
   */
  void insertDependency(IType fromType, IType toType, DependencyInformation info) {    
    ICompilationUnit fromICU = fromType.getCompilationUnit();
    CUToTypeDependency dep;
    if(cuToTypes.containsKey(fromICU)) {
      dep = cuToTypes.get(fromICU);
    } else {
      dep = new CUToTypeDependency(fromICU, toType);
      cuToTypes.put(fromICU, dep);
    }
    // Every use is recorded in its child, even when it also seeds the decoupling info below.
    dep.insertDependency(fromType, info);
    //TODO: hasVG... a good condition for creating this info?
    //      And if, keep a list and always add the topmost type
    if(typeDecouplingInfo == null
        && info.containsType(Dependency.TYPE_USES, Dependency.TYPE_FIELD | Dependency.TYPE_METHOD)
        && !from.isExternal() && !from.getPadev().getPackage(to).isExternal()) {
      // This runs only while no info is stored yet, and only if info passes containsType for
      // TYPE_USES with TYPE_FIELD | TYPE_METHOD as the excluded mask. Both the depending package
      // and the package of the target type must also be non-external.
      createTypeDecouplingInfo(info);
    }
  }
  
  /**
   * The type to decouple is the parameter type when the info matches TYPE_PARAMETERIZED,
   * otherwise the type binding itself, a method's return type or a variable's type. A missing
   * binding or parameter type, another binding kind, or a parameterized or raw type leaves the
   * field null, so a later insert can try again.
   */
  private void createTypeDecouplingInfo(DependencyInformation info) {
    IBinding binding = info.getBinding();
    if(binding == null) {
      return;
    }
    
    ITypeBinding typeBinding = null;

    if(info.containsType(Dependency.TYPE_PARAMETERIZED, 0)) {
      typeBinding = info.getParameterType();
      if(typeBinding == null) {
        return;
      }
    } else if(binding.getKind() == IBinding.TYPE) {
      typeBinding = (ITypeBinding)binding;
    } else if(binding.getKind() == IBinding.METHOD) {
      typeBinding = ((IMethodBinding)binding).getReturnType();
    } else if(binding.getKind() == IBinding.VARIABLE) {
      typeBinding = ((IVariableBinding)binding).getType();
    } else {
      return;
    }
    
    if(typeBinding.isParameterizedType() || typeBinding.isRawType()) {
      return;
    }
    
    typeDecouplingInfo = new DependencyInformation(info.getCompilationUnit(), typeBinding);
  }
  
  public List<? extends DependencyDescriber> getChildren() {
    // Copies the map values before sorting, so the map itself is never reordered and callers get a
    // fresh list each time.
    List<CUToTypeDependency> ctt = new ArrayList<CUToTypeDependency>(cuToTypes.values());
    Collections.sort(ctt);
    return ctt;
  }

  public boolean hasChildren() {
    return !cuToTypes.isEmpty();
  }

  public DependencyInformation getTypeDecouplingInfo() {
    return typeDecouplingInfo;
  }
  
  /**
   * Also the sort key for compareTo, for example "a.b -> x.Y" sorts before "a.c -> x.Y" because
   * the package name is compared first.
   */
  public String getDescription() {
    return from.getName()
      + " -> " 
      + to.getFullyQualifiedName('.');
  }

  public Composite createDescription(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    RowLayout layout = new RowLayout();
    layout.spacing = 0;
    container.setLayout(layout);
    
    CLabel fromLabel = new CLabel(container, SWT.LEFT);
    fromLabel.setImage(ImageCache.getImage(ImageCache.PACKAGE));
    // The package label uses the wrapper's toString, while getDescription uses getName.
    fromLabel.setText(from + " depends on");
    fromLabel.setBackground(ColorConstants.listBackground);
    
    CLabel toLabel = new CLabel(container, SWT.LEFT);
    toLabel.setImage(ImageCache.getIcon(to));
    toLabel.setText(to.getFullyQualifiedName('.'));
    toLabel.setBackground(ColorConstants.listBackground);

    container.setBackground(ColorConstants.listBackground);
    return container;
  }

  public int compareTo(PackageToTypeDependency o) {
    String desc1 = getDescription();
    String desc2 = o.getDescription();
    return desc1.compareTo(desc2);
  }

  /**
   * True as soon as any child matches; the stored decoupling info is checked last. With no
   * children and no decoupling info the result is false.
   */
  public boolean containsType(int contained, int notContained) {
    Iterator<CUToTypeDependency> iterator = cuToTypes.values().iterator();
    while (iterator.hasNext()) {
      CUToTypeDependency dep = iterator.next();
      if(dep.containsType(contained, notContained)) {
        return true;
      }
    }
    if(typeDecouplingInfo != null && typeDecouplingInfo.containsType(contained, notContained)) {
      return true;
    }
    return false;
  }
}
