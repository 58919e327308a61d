/*
 * Holds the optional text attributes of a customer account and converts them to and from a
 * JsonNode tree. The JsonNode constructor fills only the fields whose keys are present. toJsonNode
 * writes back only the non-null fields, under the same keys, so reading a node and writing it
 * again yields the same set of keys. The copy constructor hands the source to the OgoneContainer
 * copy constructor before copying each field.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class CustomerAccount extends OgoneContainer
{
	/**
	 * Every field starts as null, which toJsonNode treats as absent and leaves out of the output.
	 */
	private String m_AccountId = null;
	private String m_CompanyName = null;
	private String m_CountryCode = null;
	private String m_CustomerAccountStatus = null;
	private String m_CustomerAddressStatus = null;
	private String m_FirstName = null;
	private String m_PayerId = null;
	private String m_Surname = null;
	
	public CustomerAccount()
	{
		
	}
	
	/**
	 * All eight fields are immutable Strings, so copying the references is enough for an
	 * independent copy. A later setter call on either object replaces only its own reference.
	 */
	public CustomerAccount(CustomerAccount other)
	{
		super(other);
		
		m_AccountId = other.m_AccountId;
		m_CompanyName = other.m_CompanyName;
		m_CountryCode = other.m_CountryCode;
		m_CustomerAccountStatus = other.m_CustomerAccountStatus;
		m_CustomerAddressStatus = other.m_CustomerAddressStatus;
		m_FirstName = other.m_FirstName;
		m_PayerId = other.m_PayerId;
		m_Surname = other.m_Surname;		
	}
	
	/**
	 * Each key is checked with jsonHasChild before it is read, so a missing key leaves that field
	 * null. A present value must be a String object, or the cast throws ClassCastException.
	 */
	public CustomerAccount(JsonNode node)
	{		
		if(jsonHasChild(node, "accountId"))
			m_AccountId = (String)jsonGetChild(node, "accountId").getValue();		
		if(jsonHasChild(node, "companyName"))
			m_CompanyName = (String)jsonGetChild(node, "companyName").getValue();		
		if(jsonHasChild(node, "countryCode"))
			m_CountryCode = (String)jsonGetChild(node, "countryCode").getValue();		
		if(jsonHasChild(node, "customerAccountStatus"))
			m_CustomerAccountStatus = (String)jsonGetChild(node, "customerAccountStatus").getValue();		
		if(jsonHasChild(node, "customerAddressStatus"))
			m_CustomerAddressStatus = (String)jsonGetChild(node, "customerAddressStatus").getValue();		
		if(jsonHasChild(node, "firstName"))
			m_FirstName = (String)jsonGetChild(node, "firstName").getValue();		
		if(jsonHasChild(node, "payerId"))
			m_PayerId = (String)jsonGetChild(node, "payerId").getValue();		
		if(jsonHasChild(node, "surname"))
			m_Surname = (String)jsonGetChild(node, "surname").getValue();				
	}
	
	public String getAccountId()
	{
		return m_AccountId;		
	}
	
	public void setAccountId(String accountId)
	{
		m_AccountId = accountId;		
	}
	
	public String getCompanyName()
	{
		return m_CompanyName;		
	}
	
	public void setCompanyName(String companyName)
	{
		m_CompanyName = companyName;		
	}
	
	public String getCountryCode()
	{
		return m_CountryCode;		
	}
	
	public void setCountryCode(String countryCode)
	{
		m_CountryCode = countryCode;		
	}
	
	public String getCustomerAccountStatus()
	{
		return m_CustomerAccountStatus;		
	}
	
	public void setCustomerAccountStatus(String customerAccountStatus)
	{
		m_CustomerAccountStatus = customerAccountStatus;		
	}
	
	public String getCustomerAddressStatus()
	{
		return m_CustomerAddressStatus;		
	}
	
	public void setCustomerAddressStatus(String customerAddressStatus)
	{
		m_CustomerAddressStatus = customerAddressStatus;		
	}
	
	public String getFirstName()
	{
		return m_FirstName;		
	}
	
	public void setFirstName(String firstName)
	{
		m_FirstName = firstName;		
	}
	
	public String getPayerId()
	{
		return m_PayerId;		
	}
	
	public void setPayerId(String payerId)
	{
		m_PayerId = payerId;		
	}
	
	public String getSurname()
	{
		return m_Surname;		
	}
	
	public void setSurname(String surname)
	{
		m_Surname = surname;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		// With all eight fields null, no child is added and the customerAccount node is returned
		// bare.
		JsonNode node = new JsonNode("customerAccount");
				
		// jsonAddChild is called in this fixed order whatever the input order was. For example, a
		// node read with only surname and accountId gets accountId added first, then surname.
		if(m_AccountId != null)
			jsonAddChild(node,"accountId", m_AccountId);	
		
		if(m_CompanyName != null)
			jsonAddChild(node,"companyName", m_CompanyName);	
		
		if(m_CountryCode != null)
			jsonAddChild(node,"countryCode", m_CountryCode);	
		
		if(m_CustomerAccountStatus != null)
			jsonAddChild(node,"customerAccountStatus", m_CustomerAccountStatus);	
		
		if(m_CustomerAddressStatus != null)
			jsonAddChild(node,"customerAddressStatus", m_CustomerAddressStatus);	
		
		if(m_FirstName != null)
			jsonAddChild(node,"firstName", m_FirstName);	
		
		if(m_PayerId != null)
			jsonAddChild(node,"payerId", m_PayerId);	
		
		if(m_Surname != null)
			jsonAddChild(node,"surname", m_Surname);	
						
		return node;
	}
}
