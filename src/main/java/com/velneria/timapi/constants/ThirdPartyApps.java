package com.velneria.timapi.constants;

/**
 * Extension of TIMApi / VDXaaS for Third Party Slave Apps
 *
 * Used by SIXML response when querying for that Third Party Slave Apps via data content tag "ThirdPartyApp".
 * VDXaaS TIMAPI allows to query for Third Party Slave Apps (POS-Slave task) using 'SESSION_INIT_REQ'
 * API allows to Start/Kill process of Third Party Apps e.g. using 'THIRD_PARTY_APP' message
 *
 * @see ThirdPartyAppId
 */
public enum ThirdPartyApps {
	/**
	 * Linkly Slave App
	 */
	LINKLY_SLAVE_APP
}
