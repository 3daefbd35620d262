package org.alviNex.padev.model.dependency;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.alviNex.inferType3.internal.constraintModel.util.Scope;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.padev.model.Padev;

/**
 * Extension of SelectedElement for additional Dependency Information/Operationability
 */
public class SelectedDependency extends SelectedElement{
  
  /** The attendant dep info*/
  private DependencyInformation dependencyInformation;
  /**
   * Both flags stay false until their setter runs; the getters never recompute them.
   */
  private boolean canInvokeIT = false;
  private boolean canInvert = false;
    
  /**
   * Constructor for a dependency chosen by a right-mouse-click in a source CompilationUnit
   * @param info
   * @param declaringClass
   */
  public SelectedDependency(DependencyInformation info, ITypeBinding declaringClass) {
    super(info.getBinding(), declaringClass, info.getStartPosition(), info.getTypeVariableKeys());
    dependencyInformation = info;
  }
  
  /**
   * Constructor for a dependency which was chosen by double click on a dependency describer in the Explorer.
   * @param info
   */
  public SelectedDependency(DependencyInformation info) {
    super(info.getBinding(), info.getStartPosition(), info.getTypeVariableKeys());
    dependencyInformation = info;
  }
  
  /**
   * Constructor for package scope execution from a dependency selected in the explorer
   */
  public SelectedDependency(ITypeBinding declaringClass, ICompilationUnit icu, DependencyInformation info) {
    // No start position (-1) and no type variable keys are passed here; the selection is widened
    // to the package that contains icu.
    super(info.getBinding(), declaringClass, -1, null);
    setScope(Scope.PACKAGE);
    setCompilationUnit(icu);
    setPackageName(Padev.getPackageFragment(icu).getElementName());
    dependencyInformation = info;
  }
  
  /**
   * Sets if a dependency is suitable for creation of an interface for its type.
   */
  public void setCanInvert(){
    // Void types, negative start positions and dependencies touching external code are rejected
    // before the declared type is inspected. Each call overwrites the earlier result.
    if(!getFullyQualifiedNameOfType().equals("void") 
           && dependencyInformation.getStartPosition()>=0 
           && !dependencyInformation.isFromExternal()
           && !dependencyInformation.isToExternal()){
      
      // get declared type
      ITypeBinding typeToCheck = getDeclaredType();
      // Arrays are judged by their element type, so Foo[] is treated like Foo.
      if(typeToCheck.isArray()) typeToCheck=typeToCheck.getElementType();
      
      if(typeToCheck.isFromSource()
             && !typeToCheck.isLocal()
             && !typeToCheck.isArray()
             && !typeToCheck.isAnnotation()
             && !typeToCheck.isTypeVariable()
             && !typeToCheck.isWildcardType()
             && !typeToCheck.isEnum()
             && !typeToCheck.isAnnotation()){
        canInvert = true;
      } else canInvert = false;
    } else canInvert = false;
  }
  
  /**
   * Sets if a dependency is suitable for the invokeIT implementation.
   */
  public void setCanInvokeIT(){
    // don't consider void dependencies
    if(!getFullyQualifiedNameOfType().equals("void") && dependencyInformation.getStartPosition()>=0){
      // get declared type
      ITypeBinding typeToCheck = getDeclaredType();
      // Unlike setCanInvert, this does not reject external dependencies, but it does reject
      // primitives and the Object and String types. Casting getJavaElement() to IType relies on
      // the earlier checks having excluded type variables and primitives.
      if(typeToCheck.isArray()) typeToCheck=typeToCheck.getElementType();
      
      // only if source
      if(typeToCheck.isFromSource() 
             && !typeToCheck.isLocal()
             && !typeToCheck.isArray()
             && !typeToCheck.isPrimitive()
             && !typeToCheck.isAnnotation()
             && !typeToCheck.isTypeVariable()
             && !typeToCheck.isWildcardType()
             && !typeToCheck.isEnum()
             && !typeToCheck.isAnnotation()
             && !((IType)typeToCheck.getJavaElement()).getFullyQualifiedName().equals("java.lang.Object") // ignore "Object" type
             && !((IType)typeToCheck.getJavaElement()).getFullyQualifiedName().equals("java.lang.String") // ignore "String" type
          ){
          // but not generic declarations
          if(this.getBinding() instanceof ITypeBinding){
            // A type binding whose declaration is generic is rejected, while method and variable
            // bindings pass.
            if(((ITypeBinding)this.getBinding()).getTypeDeclaration().isGenericType()) canInvokeIT = false;
            else canInvokeIT= true;
          } else canInvokeIT= true;
      } else canInvokeIT = false;
    } else canInvokeIT=false;
  }
  
  /**
   * Asks if ITM can invoke ITs for this.
   * @return boolean
   */
  public boolean canInvokeIT(){
    return canInvokeIT;
  }
  
  /**
   * Asks if ITM can invert this dependency.
   * @return boolean
   */
  public boolean canInvert(){
    return canInvert;
  }

  /**
   * Get the dependencyInformation of the current choice
   * @return DependencyInformation
   */
  public DependencyInformation getDependencyInformation() {
    return dependencyInformation;
  }
}
