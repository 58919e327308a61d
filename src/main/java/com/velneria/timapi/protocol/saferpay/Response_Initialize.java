/*
 * Holds an Initialize response made of a header, a token, an expiration time, an optional
 * liability-shift flag, a redirect-required flag and an optional redirect. It converts the
 * response to and from a JsonNode named "Response". The expiration travels as text in the pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSSXXX: the JsonNode constructor parses it into a TimeDate, and toJsonNode
 * formats it with the same pattern. LiabilityShift and Redirect are read only when present and
 * written only when non-null. Every other field is read and written unconditionally.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.TimeDate;

public class Response_Initialize extends SaferpayMessage {
	/*
	 * ################################################################
	 * ############################# Fields ###########################
	 * ################################################################
	 */
	private ResponseHeader m_ResponseHeader;
	private String m_Token;
	private TimeDate m_Expiration;
	/**
	 * This is a Boolean object rather than a boolean primitive, so null can mean that the child
	 * was absent, which is kept separate from an explicit false.
	 */
	private Boolean m_LiabilityShift;
	private Boolean m_RedirectRequired;
	private Redirect m_Redirect;

	/*
	 * ################################################################
	 * ####################### Constructors ###########################
	 * ################################################################
	 */
	public Response_Initialize() {
		m_ResponseHeader = null;
		m_Token = null;
		m_Expiration = null;
		m_LiabilityShift = null;
		m_RedirectRequired = null;
		m_Redirect = null;
	}

	/**
	 * The header and redirect are rebuilt as new objects. The token and the two Boolean flags are
	 * immutable and can be shared. The expiration TimeDate is assigned by reference, so the copy
	 * and the source hold the same date object.
	 */
	public Response_Initialize(Response_Initialize Response_Initialize) {
		super(Response_Initialize);

		m_ResponseHeader = Response_Initialize.m_ResponseHeader != null ? new ResponseHeader(
				Response_Initialize.m_ResponseHeader) : null;
		m_Token = Response_Initialize.m_Token;
		m_Expiration = Response_Initialize.m_Expiration;
		m_LiabilityShift = Response_Initialize.m_LiabilityShift;
		m_RedirectRequired = Response_Initialize.m_RedirectRequired;
		m_Redirect = Response_Initialize.m_Redirect != null ? new Redirect(
				Response_Initialize.m_Redirect) : null;
	}

	public Response_Initialize(final JsonNode jsonResponse) {
		// Fields start null so that a missing LiabilityShift or Redirect child leaves its field
		// null, which toJsonNode then skips.
		m_ResponseHeader = null;
		m_Token = null;
		m_Expiration = null;
		m_LiabilityShift = null;
		m_RedirectRequired = null;
		m_Redirect = null;

		m_ResponseHeader = new ResponseHeader(jsonGetChild(jsonResponse,
				"ResponseHeader"));
		m_Token = (String) jsonGetChild(jsonResponse, "Token").getValue();
		// Expiration is required and is parsed with the pattern that toJsonNode later uses for
		// formatting; the two patterns must stay identical for the round trip to hold.
		m_Expiration = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
				(String) jsonGetChild(jsonResponse, "Expiration" ).getValue());
		// Only when the child exists is its value cast to Boolean. When the child is absent, the
		// field stays null instead of becoming false.
		if (jsonHasChild(jsonResponse, "LiabilityShift")) {
			Boolean tmpLiabilityShift = (Boolean) jsonGetChild(jsonResponse,
					"LiabilityShift").getValue();
			m_LiabilityShift = Boolean.valueOf(tmpLiabilityShift);
		}
		// RedirectRequired has no presence guard, so the node must carry it and the value must be
		// a Boolean at runtime.
		Boolean tmpRedirectRequired = (Boolean) jsonGetChild(jsonResponse,
				"RedirectRequired").getValue();
		m_RedirectRequired = Boolean.valueOf(tmpRedirectRequired);
		// Redirect is optional: when the child is missing the field stays null, and toJsonNode
		// omits it.
		if (jsonHasChild(jsonResponse, "Redirect"))
			m_Redirect = new Redirect(jsonGetChild(jsonResponse, "Redirect"));
	}

	/*
	 * ################################################################
	 * ####################### Getters/Setters ########################
	 * ################################################################
	 */
	public ResponseHeader getResponseHeader() {
		return m_ResponseHeader;
	}

	public void setResponseHeader(final ResponseHeader Value) {
		m_ResponseHeader = Value;
	}

	public String getToken() {
		return m_Token;
	}

	public void setToken(final String Value) {
		m_Token = Value;
	}

	public TimeDate getExpiration() {
		return m_Expiration;
	}

	public void setExpiration(final TimeDate Value) {
		m_Expiration = Value;
	}

	public Boolean getLiabilityShift() {
		return m_LiabilityShift;
	}

	public void setLiabilityShift(final Boolean Value) {
		m_LiabilityShift = Value;
	}

	public Boolean getRedirectRequired() {
		return m_RedirectRequired;
	}

	public void setRedirectRequired(final Boolean Value) {
		m_RedirectRequired = Value;
	}

	public Redirect getRedirect() {
		return m_Redirect;
	}

	public void setRedirect(final Redirect Value) {
		m_Redirect = Value;
	}

	/*
	 * ################################################################
	 * ####################### JSON Mark-Up ###########################
	 * ################################################################
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode jsonResponse = new JsonNode("Response");
		jsonAddChild(jsonResponse, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(jsonResponse, "Token", m_Token);
		// The expiration is turned back into text with the same pattern that was used for parsing,
		// so a response that is read and then written out keeps its original layout.
		jsonAddChild(jsonResponse, "Expiration", m_Expiration.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		if (m_LiabilityShift != null)
			jsonAddChild(jsonResponse, "LiabilityShift", m_LiabilityShift);
		// Unlike LiabilityShift, this flag is written on every call, matching the unguarded read
		// in the JsonNode constructor.
		jsonAddChild(jsonResponse, "RedirectRequired", m_RedirectRequired);
		if (m_Redirect != null)
			jsonAddChild(jsonResponse, "Redirect", m_Redirect);

		return jsonResponse;
	}
}
