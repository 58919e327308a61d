/*
 * Pairs a backend with an optional reference type and tells whether a given reference belongs to
 * that backend.
 */
package com.velneria.timapi.backends;

/**
 * A route of RoutingLogic that picks a backend by the type of a terminal transaction reference
 * (TrmTransRef); a null type matches every reference.
 */
public class RouteByReferenceNumber {

	private TrmTransRef.ReferenceType refType = null;
	private Backend backend = null;

	public RouteByReferenceNumber(TrmTransRef.ReferenceType refType, Backend backend) {
		// A route without a backend is refused; a null type is allowed and matches everything.
		if (backend == null)
			throw new IllegalArgumentException();
		this.refType = refType;
		this.backend = backend;
	}

	public Backend getBackend() {
		return backend;
	}

	public boolean matches(TrmTransRef reference) {
		return (this.refType == null) || (reference.getType() == this.refType);
	}
}
