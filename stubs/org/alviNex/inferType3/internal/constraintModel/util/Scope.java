/*
 * Stand-in for the selection scope of the org.alviNex.inferType3 refactoring plug-in, which cannot
 * be had.
 */
package org.alviNex.inferType3.internal.constraintModel.util;

public enum Scope {
	/** The refactoring covers the whole package of the selected element. */
	PACKAGE
}
