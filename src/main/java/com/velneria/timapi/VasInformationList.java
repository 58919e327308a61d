package com.velneria.timapi;

import com.velneria.timapi.constants.VasInfoListType;
import com.velneria.timapi.constants.VasInfoType;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains list of information as key-value for one type.
 */
public class VasInformationList {

	private final VasInfoListType vasInfoListType;

	private final Map<VasInfoType, String> vasInformation;

	public VasInformationList(VasInfoListType vasInfoListType,
			Map<VasInfoType,String> vasInformation) {
		super();
		this.vasInfoListType = vasInfoListType;
		// The copy means later changes to the caller's map do not show here. The HashMap copy
		// constructor throws NullPointerException on a null map.
		this.vasInformation = new HashMap<>(vasInformation);
	}

	
	/**
	 * Gets type of list of information.
	 */
	public VasInfoListType getVasInfoListType() {
		return vasInfoListType;
	}

	/**
	 * Gets the key/value pairs.
	 */
	public Map<VasInfoType,String> getVasInformation() {
		// Returns the internal map, which callers can modify.
		return vasInformation;
	}
	
}
