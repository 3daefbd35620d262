/*
 * Stand-in for the selected element of the org.alviNex.inferType3 refactoring plug-in, which
 * cannot be had: what a type inference was asked for.
 */
package org.alviNex.inferType3.internal.constraintModel.util;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

public class SelectedElement {

	private IBinding binding;
	private ITypeBinding declaringClass;
	private int startPosition;
	private List<String> typeVariableKeys;
	private Scope scope = null;
	private ICompilationUnit compilationUnit = null;
	private String packageName = null;

	/**
	 * @param typeVariableKeys the keys of the type variables that lead from the declared type to
	 *            the selected type argument, outermost first; null for the declared type itself
	 */
	public SelectedElement(IBinding binding, ITypeBinding declaringClass, int startPosition,
			List<String> typeVariableKeys) {
		this.binding = binding;
		this.declaringClass = declaringClass;
		this.startPosition = startPosition;
		this.typeVariableKeys = typeVariableKeys;
	}

	public SelectedElement(IBinding binding, int startPosition, List<String> typeVariableKeys) {
		this(binding, null, startPosition, typeVariableKeys);
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Scope getScope() {
		return scope;
	}

	public void setCompilationUnit(ICompilationUnit compilationUnit) {
		this.compilationUnit = compilationUnit;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public IBinding getBinding() {
		return binding;
	}

	/**
	 * The type the element declares: a variable's type, a method's return type or a type itself.
	 * Type variable keys lead on to a type argument of it, e.g. [V, E] from Map<String, List<Foo>>
	 * to Foo; arrays are passed through and a wildcard stands for its bound.
	 */
	public ITypeBinding getDeclaredType() {
		ITypeBinding type;
		if (binding instanceof ITypeBinding) {
			type = (ITypeBinding) binding;
		} else if (binding instanceof IMethodBinding) {
			type = ((IMethodBinding) binding).getReturnType();
		} else {
			type = ((IVariableBinding) binding).getType();
		}
		if (typeVariableKeys != null) {
			for (String key : typeVariableKeys) {
				while (type.isArray()) {
					type = type.getElementType();
				}
				ITypeBinding[] variables = type.getTypeDeclaration().getTypeParameters();
				for (int i = 0; i < variables.length; i++) {
					if (variables[i].getKey().equals(key)) {
						type = type.getTypeArguments()[i];
						break;
					}
				}
				if (type.isWildcardType() && type.getBound() != null) {
					type = type.getBound();
				}
			}
		}
		return type;
	}

	/**
	 * @return the qualified name of the declared type, "void" for a void method
	 */
	public String getFullyQualifiedNameOfType() {
		return getDeclaredType().getQualifiedName();
	}
}
