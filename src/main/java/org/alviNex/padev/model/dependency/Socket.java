/*
 * Models a package that requires an interface, as a Connection from a PackageWrapper to an
 * InterfaceWrapper. addRequired records each use under the type that makes it, keeping the list of
 * dependency kinds for that type in a SocketInformation child. It also marks the caller's
 * DependencyInformation as pointing to an interface. The first qualifying use also yields a single
 * type-decoupling DependencyInformation. containsType, getChildren and the description methods
 * expose the collected kinds to a tree view.
 */
package org.alviNex.padev.model.dependency;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.model.Connection;
import org.alviNex.padev.model.InterfaceWrapper;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.util.ImageCache;

public class Socket extends Connection<PackageWrapper, InterfaceWrapper> implements DependencyDescriber, TypeDecouplingProvider {

  /**
   * Keyed by the requiring type, so all uses by one type collect in one SocketInformation.
   */
  private Map<IType, SocketInformation> infos = new HashMap<IType, SocketInformation>();
  private DependencyInformation typeDecouplingInfo = null;
  
  public Socket(PackageWrapper source, InterfaceWrapper target) {
    super(source, target);
  }

  public void addRequired(IType from, DependencyInformation depInfo) {
    // Sets TYPE_TO_INTERFACE and writes it back into depInfo, so the caller's
    // DependencyInformation is changed too. Repeating the OR leaves the value unchanged.
    int kind = depInfo.getType() | Dependency.TYPE_TO_INTERFACE;
    
    depInfo.setType(kind);
    
    if(infos.containsKey(from)) {
      SocketInformation info = infos.get(from);
      // Kinds are kept in a list, so the same kind added twice appears twice; containsType only
      // needs one match, so duplicates do not change its result.
      info.types.add(kind);
    } else {
      SocketInformation info = new SocketInformation();
      info.from = from;
      info.types.add(kind);
      infos.put(from, info);
    }
    
    // The decoupling info is made only once, only when the source package is not the interface's
    // owner (compared by reference), and only when neither side is external. The use must also
    // pass containsType for TYPE_USES with TYPE_FIELD | TYPE_METHOD excluded.
    if(typeDecouplingInfo == null && getSource() != getTarget().getOwner() && 
        depInfo.containsType(Dependency.TYPE_USES, Dependency.TYPE_FIELD | Dependency.TYPE_METHOD) && 
        !getSource().isExternal() && 
        !getTarget().getOwner().isExternal())
    {
      createTypeDecouplingInfo(depInfo);
    }
  }

  /**
   * Looks only at the recorded kinds of the children; typeDecouplingInfo is not consulted here. An
   * empty socket gives false.
   */
  public boolean containsType(int contained, int notContained) {
    Iterator<SocketInformation> iterator = infos.values().iterator();
    while (iterator.hasNext()) {
      SocketInformation info = iterator.next();
      if(info.containsType(contained, notContained)) {
        return true;
      }
    }
    return false;
  }

  public Composite createDescription(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    RowLayout layout = new RowLayout();
    layout.spacing = 0;
    container.setLayout(layout);
    
    CLabel fromLabel = new CLabel(container, SWT.LEFT);
    fromLabel.setImage(ImageCache.getImage(ImageCache.PACKAGE));
    fromLabel.setText(getSource() + " requires");
    fromLabel.setBackground(ColorConstants.listBackground);
    
    CLabel toLabel = new CLabel(container, SWT.LEFT);
    IType toType = getTarget().getWrappedInterface();
    toLabel.setImage(ImageCache.getIcon(toType));
    toLabel.setText(toType.getFullyQualifiedName('.'));
    toLabel.setBackground(ColorConstants.listBackground);

    container.setBackground(ColorConstants.listBackground);
    return container;
  }

  public List<? extends DependencyDescriber> getChildren() {
    // A new list filled in the map's iteration order, which HashMap leaves unspecified, so the
    // children are not sorted.
    List<SocketInformation> infos = new LinkedList<SocketInformation>();
    infos.addAll(this.infos.values());
    return infos;
  }

  public boolean hasChildren() {
    return !infos.isEmpty();
  }

  public String getDescription() {
    return getSource().getName() + " requires " + getTarget().getWrappedInterface().getFullyQualifiedName('.');
  }
  
  /**
   * Chooses the type to decouple. It is the parameter type when the use is TYPE_PARAMETERIZED,
   * otherwise the binding itself for a type, the return type for a method, or the declared type
   * for a variable. A null binding, a missing parameter type, any other binding kind, or a
   * parameterized or raw result leaves the field null, so a later addRequired can try again.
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
  
  public DependencyInformation getTypeDecouplingInfo() {
    return typeDecouplingInfo;
  }
  
  /**
   * A non-static inner class, so getTarget() in its methods reads the enclosing Socket's
   * interface.
   */
  public class SocketInformation implements DependencyDescriber {
    
    /**
     * Each entry is a bit set of dependency kinds, one per addRequired call from this type.
     */
    private List<Integer> types = new LinkedList<Integer>();
    private IType from;
    
    public boolean containsType(int contained, int notContained) {
      Iterator<Integer> iterator = types.iterator();
      while (iterator.hasNext()) {
        int type = iterator.next();
        // Matches when some wanted bit is set and no excluded bit is. For example, type 0b0110
        // with contained 0b0010 and notContained 0b1000 matches, but with notContained 0b0100 it
        // does not.
        if((type & contained) != 0 && (type & notContained) == 0) {
          return true;
        }
      }
      return false;
    }

    public Composite createDescription(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      RowLayout layout = new RowLayout();
      layout.spacing = 0;
      container.setLayout(layout);
      
      CLabel fromLabel = new CLabel(container, SWT.LEFT);
      fromLabel.setImage(ImageCache.getIcon(from));
      fromLabel.setText(from.getFullyQualifiedName('.') + " requires");
      fromLabel.setBackground(ColorConstants.listBackground);
      
      CLabel toLabel = new CLabel(container, SWT.LEFT);
      IType inter = getTarget().getWrappedInterface();
      toLabel.setImage(ImageCache.getIcon(inter));
      toLabel.setText(inter.getFullyQualifiedName('.'));
      toLabel.setBackground(ColorConstants.listBackground);

      container.setBackground(ColorConstants.listBackground);
      return container;
    }

    public List<? extends DependencyDescriber> getChildren() {
      // A shared immutable empty list, as this child is always a leaf.
      return Collections.EMPTY_LIST;
    }

    public boolean hasChildren() {
      return false;
    }

    public String getDescription() {
      return from.getFullyQualifiedName('.') + " requires " + getTarget().getWrappedInterface().getFullyQualifiedName('.');
    }
  }
}
