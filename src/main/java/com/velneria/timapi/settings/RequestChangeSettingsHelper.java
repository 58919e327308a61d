/*
 * Holds one static guard that BackendSixml can call before sending a change settings request.
 */
package com.velneria.timapi.settings;

import com.velneria.timapi.backends.BackendSixml;
import com.velneria.timapi.protocol.sixml.Request_ChangeSettings;

/**
 * Checks a change settings request before BackendSixml sends it.
 */
public class RequestChangeSettingsHelper {

	/**
	 * Private, so that only the static method is used; no instance is ever created.
	 */
	private RequestChangeSettingsHelper() {
	}

	/**
	 * A request without any setting to change has nothing for the terminal to do: it is not sent,
	 * and the change is reported as completed right away.
	 */
	public static boolean checkRequestCanBeExecuted(Request_ChangeSettings request, BackendSixml backend) {
		// The null test comes first, so getSetting is never called on a missing list.
		if (request.getSettingsList() == null || request.getSettingsList().getSetting().isEmpty()) {
			backend.notifyChangeSettingsCompleted(null);
			return false;
		}
		return true;
	}
}
