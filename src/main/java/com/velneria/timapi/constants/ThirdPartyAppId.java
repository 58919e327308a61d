package com.velneria.timapi.constants;

/**
 * Extension of TIMApi / VDXaaS for Third Party Apps (POS-Slave task)
 *
 * VDXaaS TIMAPI allows to query for Third Party Apps like linkly e.g. using 'SESSION_INIT_REQ'
 * TIMAPI / VDXaaS allows to Start/Kill process of Third Party Apps e.g. using 'THIRD_PARTY_APP' message
 *
 * @see ThirdPartyApps
 */
public enum ThirdPartyAppId {
	/**
	 * Identifies the third party app to start or kill; it matches ThirdPartyApps.
	 */
	LINKLY_SLAVE_APP
}
