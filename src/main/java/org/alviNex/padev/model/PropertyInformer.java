package org.alviNex.padev.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the model objects that tell listeners about changes. Every fire reaches every listener,
 * with this informer as the source, even when the same property is fired again.
 */
public class PropertyInformer {

	private PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public void addListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	public void firePropertyChange(String property) {
		// Null old and new values are never taken as equal, so the event is always sent.
		listeners.firePropertyChange(property, null, null);
	}
}
