package org.alviNex.padev.model.dependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WildcardType;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.util.ASTCache;

/**
 * Visits the whole compilation unit of one type and records dependencies from that type's package
 * to other packages whose types are in scope. Same-package targets and targets without a package
 * wrapper are ignored.
 */
public class DependencySearcher extends ASTVisitor {

	private IType type;
	private PackageWrapper typePW;
	private Padev padev;
	private Set<String> scope; // Set of Fully Qualified Class Names
	private Stack<String> typeStack;
	private boolean started;

	/**
	 * @param scope Set of Fully Qualified Class Names
	 */
	public DependencySearcher(IType type, Set<String> scope, Padev padev) {
		this.scope = scope;
		this.type = type;
		this.padev = padev;
		typePW = padev.getPackage(type);
	}

	public void search() {
		// The traversal state is reset here so the same searcher can run search again.
		typeStack = new Stack();
		started = false;
		// The AST must carry bindings. Each visit returns early when a binding resolves to null,
		// so nothing would be recorded.
		ASTNode unit = ASTCache.getAST(type.getCompilationUnit());
		unit.accept(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SimpleName)
	 */
	@Override
	public boolean visit(SimpleName node) {
		if (!isRightType())
			return true;
		IBinding nodeBinding = node.resolveBinding();
		if (nodeBinding == null)
			return true;
		// A type name counts only when it stands alone or is the qualifier part of a qualified
		// name. When a whole qualified name resolves to a type, visit(QualifiedName) reports it
		// instead.
		if (nodeBinding.getKind() == IBinding.TYPE &&
				(node.getParent().getNodeType() != ASTNode.QUALIFIED_NAME ||
						((QualifiedName)node.getParent()).getQualifier() == node))
		{
			checkNameNode(node, (ITypeBinding)nodeBinding);
			return true;
		}
		if (nodeBinding.getKind() != IBinding.VARIABLE)
			return true;
		ITypeBinding declaringClass = ((IVariableBinding)nodeBinding).getDeclaringClass();
		if (declaringClass == null)
			return true;
		String declaringTypeName = Padev.getCanonicalName(getClassTypeBinding(declaringClass).getJavaElement());
		IType declaringType = padev.getType(declaringTypeName);
		// Only a FieldAccess qualifier needs strip. The qualifier of a QualifiedName is itself a
		// Name, so it cannot be a cast, parenthesis or array access.
		Expression qualifier = null; // if node is part of a qualified name, qualifer is qualifier
		{
			ASTNode parent = node.getParent();
			int parentType = parent.getNodeType();
			if ((parentType == ASTNode.FIELD_ACCESS && 
					((FieldAccess)parent).getName().equals(node))) {
				qualifier = strip(((FieldAccess)parent).getExpression());
			}
			else if ((parentType == ASTNode.QUALIFIED_NAME &&
					((QualifiedName)parent).getName().equals(node)))
			qualifier = ((QualifiedName)parent).getQualifier();
		}
		// kind starts at TYPE_FIELD and then gets TYPE_CHAIN for a chained access or TYPE_USES
		// otherwise. Example: a.b.c with b a field gives TYPE_FIELD | TYPE_CHAIN.
		int kind = Dependency.TYPE_FIELD;
		boolean isChain = isChain(node);
		if (isChain)
			kind |= Dependency.TYPE_CHAIN;
		else
			kind |= Dependency.TYPE_USES;
		if (!Modifier.isStatic(nodeBinding.getModifiers())) {
			ITypeBinding expType = ((qualifier == null)? null : qualifier.resolveTypeBinding());
			if (qualifier != null && isChain) { // first interesting chain
				// create chain source dependency
				String expTypeName = Padev.getCanonicalName(getClassTypeBinding(expType).getJavaElement());
				if (scope.contains(expTypeName)) // set is set of class names
					createDependency(padev.getType(expTypeName), -1, node.getLength(), node.getStartPosition(), expType, kind);
			}
			// Super-chain case: the declaring class is recorded when there is no qualifier, or
			// when the qualifier's static type is not the declaring class, i.e. the member is
			// inherited. Example kind: TYPE_FIELD | TYPE_USES | TYPE_INDIRECT.
			if ((qualifier == null || (expType != null && !expType.equals(declaringClass))) && // super-chain
					scope.contains(declaringTypeName)) // set is set of class names
				createDependency(declaringType, -1, node.getLength(), node.getStartPosition(), declaringClass, kind | Dependency.TYPE_INDIRECT);
		}
		else if (qualifier == null) { // chain does not make sense in static case
			// A qualified static use such as Foo.X is not recorded here, because the qualifier Foo
			// is a type name and goes through checkNameNode.
			if (scope.contains(declaringTypeName)) // set is set of class names
				createDependency(declaringType, -1, node.getLength(), node.getStartPosition(), declaringClass, kind);
		}
		// see if the field is part of a dependent statement ...
		if (isAssignedOrArgument(node)) {
			String typeName = Padev.getCanonicalName(getClassTypeBinding(((IVariableBinding)nodeBinding).getType()).getJavaElement());
			if (scope.contains(typeName) && // set is set of class names
					!typeName.equals(declaringTypeName)) { // super-chain is enough
				IType toType = padev.getType(typeName);
				DependencyInformation info = createDependency(toType, -1, node.getLength(), node.getStartPosition(), nodeBinding, Dependency.TYPE_INDIRECT);
				padev.addUsedType((IVariableBinding)nodeBinding, info); // add type as dependent type, start is unknown, but that's ok.
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.QualifiedName)
	 */
	@Override
	public boolean visit(QualifiedName node) {
		if (!isRightType())
			return true;
		IBinding nodeBinding = node.resolveBinding();
		if (nodeBinding != null && nodeBinding.getKind() == IBinding.TYPE)
			checkNameNode(node, (ITypeBinding)nodeBinding);
		return true;
	}

	private void checkNameNode(Name node, ITypeBinding typeBinding) {
		ASTNode parent = node.getParent();
		ASTNode child = node;
		IBinding binding = null;
		ASTNode selectedNode = null;
		int kind = Dependency.TYPE_USES;
		// Walks up to the nearest declaration so the dependency can carry that declaration's
		// binding. binding stays null and kind stays TYPE_USES when the walk stops at any other
		// parent, such as an expression.
		while (parent != null && selectedNode == null) {
			int parentType = parent.getNodeType();
			if (parentType == ASTNode.VARIABLE_DECLARATION_STATEMENT) {
				// Only the first fragment is used, so in "Foo a, b;" the dependency carries a's
				// binding.
				selectedNode = (ASTNode) 
				((VariableDeclarationStatement)parent).fragments().get(0);
				binding = ((VariableDeclarationFragment)selectedNode).resolveBinding();
			} else if (parentType == ASTNode.FIELD_DECLARATION) {
				selectedNode = (ASTNode) 
				((FieldDeclaration)parent).fragments().get(0);
				binding = ((VariableDeclarationFragment)selectedNode).resolveBinding();
			} else if (parentType == ASTNode.METHOD_DECLARATION) {
				selectedNode = ((MethodDeclaration)parent).getName();
				binding = ((MethodDeclaration)parent).resolveBinding();
			} else if (parentType == ASTNode.SINGLE_VARIABLE_DECLARATION) {
				selectedNode = ((SingleVariableDeclaration)parent).getName();
				binding = ((SingleVariableDeclaration)parent).resolveBinding();
			} else if (parentType == ASTNode.PARAMETERIZED_TYPE) {
				// A type argument with generic information becomes a TYPE_PARAMETERIZED dependency
				// and ends here. Without that information the argument itself is selected with its
				// own binding.
				if (((ParameterizedType)parent).typeArguments().contains(child)) {
					DependencyInformation info = getDependencyInformation(child);
					if (info != null) {
						createDependency((Type)child, info);
						return;
					} else { // root is unknown
						selectedNode = child;
						binding = ((Type)child).resolveBinding();
					}
				}
				child = parent;
				parent = parent.getParent();
			} else if (parentType == ASTNode.TYPE_DECLARATION) {
				if (((TypeDeclaration)parent).superInterfaceTypes().contains(child)) {
					if (((TypeDeclaration)parent).isInterface())
						kind = Dependency.TYPE_TO_INTERFACE | Dependency.TYPE_EXTENDS;
					else
						kind = Dependency.TYPE_TO_INTERFACE | Dependency.TYPE_IMPLEMENTS;
				} else if (child == ((TypeDeclaration)parent).getSuperclassType())
					kind = Dependency.TYPE_EXTENDS;
				else
					return;
				selectedNode = child;
			} else if (parentType == ASTNode.ENUM_DECLARATION) {
				if (((EnumDeclaration)parent).superInterfaceTypes().contains(child))
					kind = Dependency.TYPE_TO_INTERFACE | Dependency.TYPE_IMPLEMENTS;
				else
					return;
				selectedNode = child;
			} else if (parent instanceof Type) {
				child = parent;
				parent = parent.getParent();
			} else
				selectedNode = node;
		}
		// creates a dependency to the type node is referencing
		String typeName = Padev.getCanonicalName(getClassTypeBinding(typeBinding).getJavaElement());
		if (scope.contains(typeName)) { // set is set of class names
			IType toType = padev.getType(typeName);
			int nameStart = node.getStartPosition();
			// Both start and selectionStart are the name's start.
			createDependency(toType, nameStart, node.getLength(), nameStart, binding, kind);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SuperMethodInvocation)
	 */
	@Override
	public boolean visit(SuperMethodInvocation node) {
		if (!isRightType())
			return true;
		IMethodBinding binding = node.resolveMethodBinding();
		if (binding == null)
			return true;
		ITypeBinding declaringClass = binding.getDeclaringClass();
		String declaringClassName = Padev.getCanonicalName(getClassTypeBinding(declaringClass).getJavaElement());
		IType declaringType = padev.getType(declaringClassName);
		// A super call is never treated as a chain.
		int kind = Dependency.TYPE_METHOD | Dependency.TYPE_USES;
		if (scope.contains(declaringClassName))
			createDependency(declaringType, -1, node.getLength(), node.getStartPosition(), declaringClass, kind);
		// see if the method invocation is part of a dependent statement ...
		if (isAssignedOrArgument(node)) {
			ITypeBinding returnType = binding.getReturnType();
			String returnTypeName = Padev.getCanonicalName(getClassTypeBinding(returnType).getJavaElement());
			if (scope.contains(returnTypeName)) {
				DependencyInformation info = createDependency(padev.getType(returnTypeName), -1, node.getLength(), node.getStartPosition(), binding, Dependency.TYPE_INDIRECT);
				padev.addUsedType(binding, info); // start is not correct anyway, so do not bother with correct position later
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		if (!isRightType())
			return true;
		IMethodBinding binding = node.resolveMethodBinding();
		if (binding == null)
			return true;
		if (binding.isConstructor())
			return true;
		ITypeBinding declaringClass = binding.getDeclaringClass();
		String declaringClassName = Padev.getCanonicalName(getClassTypeBinding(declaringClass).getJavaElement());
		IType declaringType = padev.getType(declaringClassName);
		Expression exp = node.getExpression();
		int kind = Dependency.TYPE_METHOD;
		boolean isChain = isChain(node);
		if (isChain)
			kind |= Dependency.TYPE_CHAIN;
		else
			kind |= Dependency.TYPE_USES;
		if (!Modifier.isStatic(binding.getModifiers())) {
			ITypeBinding expType = (exp == null ? null : exp.resolveTypeBinding());
			if (exp != null && isChain) { // first interesting chain
				// create chain source dependencies
				String expTypeName = Padev.getCanonicalName(getClassTypeBinding(expType).getJavaElement());
				if (scope.contains(expTypeName))
					createDependency(padev.getType(expTypeName), -1, node.getLength(), node.getStartPosition(), expType, kind);
			}
			if ((exp == null || (expType != null && !expType.equals(declaringClass))) &&
					scope.contains(declaringClassName))
				createDependency(declaringType, -1, node.getLength(), node.getStartPosition(), declaringClass, kind | Dependency.TYPE_INDIRECT);
			// For a non-static call, every in-scope subtype in another package that declares a
			// matching method also gets a uses dependency, because the call may dispatch to it.
			// Each of these dependencies gets its own information, as its external flags are set
			// per target.
			createSubtypeDependencies(declaringType, binding, node, kind | Dependency.TYPE_INDIRECT);
		} else if (exp == null) { // chain does not make sense in static case
			if (scope.contains(declaringClassName))
				createDependency(declaringType, -1, node.getLength(), node.getStartPosition(), declaringClass, kind);
		}
		// see if the method invocation is part of a dependent statement ...
		if (isAssignedOrArgument(node)) {
			ITypeBinding returnType = binding.getReturnType();
			String returnTypeName = Padev.getCanonicalName(getClassTypeBinding(returnType).getJavaElement());
			if (scope.contains(returnTypeName)) {
				DependencyInformation info = createDependency(padev.getType(returnTypeName), -1, node.getLength(), node.getStartPosition(), binding, Dependency.TYPE_INDIRECT);
				padev.addUsedType(binding, info); // start is not correct anyway, so do not bother with correct position later
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.TypeDeclaration)
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		return visitType(node);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(org.eclipse.jdt.core.dom.TypeDeclaration)
	 */
	@Override
	public void endVisit(TypeDeclaration node) {
		endVisitType(node);
	}

	/**
	 * Enums are pushed and popped like classes, so a searched enum is found, and the body of a
	 * member enum is not counted as its enclosing type.
	 */
	@Override
	public boolean visit(EnumDeclaration node) {
		return visitType(node);
	}

	@Override
	public void endVisit(EnumDeclaration node) {
		endVisitType(node);
	}

	private boolean visitType(AbstractTypeDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		if (binding == null || binding.isAnonymous() || binding.isLocal())
			return true;
		String name = getClassTypeBinding(binding).getQualifiedName();
		typeStack.push(name);
		if (name.equals(type.getFullyQualifiedName('.'))) {
			started = true;
			return true;
		}
		// Until the searched type is reached, every type is descended into so it can be found.
		// Once it is found, other named types are not descended into, including its own member
		// types, so their members are not counted. started is reset only by search.
		return !started;
	}

	private void endVisitType(AbstractTypeDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		if (binding == null || binding.isAnonymous() || binding.isLocal())
			return;
		// This must mirror the filter in visit so pushes and pops stay balanced. JDT calls
		// endVisit even when visit returned false.
		typeStack.pop();
	}

	private void createSubtypeDependencies(IType toType, IMethodBinding binding, MethodInvocation node, int kind) {
		for (IType subtype : padev.getSubtypes(toType)) {
			PackageWrapper subtypePW = padev.getPackage(subtype);
			if (!scope.contains(Padev.getCanonicalName(subtype)) || // set is set of class names
					subtypePW == null || subtypePW == typePW) 
				continue;
			try {
				IMethod[] methods = subtype.getMethods();
				for (int i = 0; i < methods.length; i++) {
					if (overrides(methods[i], binding)) {
						DependencyInformation subInfo = new DependencyInformation(type.getCompilationUnit(), -1, node.getLength(), node.getStartPosition(), binding, kind);
						addDependency(type, subtype, subtypePW, subInfo, true);
						break;
					}
				}
			} catch (JavaModelException e) {}
		}
	}

	private DependencyInformation createDependency(IType toType, int start, int length, int selectionStart, IBinding binding, int kind) {
		PackageWrapper toPW = padev.getPackage(toType);
		if (toPW != null && toPW != typePW) {
			boolean uses;
			// Kinds with TYPE_IMPLEMENTS or TYPE_EXTENDS go to the super dependency map and all
			// others to the uses map.
			if ((kind & Dependency.TYPE_IMPLEMENTS) != 0 ||
					(kind & Dependency.TYPE_EXTENDS) != 0) 
				uses = false;
			else
				uses = true;
			DependencyInformation info = new DependencyInformation(type.getCompilationUnit(), start, length, selectionStart, binding, kind);
			addDependency(type, toType, toPW, info, uses);
			// Required interfaces are recorded only for uses dependencies, never for supertype
			// edges.
			if (isInterface(toType) && uses)
				typePW.addRequiredInterface(toType, type, info);
			return info;
		}
		return null;
	}

	private void createDependency(Type node, DependencyInformation info) {
		ITypeBinding typeBinding = node.resolveBinding();
		if (typeBinding == null)
			return;
		info.setParamType(typeBinding); // set proper type on generic information

		String toTypeName = Padev.getCanonicalName(getClassTypeBinding(typeBinding).getJavaElement());
		if (scope.contains(toTypeName)) { // set is set of class names
			IType toType = padev.getType(toTypeName);
			PackageWrapper toPW = padev.getPackage(toType);
			if (toPW != null && toPW != typePW) {
				addDependency(type, toType, toPW, info, true);
				if (isInterface(toType))
					typePW.addRequiredInterface(toType, type, info);
			}
		}
	}

	private void addDependency(IType fromType, IType toType, PackageWrapper toPW, DependencyInformation info, boolean uses) {
		info.setFromExternal(typePW.isExternal());
		info.setToExternal(toPW.isExternal());
		Map<PackageWrapper, Dependency> depsToPW;
		if (uses)
			depsToPW = toPW.getUsesDependencyTarget();
		else
			depsToPW = toPW.getSuperDependencyTarget();
		Dependency dependency;
		// There is one Dependency per source package, target package and uses/super pair. It is
		// keyed by the source package in the target's map, and individual type-level uses are
		// inserted into it.
		if (depsToPW.containsKey(typePW))
			dependency = depsToPW.get(typePW);
		else {
			dependency = new Dependency(typePW, toPW, uses);
			depsToPW.put(typePW, dependency);
		}
		dependency.insertDependency(fromType, toType, info);
		typePW.addDependencySource(toPW, dependency);
	}

	/**
	 * Reduces a type to the class used for scope lookups. Example: Map<K,V>[] gives Map, and
	 * int[][] gives int.
	 */
	private ITypeBinding getClassTypeBinding(ITypeBinding typeBinding) {
		if (typeBinding.isArray())
			return getClassTypeBinding(typeBinding.getElementType());
		else if (typeBinding.isParameterizedType())
			return getClassTypeBinding(typeBinding.getErasure());
		return typeBinding;
	}

	/**
	 * Removes array accesses and cast expressions as well as parenthesized expressions
	 */
	private Expression strip(Expression node) {
		if (node == null)
			return null;
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.ARRAY_ACCESS) {
			return strip(((ArrayAccess)node).getArray());
		}
		if (nodeType == ASTNode.CAST_EXPRESSION) {
			return strip(((CastExpression)node).getExpression());
		}
		if (nodeType == ASTNode.PARENTHESIZED_EXPRESSION) {
			return strip(((ParenthesizedExpression)node).getExpression());
		}
		return node;
	}

	/**
	 * Analyzes if a member access is chained, i.e. its stripped qualifier is a
	 * method invocation, a (super) field access, a super method invocation or
	 * a SimpleName or QualifiedName referring to a field.
	 */
	private boolean isChain(ASTNode node) {
		if (node == null)
			return false;
		int nodeType = node.getNodeType();
		Expression qualifier = null;
		if (nodeType == ASTNode.SIMPLE_NAME) {// true if field member
			ASTNode parent = node.getParent();
			int parentType = parent.getNodeType();
			if ((parentType == ASTNode.FIELD_ACCESS && 
					((FieldAccess)parent).getName().equals(node)))
				qualifier = ((FieldAccess)parent).getExpression();
			else if ((parentType == ASTNode.QUALIFIED_NAME &&
					((QualifiedName)parent).getName().equals(node)))
				qualifier = ((QualifiedName)parent).getQualifier();
		} else if (nodeType == ASTNode.FIELD_ACCESS) {
			qualifier = ((FieldAccess)node).getExpression();
		} else if (nodeType == ASTNode.METHOD_INVOCATION) {
			qualifier = ((MethodInvocation)node).getExpression();
		}
		if (qualifier == null)
			return false;
		qualifier = strip(qualifier);
		int expNodeType = qualifier.getNodeType();
		if (expNodeType == ASTNode.METHOD_INVOCATION) {
			return true;
		}
		if (expNodeType == ASTNode.FIELD_ACCESS) {
			return true;
		}
		if (expNodeType == ASTNode.SUPER_FIELD_ACCESS) {
			return true;
		}
		if (expNodeType == ASTNode.SUPER_METHOD_INVOCATION) {
			return true;
		}
		if (qualifier.getNodeType() == ASTNode.QUALIFIED_NAME ||
				qualifier.getNodeType() == ASTNode.SIMPLE_NAME) {
			IBinding binding = ((Name) qualifier).resolveBinding();
			if (binding.getKind() == IBinding.VARIABLE && ((IVariableBinding) binding).isField())
				return true;
		}
		return false;
	}

	private boolean isAssignedOrArgument(ASTNode node) {
		if (node == null)
			return false;
		ASTNode parent = node.getParent();
		// Only arguments of a MethodInvocation count here. The walk passes up through casts, the
		// branches of a conditional (not its condition), parentheses, and being the name of a
		// field access. Example: y in "foo((Bar)(c ? x.y : z))" gives true.
		if (parent instanceof MethodInvocation && 
				((MethodInvocation)parent).arguments().contains(node)) {
			return true;
		}
		if (parent instanceof VariableDeclarationFragment && 
				((VariableDeclarationFragment)parent).getInitializer() == node) {
			return true;
		}
		if (parent instanceof Assignment && 
				((Assignment)parent).getRightHandSide() == node) {
			return true;
		}
		if (parent instanceof CastExpression && 
				((CastExpression)parent).getExpression() == node) {
			return isAssignedOrArgument(parent);
		}
		if (parent instanceof ConditionalExpression && 
				(node == ((ConditionalExpression)parent).getElseExpression() ||
				 node == ((ConditionalExpression)parent).getThenExpression())) {
			return isAssignedOrArgument(parent);
		}
		if (parent instanceof ParenthesizedExpression) {
			return isAssignedOrArgument(parent);
		}
		if (parent instanceof QualifiedName && 
				((QualifiedName)parent).getName() == node) {
			return isAssignedOrArgument(parent);
		}
		if (parent instanceof SuperFieldAccess &&
				((SuperFieldAccess)parent).getName() == node) {
			return isAssignedOrArgument(parent);
		}
		if (parent instanceof FieldAccess &&
				((FieldAccess)parent).getName() == node) {
			return isAssignedOrArgument(parent);
		}
		return false;
	}

	/**
	 * Checks if method1 overrides method2. Overriding is approximated by comparing names and 
	 * erasure of the parameter types.
	 */
	private boolean overrides(IMethod method1, IMethodBinding method2) {
		if (method1 == null || method2 == null)
			return false;
		if (!method1.getElementName().equals(method2.getName()))
			return false;
		String[] paramSigs1 = method1.getParameterTypes();
		ITypeBinding[] paramTypes2 = method2.getParameterTypes();
		if (paramSigs1.length != paramTypes2.length)
			return false;
		for (int i = 0; i < paramSigs1.length; i++) {
			String paramSig1 = Signature.getTypeErasure(paramSigs1[i]);
			// Worked example: a source parameter written as java.util.List has the erased
			// signature "Qjava.util.List;", whose simple name is "List;", so the Q is put back to
			// give "QList;". The binding side gives "List", which becomes "QList;" as well, so
			// both sides match. Only the method name and these simple parameter names are
			// compared: return type, static modifier and package of the parameter types are
			// ignored.
			String paramSig2 = Signature.createTypeSignature(paramTypes2[i].getErasure().getName(), false);
			String paramSigSimple1 = Signature.getSimpleName(paramSig1);
			if (!paramSigSimple1.equals(paramSig1)) {
				paramSigSimple1 = "Q" + paramSigSimple1; // add Q because simple names lose their Q
			}
			String paramSigSimple2 = Signature.getSimpleName(paramSig2);
			if (!paramSigSimple2.equals(paramSig2)) {
				paramSigSimple2 = "Q" + paramSigSimple2; // add Q because simple names lose their Q
			}
			if (!paramSigSimple1.equals(paramSigSimple2))
				return false;
		}
		return true;
	}

	private static ITypeBinding getDeclaringType(ASTNode node) {
		for (ASTNode cnode = node; cnode != null; cnode = cnode.getParent()) {
			if (cnode instanceof AbstractTypeDeclaration)
				return ((AbstractTypeDeclaration)cnode).resolveBinding();
		}
		return null;
	}

	/**
	 * Returns true only when the innermost named type around the visited node is the searched
	 * type. Anonymous and local classes are never pushed, so their bodies count as part of the
	 * type that encloses them.
	 */
	private boolean isRightType() {
		return typeStack.isEmpty() ? false : typeStack.peek().equals(type.getFullyQualifiedName('.'));
	}

	/**
	 * Builds the dependency information for a type used as type argument of a
	 * parameterized type in a field, parameter, local variable or method return
	 * declaration, including the keys of the type variables it is bound to.
	 * @param initialSelectedNode
	 * @return The dependency information, or null if none applies
	 */
	private DependencyInformation getDependencyInformation(ASTNode initialSelectedNode) {
		int start = initialSelectedNode.getStartPosition();
		int length = initialSelectedNode.getLength();
		ICompilationUnit icu = type.getCompilationUnit();
		ASTNode[] selectedNode = new ASTNode[1];
		selectedNode[0] = initialSelectedNode;
		ASTNode parent = getUsedParent(selectedNode);
		// A name inside a SimpleType is moved up to the type node, which is what typeArguments
		// holds.
		if ((selectedNode[0] instanceof SimpleName && parent instanceof Type)) {
			selectedNode[0] = parent;
			parent = getUsedParent(selectedNode);
		}
		// When the selected type is the root of a parameterized type, such as List in List<Foo>,
		// the walk moves past it so the root is not taken for a type argument.
		if (selectedNode[0] instanceof SimpleType && parent instanceof ParameterizedType
				&& ((ParameterizedType)parent).getType().equals(selectedNode[0])) { // do not add root type to list of generifications
			selectedNode[0] = parent;
			parent = getUsedParent(selectedNode);
		}
		List<String> typeVariableKeys = new ArrayList<String>();
		while (parent instanceof ParameterizedType) {
			// handle parameterized types
			ParameterizedType parameterizedType = (ParameterizedType) parent;
			// Worked example: for Foo in "Map<String, List<Foo>> m;", the List level adds List's
			// type variable E and the Map level adds Map's V. After the reverse at the next step
			// the keys read outermost first: [V, E].
			ITypeBinding[] typeVariables = parameterizedType.resolveBinding().getTypeDeclaration().getTypeParameters();
			List typeArguments = parameterizedType.typeArguments();
			for (int i = 0; i < typeVariables.length; i++) {
				// selectedNode[0] already stands for the wildcard or array node that getUsedParent
				// skipped, so it compares equal to the entry in typeArguments even for "? extends
				// Foo" or "Foo[]".
				if (typeArguments.get(i).equals(selectedNode[0])) {
					typeVariableKeys.add(typeVariables[i].getKey());
				}
			}
			selectedNode[0] = parent;
			parent = getUsedParent(selectedNode);
		}
		Collections.reverse(typeVariableKeys);
		int kind = Dependency.TYPE_PARAMETERIZED | Dependency.TYPE_USES;
		// No enclosing parameterized type means this is not a type argument, so null lets
		// checkNameNode fall back to a plain dependency.
		if (typeVariableKeys.isEmpty())
			return null;
		if (parent instanceof FieldDeclaration) {
			FieldDeclaration fieldDeclaration = (FieldDeclaration)parent;
			IBinding binding = ((VariableDeclarationFragment)fieldDeclaration.fragments().get(0)).getName().resolveBinding();
			// The dependency starts at the declared type, while selectionStart points at the type
			// argument itself.
			DependencyInformation info = new DependencyInformation(icu, fieldDeclaration.getType().getStartPosition(), length, start, binding, kind);
			info.setTypeVariableKeys(typeVariableKeys);
			return info;
		} else if (parent instanceof SingleVariableDeclaration) {
			SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration)parent;
			DependencyInformation info = new DependencyInformation(icu, singleVariableDeclaration.getType().getStartPosition(), length, start, singleVariableDeclaration.resolveBinding(), kind);
			info.setTypeVariableKeys(typeVariableKeys);
			info.setDeclaringClass(getDeclaringType(parent));
			return info;
		} else if (parent instanceof VariableDeclarationStatement) {
			VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement)parent;
			IBinding binding = ((VariableDeclarationFragment)variableDeclarationStatement.fragments().get(0)).getName().resolveBinding();
			DependencyInformation info = new DependencyInformation(icu, variableDeclarationStatement.getType().getStartPosition(), length, start, binding, kind);
			info.setTypeVariableKeys(typeVariableKeys);
			info.setDeclaringClass(getDeclaringType(parent));
			return info;
		} else if (parent instanceof MethodDeclaration) {
			MethodDeclaration methodDeclaration = (MethodDeclaration)parent;
			DependencyInformation info = new DependencyInformation(icu, methodDeclaration.getReturnType2().getStartPosition(), length, start, methodDeclaration.resolveBinding(), kind);
			info.setTypeVariableKeys(typeVariableKeys);
			return info;
		}
		return null;
	}

	/**
	 * Returns the parent of usedChild[0], skipping a WildcardType parent and any
	 * enclosing array types. usedChild[0] is updated to the last skipped node.
	 * @param usedChild The child
	 * @return The nearest parent that is neither a wildcard nor an array type
	 */
	private static ASTNode getUsedParent(ASTNode[] usedChild) {
		// Only one wildcard level is skipped, followed by any number of array types.
		ASTNode parent = usedChild[0].getParent();
		if (parent instanceof WildcardType) { // ignore ? node
			usedChild[0] = parent;
			parent = parent.getParent();
		}
		while (parent instanceof Type && ((Type)parent).isArrayType()) {
			usedChild[0] = parent;
			parent = parent.getParent();
		}
		return parent;
	}

	/**
	 * A JavaModelException is treated as "not an interface", so no required interface is recorded.
	 */
	private static boolean isInterface(IType type) {
		try {
			return type.isInterface();
		} catch (JavaModelException e) {}
		return false;
	}

}
