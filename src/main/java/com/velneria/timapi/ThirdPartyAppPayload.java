package com.velneria.timapi;

import com.velneria.timapi.constants.ThirdPartyAppId;

/**
 * Payload related to a SIX third party application
 */
public class ThirdPartyAppPayload {
	private final ThirdPartyAppId thirdPartyAppId;
	private final byte[] data;

	/**
	 * ThirdPartyAppPayload constructor
	 *
	 * @param thirdPartyAppId identifier
	 * @param data binary data
	 */
	public ThirdPartyAppPayload(ThirdPartyAppId thirdPartyAppId,
								byte[] data) {
		// The array is kept by reference and getData() returns that same array. Changes made by
		// the caller after construction are therefore visible through this payload.
		this.thirdPartyAppId = thirdPartyAppId;
		this.data = data;
	}

	/**
	 * Getter for thirdPartyAppId
	 * @return thirdPartyAppId
	 */
	public ThirdPartyAppId getThirdPartyAppId() { return thirdPartyAppId; }

	/**
	 * Getter for data
	 *
	 * @return binary data
	 */
	public byte[] getData() { return data; }

	@Override
	public String toString() {
		return getClass().getCanonicalName() + 
				"(" +
				"thirdPartyAppId=" + thirdPartyAppId + 
				" data=" + data + 
				")";
	}
}
