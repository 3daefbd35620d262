/*
 * Wraps one interface type with the lollipops that provide it and the sockets that require it;
 * when a removal leaves both lists empty, it asks its owning package to drop it.
 */
package org.alviNex.padev.model;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.Socket;

public class InterfaceWrapper implements Comparable<InterfaceWrapper> {
	
	private IType wrappedInterface;
	private PackageWrapper owner;
	private List<Lollipop> providedBy;
	private List<Socket> requiredBy;
	
	InterfaceWrapper(IType wrappedInterface, PackageWrapper owner) {
		this.wrappedInterface = wrappedInterface;
		providedBy = new LinkedList<Lollipop>();
		requiredBy = new LinkedList<Socket>();
		this.owner = owner;
	}
	
	void remove(Lollipop lollipop) {
		// Removing an unknown lollipop returns early, so it never triggers the owner removal.
		if (!providedBy.contains(lollipop)) {
			return;
		}
		providedBy.remove(lollipop);
		if (requiredBy.isEmpty() && providedBy.isEmpty()) {
			owner.removeProvidedOrRequired(this);
		}
	}
	
	void remove(Socket socket) {
		if (!requiredBy.contains(socket)) {
			return;
		}
		requiredBy.remove(socket);
		if (requiredBy.isEmpty() && providedBy.isEmpty()) {
			owner.removeProvidedOrRequired(this);
		}
	}
	
	public PackageWrapper getOwner() {
		return owner;
	}
	
	public String toString() {
		return wrappedInterface.getFullyQualifiedName('.');
	}
	
	/**
	 * Orders by fully qualified name; wrappers of equally named interfaces compare as 0.
	 */
	public int compareTo(InterfaceWrapper o) {
		return this.toString().compareTo(o.toString());
	}

	public IType getWrappedInterface() {
		return wrappedInterface;
	}
	
	/**
	 * Returns the live list; PackageWrapper adds lollipops to it directly, as it does with sockets
	 * through getRequiredBy.
	 */
	public List<Lollipop> getProvidedBy() {
		return providedBy;
	}
	
	public List<Socket> getRequiredBy() {
		return requiredBy;
	}
	
}
