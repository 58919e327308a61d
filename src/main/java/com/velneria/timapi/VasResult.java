package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

/**
 * VAS result from applying the vas data (e.g. Loyalty, Coupons).
 */
public class VasResult {

	private final List<VasInformationList> vasInformationList;

	public VasResult(List<VasInformationList> vasInformationList) {
		super();
		
		// Null is kept as null so that "no vas information" stays distinct from an empty list. The
		// copy is shallow, and the elements are shared.
		if(vasInformationList != null)
		{
			this.vasInformationList = new ArrayList<>(vasInformationList);
		}
		else
		{
			this.vasInformationList = null;
		}
		
	}

	/**
	 * Gets list of vas data if present, or null if no vas information is available.
	 */
	public List<VasInformationList> getVasInformationList() {
		return vasInformationList;
	}

}
