package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

/**
 * The features of a terminal. 
 */
public class Features {

	private final FeaturesHardware hardware;
	private final FeaturesPayment payment;
	private final FeaturesSixml sixml;
	
	/**
	 * Groups the hardware, payment and SIXml feature sets. createSavedState needs all three to be
	 * non-null.
	 */
	public Features(FeaturesHardware hardware, FeaturesPayment payment, FeaturesSixml sixml) {
		this.hardware = hardware;
		this.payment = payment;
		this.sixml = sixml;
	}
	
	public FeaturesHardware getHardware() {
		return hardware;
	}
	
	public FeaturesPayment getPayment() {
		return payment;
	}

	public FeaturesSixml getSixml() {
		return sixml;
	}
	
	public String toString() {
		return getClass().getCanonicalName() + "(hardware=" + hardware + " payment=" + payment + " sixml=" + sixml + ")";
	}

	/**
	 * Each part is restored from the child state under the name its own createSavedState gives it.
	 */
	public Features(TimSavedState d) {
		hardware = d.getSavedState("hardware", new TimSavedState.SavedStateLoader<FeaturesHardware>() { 
			public FeaturesHardware load(TimSavedState d) { return new FeaturesHardware(d); }
		});
		payment = d.getSavedState("payment", new TimSavedState.SavedStateLoader<FeaturesPayment>() { 
			public FeaturesPayment load(TimSavedState d) { return new FeaturesPayment(d); }
		});
		sixml = d.getSavedState("sixml", new TimSavedState.SavedStateLoader<FeaturesSixml>() { 
			public FeaturesSixml load(TimSavedState d) { return new FeaturesSixml(d); }
		});
	}

	public TimSavedState createSavedState() {
		TimSavedState d = new TimSavedState("features");
		// Child order follows the order of the constructor.
		d.addSavedState(hardware.createSavedState());
		d.addSavedState(payment.createSavedState());
		d.addSavedState(sixml.createSavedState());
		return d;
	}

}
