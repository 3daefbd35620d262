/*
 * Stand-in for the conversion helper of the org.alviNex.inferType3 refactoring plug-in, which
 * cannot be had.
 */
package org.alviNex.inferType3.internal.util;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ITypeBinding;

public class ConversionUtil {

	/**
	 * @return the binding of a Java model type, or null where JDT cannot resolve it
	 */
	public static ITypeBinding getTypeBinding(IType type) {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setProject(type.getJavaProject());
		return (ITypeBinding) parser.createBindings(new IJavaElement[] { type }, null)[0];
	}
}
