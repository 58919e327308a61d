/*
 * Groups a terminal's hardware, payment and sixml feature sets into one holder whose parts never
 * change after construction. It also converts that holder to and from a TimSavedState tree named
 * "features", with one child state for each part. The constructor that takes a saved state reads
 * the three children by name. createSavedState writes them back by asking each part for its own
 * child state.
 */
package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

/**
 * The features of a terminal. 
 */
public class Features {

	private final FeaturesHardware hardware;
	private final FeaturesPayment payment;
	private final FeaturesSixml sixml;
	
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
	 * Each child is read by key with a loader that rebuilds that part. The names "hardware" and
	 * "payment" match the names that FeaturesHardware and FeaturesPayment give their own saved
	 * states.
	 */
	public Features(TimSavedState savedState) {
		hardware = savedState.getSavedState("hardware", new TimSavedState.SavedStateLoader<FeaturesHardware>() { 
			public FeaturesHardware load(TimSavedState savedState) { return new FeaturesHardware(savedState); }
		});
		payment = savedState.getSavedState("payment", new TimSavedState.SavedStateLoader<FeaturesPayment>() { 
			public FeaturesPayment load(TimSavedState savedState) { return new FeaturesPayment(savedState); }
		});
		sixml = savedState.getSavedState("sixml", new TimSavedState.SavedStateLoader<FeaturesSixml>() { 
			public FeaturesSixml load(TimSavedState savedState) { return new FeaturesSixml(savedState); }
		});
	}

	/**
	 * All three parts must be non-null, because each is asked for its own saved state. A null part
	 * throws NullPointerException here.
	 */
	public TimSavedState createSavedState() {
		TimSavedState savedState = new TimSavedState("features");
		savedState.addSavedState(hardware.createSavedState());
		savedState.addSavedState(payment.createSavedState());
		savedState.addSavedState(sixml.createSavedState());
		return savedState;
	}

}
