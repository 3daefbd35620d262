package org.alviNex.padev;

import org.alviNex.padev.ui.boxview.editparts.BoxPartFactory;
import org.alviNex.padev.ui.editparts.PartFactory;

public class Preferences {
	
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
		// These base bits are always set. The chain and indirect options each add one more bit.
		int contained = 385;
		if (showChainDependencies) {
			contained |= 2;
		}
		if (showIndirectDependencies) {
			contained |= 0x10;
		}
		return contained;
	}
	
	/**
	 * Sets bit 2 or 0x10 exactly when getContained leaves that bit out.
	 */
	public int getNotContained() {
		int notContained = 0;
		if (!showChainDependencies) {
			notContained |= 2;
		}
		if (!showIndirectDependencies) {
			notContained |= 0x10;
		}
		return notContained;		
	}

}
