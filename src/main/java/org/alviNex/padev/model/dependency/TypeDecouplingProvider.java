/*
 * Gives access to a holder's type-decoupling DependencyInformation, which may be null.
 */
package org.alviNex.padev.model.dependency;

public interface TypeDecouplingProvider {

  public abstract DependencyInformation getTypeDecouplingInfo();

}
