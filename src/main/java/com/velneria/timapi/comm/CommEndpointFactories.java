package com.velneria.timapi.comm;

import java.util.HashMap;

/** 
 * Keeps track of various EndPoint factories to be used by the application. 
 * @see CommEndpointFactory
 */
public final class  CommEndpointFactories {

	/** The factories */
	private static HashMap<String, CommEndpointFactory> factories;

	/**
	 * Add an endpoint factory.
	 *  
	 * <p>Note: It is recommended to use the standard name of the target library or application (like 'SixTimapi'). 
	 *  
	 * @param name The name of the factory
	 * @param factory The factory
	 */
	public static void addFactory (String name, CommEndpointFactory factory) {
		
		// Null names and factories are rejected here, so getFactory never returns null for a
		// registered name.
		if (name == null) 
			throw new IllegalArgumentException ("name is null");
		if (factory == null) 
			throw new IllegalArgumentException ("factory is null");
				
		// The map is created lazily on first use, and access is unsynchronized, so registration is
		// not thread-safe.
		if (factories == null) factories = new HashMap<String, CommEndpointFactory> ();			
		
		// Re-adding an existing name replaces the previous factory without warning.
		factories.put (name, factory);
	}

	/**
	 * Get the factory by its name. 	
	 * 
	 * @param factoryName The name of the factory
	 * 
	 * @return The factory
	 */
	public static CommEndpointFactory getFactory (String factoryName) {
		
		if (factories == null) factories = new HashMap<String, CommEndpointFactory> ();
		
		// An unknown name, including null, throws IllegalArgumentException instead of returning
		// null.
		if (!factories.containsKey (factoryName))
			throw new IllegalArgumentException ("Factory not found");
		
		return factories.get (factoryName);		
	}
}
