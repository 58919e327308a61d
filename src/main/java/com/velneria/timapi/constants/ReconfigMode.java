package com.velneria.timapi.constants;

/**
 * Enumeration of the possible RECONFIG modes.
 */
public enum ReconfigMode {

    /**
     * The two narrower modes that follow each select a single part of the reconfig.
     */
    FULL_RECONFIG,

	/**
	 * Terminal configuration reconfig.
	 */
	TRM_CONFIG,

	/**
	 * Acquirer initialisation reconfig.
	 */
	ACQ_INIT

}
