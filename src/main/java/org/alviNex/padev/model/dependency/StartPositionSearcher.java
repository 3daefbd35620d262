/*
 * Fills in source offsets for dependency records that point at methods or fields. Callers first
 * register each DependencyInformation under the method or field binding it uses with addUsedType.
 * setTypeStartPositions then searches the AST of each binding's declaring compilation unit once.
 * It writes the offset of the declared return type or field type into every record registered
 * under that binding. Records whose declaration cannot be found in source get -1.
 */
package org.alviNex.padev.model.dependency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alviNex.padev.util.ASTCache;

public class StartPositionSearcher {

  private Map<IMethodBinding, Set<DependencyInformation>> usedMethods = new HashMap<IMethodBinding, Set<DependencyInformation>>();
  private Map<IVariableBinding, Set<DependencyInformation>> usedFields = new HashMap<IVariableBinding, Set<DependencyInformation>>();
  
  public void addUsedType(IMethodBinding binding, DependencyInformation info) {
    if(binding == null || info == null) {
      return;
    }
    
    Set<DependencyInformation> infos = null;
    // Keys are matched with isEqualTo rather than by map lookup, so equal bindings that come from
    // different ASTs share one set. Each add scans all keys.
    Iterator<IMethodBinding> iterator = usedMethods.keySet().iterator();
    while (iterator.hasNext()) {
      IMethodBinding other = iterator.next();
      if(other.isEqualTo(binding)) {
        infos = usedMethods.get(other);
      }
    }
    if(infos == null) {
      infos = new HashSet<DependencyInformation>();
      usedMethods.put(binding, infos);
    }
    
    // A HashSet, so adding the same record twice under one binding keeps a single entry.
    infos.add(info);
    
  }
  
  public void addUsedType(IVariableBinding binding, DependencyInformation info) {
    if(binding == null || info == null) {
      return;
    }
    
    Set<DependencyInformation> infos = null;
    Iterator<IVariableBinding> iterator = usedFields.keySet().iterator();
    while (iterator.hasNext()) {
      IVariableBinding other = iterator.next();
      if(other.isEqualTo(binding)) {
        infos = usedFields.get(other);
      }
    }
    if(infos == null) {
      infos = new HashSet<DependencyInformation>();
      usedFields.put(binding, infos);
    }
    
    infos.add(info);
    
  }

  /**
   * Call this after all addUsedType calls; records registered later get no position until it is
   * called again. Each key causes one AST search, and a record keeps the last value written.
   */
  public void setTypeStartPositions() {
    for (IMethodBinding binding : usedMethods.keySet()) {
      int start = getReturnTypeDeclarationStartPosition(binding);
      for (DependencyInformation info : usedMethods.get(binding)) {
        info.setStartPosition(start);
      }
    }
    
    for (IVariableBinding binding : usedFields.keySet()) {
      int start = getFieldDeclarationStartPosition(binding);
      for (DependencyInformation info : usedFields.get(binding)) {
        info.setStartPosition(start);
      }
    }
  }
  
  private static int getReturnTypeDeclarationStartPosition(IMethodBinding binding) {
    if(binding == null) {
      return -1;
    }
    
    // Suche den ICompilationUnit
    ITypeBinding declaringType = binding.getDeclaringClass();
    // Walks up the Java element parents to the owning compilation unit. A type with no Java
    // element, or one not inside a compilation unit, reaches null and gives -1.
    IJavaElement element = declaringType.getJavaElement();
    while (!(element instanceof ICompilationUnit) && element != null) {
      element = element.getParent();
    }
    if(element == null) {
      return -1;
    }
    
    // load compilation unit
    ASTNode cu = ASTCache.getAST((ICompilationUnit)element);
    
    // search the method declaration in the AST
    MethodVisitor vis = new MethodVisitor();
    // The start position stays -1 when no declaration matches or when the match has no return type
    // node.
    vis.binding = binding;
    cu.accept(vis);
    
    return vis.startPosition;
  }
  
  private static class MethodVisitor extends ASTVisitor {
    private IMethodBinding binding;
    private int startPosition = -1;
    
    public boolean visit(MethodDeclaration node) {
      IMethodBinding nodeBinding = node.resolveBinding();
      if(nodeBinding == null) {
        return true;
      }
      // isSubsignature also accepts a declaration whose signature is a subsignature of the wanted
      // binding's, not only an identical one.
      if(nodeBinding.isSubsignature(binding) || nodeBinding.isEqualTo(binding)) {
        Type returnType = node.getReturnType2();
        if(returnType != null) {
          this.startPosition = returnType.getStartPosition();
        }
        // Returning false only skips this method's body. Later matching declarations in the same
        // unit are still visited and overwrite startPosition.
        return false;
      }
      return true;
    }
  }
  
  private static int getFieldDeclarationStartPosition(IVariableBinding binding) {
    if(binding == null) {
      return -1;
    }
    
    // Suche den ICompilationUnit
    ITypeBinding declaringType = binding.getDeclaringClass();
    // Local variables and parameters have no declaring class, so they end here with -1.
    if(declaringType == null) return -1;
    IJavaElement element = declaringType.getJavaElement();
    while (!(element instanceof ICompilationUnit) && element != null) {
      element = element.getParent();
    }
    if(element == null) {
      return -1;
    }
    
    // load compilation unit
    ASTNode cu = ASTCache.getAST((ICompilationUnit)element);
    
    // search the field declaration in the AST
    FieldVisitor vis = new FieldVisitor();
    vis.binding = binding;
    cu.accept(vis);
    
    return vis.startPosition;
  }
  
  private static class FieldVisitor extends ASTVisitor {
    private IVariableBinding binding;
    private int startPosition = -1;
    
    public boolean visit(FieldDeclaration node) {
      Iterator iterator = node.fragments().iterator();
      while (iterator.hasNext()) {
        Object fragment = iterator.next();
        IVariableBinding fragmentBinding = ((VariableDeclarationFragment)fragment).resolveBinding();
        if(fragmentBinding != null) {
          // Compared against the generic declaration of the field, so a field used through a
          // parameterized type still matches its source declaration.
          if(fragmentBinding.isEqualTo(binding.getVariableDeclaration())) {
            // The offset is that of the shared type node, so every fragment of a declaration like
            // "int a, b;" gets the same position.
            startPosition = node.getType().getStartPosition();
            return false;
          }
        }
      }
      return true;
    }
  }
  
}
