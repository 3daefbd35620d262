package org.alviNex.padev.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;

/** 
 * the AST Cache remembers all parsed compilation units and returnes those instead
 * of parsing them again and again
 */
public class ASTCache {

	/**
	 * The cache is static and keyed by compilation unit. Entries stay until reset(), so later
	 * source edits are not seen before then.
	 */
	private static Map<ICompilationUnit,ASTNode > trees = new HashMap<ICompilationUnit,ASTNode >();
	
	/**
	 * get the ASTNode of a compilation unit.
	 * Parse the file if necessary, or return the cached tree
	 * @param icu the compilation unit to return the AST for
	 * @return the AST of the compilation unit
	 */
	public static ASTNode getAST(ICompilationUnit icu){
		if (trees.containsKey(icu)){
			return trees.get(icu);
		} else {
				final ASTParser parser = ASTParser.newParser(AST.JLS3);
			    parser.setSource(icu);
			    parser.setResolveBindings(true);
		        // Bindings are resolved, and a null progress monitor is passed.
		        ASTNode tree = parser.createAST(null);
		        trees.put(icu,tree);
		        return tree;
		}
	}
	/**
	 * reset the ast cache and clear trees
	 */
	public static void reset() {
		trees.clear();
		// Clearing the map drops every cached tree at once.
		System.gc();
	}
}
