/*
 * Holds a terminal's hardware capabilities: eight yes/no flags and an array of supported language
 * strings. None of these fields can be reassigned after construction. The class converts to and
 * from a TimSavedState named "hardware", writing each flag under its field name. The languages go
 * in a nested "supportedLanguages" state with one "supportedLanguage" string per entry. Reading
 * them back rebuilds the array in the stored order.
 */
package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

import java.util.List;

/**
 * The hardware configuration data of a terminal. 
 * 
 * @see Features#getHardware()
 */
public class FeaturesHardware {

	private final boolean cardholderDisplay;
	private final boolean merchantDisplay;
	private final boolean printer;
	private final boolean displayBrightness;
	private final boolean displayContrast;
	private final boolean alertTones;
	private final boolean keypadTones;
	private final boolean powerManagement;
	/**
	 * No check is made, so this may be null. A null array is simply left out when the state is
	 * saved.
	 */
	private final String[] supportedLanguages;
		
	public FeaturesHardware(boolean cardholderDisplay, boolean merchantDisplay, boolean printer, boolean displayBrightness,
			boolean displayContrast, boolean alertTones, boolean keypadTones, boolean powerManagement,
			String[] supportedLanguages) {
		this.cardholderDisplay = cardholderDisplay;
		this.merchantDisplay = merchantDisplay;
		this.printer = printer;
		this.displayBrightness = displayBrightness;
		this.displayContrast = displayContrast;
		this.alertTones = alertTones;
		this.keypadTones = keypadTones;
		this.powerManagement = powerManagement;
		this.supportedLanguages = supportedLanguages;
	}

	public boolean hasCardholderDisplay() {
		return cardholderDisplay;
	}

	public boolean hasMerchantDisplay() {
		return merchantDisplay;
	}

	public boolean hasPrinter() {
		return printer;
	}

	public boolean canSetDisplayBrightness() {
		return displayBrightness;
	}

	public boolean canSetDisplayContrast() {
		return displayContrast;
	}

	public boolean canSetAlertTones() {
		return alertTones;
	}

	public boolean canSetKeypadTones() {
		return keypadTones;
	}

	public boolean canPowerManagement() {
		return powerManagement;
	}

	/**
	 * Returns the stored array itself rather than a copy. Changes a caller makes to its elements
	 * therefore show up in this object and in any state saved later.
	 */
	public String[] getSupportedLanguages() {
		return supportedLanguages;
	}
	
	/**
	 * The array is joined into the text with Java's default array toString. That prints the
	 * array's type and hash code rather than its elements.
	 */
	public String toString() {
		return getClass().getCanonicalName() + "(cardholderDisplay=" + cardholderDisplay + " merchantDisplay=" + merchantDisplay + " printer=" + printer
				+ " displayBrightness=" + displayBrightness + " displayContrast=" + displayContrast + " alertTones=" + alertTones
				+ " keypadTones=" + keypadTones + " powerManagement=" + powerManagement + " supportedLanguages=" + supportedLanguages + ")";
	}

	/**
	 * Every key read here must match a key written in createSavedState. A flag added to one method
	 * needs the same key in the other.
	 */
	public FeaturesHardware(TimSavedState savedState) {
		cardholderDisplay = savedState.getBoolean("cardholderDisplay");
		merchantDisplay = savedState.getBoolean("merchantDisplay");
		printer = savedState.getBoolean("printer");
		displayBrightness = savedState.getBoolean("displayBrightness");
		displayContrast = savedState.getBoolean("displayContrast");
		alertTones = savedState.getBoolean("alertTones");
		keypadTones = savedState.getBoolean("keypadTones");
		powerManagement = savedState.getBoolean("powerManagement");
		// The loader gathers every "supportedLanguage" string of the nested state in order. For
		// example, two stored entries "de" and "fr" produce an array of length 2 holding "de" at
		// index 0 and "fr" at index 1.
		supportedLanguages = savedState.getSavedState("supportedLanguages", new TimSavedState.SavedStateLoader<String[]>() {
			public String[] load(TimSavedState savedState) {
				List<String> languages = savedState.allString("supportedLanguage");
				String[] result = new String[languages.size()];
				for (int i = 0; i< languages.size(); i++) {
					result[i] = languages.get(i);
				}
				return result;
			}
		});
	}

	public TimSavedState createSavedState() {
		TimSavedState savedState = new TimSavedState("hardware");
		savedState.addBoolean("cardholderDisplay", cardholderDisplay);
		savedState.addBoolean("merchantDisplay", merchantDisplay);
		savedState.addBoolean("printer", printer);
		savedState.addBoolean("displayBrightness", displayBrightness);
		savedState.addBoolean("displayContrast", displayContrast);
		savedState.addBoolean("alertTones", alertTones);
		savedState.addBoolean("keypadTones", keypadTones);
		savedState.addBoolean("powerManagement", powerManagement);
		// An empty array still writes an empty "supportedLanguages" child. A null array writes
		// none. The written state therefore keeps empty and null apart.
		if (supportedLanguages != null) {
			TimSavedState sub = new TimSavedState("supportedLanguages");
			for (String s : supportedLanguages) {
				sub.addString("supportedLanguage", s);
			}
			savedState.addSavedState(sub);
		}
		return savedState;
	}
	
}
