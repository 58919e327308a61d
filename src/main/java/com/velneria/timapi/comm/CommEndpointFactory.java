package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;

/**
 * Interface to create an EndPoint for TIM communication.
 * 
 * <p>Note: You have to add your factory to the {@link CommEndpointFactories factory list} 
 * together with a unique name, which represents the library or application used. 
 *
 * @see CommEndpointFactories
 * @see CommEndpoint
 */
public interface CommEndpointFactory {

	/**
	 * Create an EndPoint instance. 
	 * 
	 * @param instance The terminal
	 * @param settings The settings
	 * @param listener The listener
	 * 
	 * @return The endpoint
	 */
	public CommEndpoint createEndpoint (Terminal instance, TerminalSettingsImmutable settings, CommListener listener);
}
