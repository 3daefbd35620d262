/*
 * Holds display settings as public fields; getContained and getNotContained turn the chain and
 * indirect flags into dependency bitmasks.
 */
package org.alviNex.padev;

import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.ui.boxview.editparts.BoxPartFactory;
import org.alviNex.padev.ui.editparts.PartFactory;

public class Preferences {
	
	/**
	 * With these defaults, indirect and chain dependencies are hidden, so getContained leaves out
	 * those bits.
	 */
	public boolean showIndirectDependencies = false;
	public boolean showChainDependencies = false;
	public boolean autoUpdate = true;
	public boolean showCyclesOnly = false;
	public boolean useDefaultFromScope = true;
	public boolean useDefaultToScope = true;
	public boolean showUsesDependencies = true;
	public boolean showSuperDependencies = true;
	public boolean showLollipops = false;
	public PartFactory partFactory = new BoxPartFactory();
	public int gapMultiplicator = 3;
	
	// dependency flag bits
	public int getContained() {
		// The uses, implements and extends bits are always set. With both flags false this gives
		// USES|IMPLEMENTS|EXTENDS, while getNotContained gives CHAIN|INDIRECT; with both true,
		// getNotContained is 0.
		int contained = Dependency.TYPE_USES | Dependency.TYPE_IMPLEMENTS | Dependency.TYPE_EXTENDS;
		if (showChainDependencies) {
			contained |= Dependency.TYPE_CHAIN;
		}
		if (showIndirectDependencies) {
			contained |= Dependency.TYPE_INDIRECT;
		}
		return contained;
	}
	
	/**
	 * Sets TYPE_CHAIN or TYPE_INDIRECT exactly when getContained leaves that bit out.
	 */
	public int getNotContained() {
		int notContained = 0;
		if (!showChainDependencies) {
			notContained |= Dependency.TYPE_CHAIN;
		}
		if (!showIndirectDependencies) {
			notContained |= Dependency.TYPE_INDIRECT;
		}
		return notContained;		
	}

}
