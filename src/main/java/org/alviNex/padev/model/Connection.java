package org.alviNex.padev.model;

/**
 * A directed link between two model objects, such as a package and its subpackage. GEF keys the
 * connection parts by these objects.
 */
public class Connection<S, T> {

	protected S source;
	protected T target;

	public Connection(S source, T target) {
		this.source = source;
		this.target = target;
	}

	public S getSource() {
		return source;
	}

	public T getTarget() {
		return target;
	}
}
