/*
 * Holds the optional parts of a postal address (street, house number, zip, city, state, country
 * code and additional info) and converts them to and from JsonNode. The JsonNode constructor sets
 * a field only when its key exists. toJsonNode adds a child only for non-null fields, so null
 * stands for an absent key in both directions.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class CustomerAddress extends OgoneContainer
{
	/**
	 * Null is the absent marker for every field here; an empty string is not treated specially and
	 * would be written out.
	 */
	private String m_AdditionalInfo = null;
	private String m_City = null;
	private String m_CountryCode = null;
	private String m_HouseNumber = null;
	private String m_State = null;
	private String m_Street = null;
	private String m_Zip = null;
	
	public CustomerAddress()
	{
		
	}
	
	/**
	 * The fields are immutable Strings, so copying references gives an independent copy after the
	 * base class has copied its own state.
	 */
	public CustomerAddress(CustomerAddress other)
	{
		super(other);
		
		m_AdditionalInfo = other.m_AdditionalInfo;
		m_City = other.m_City;
		m_CountryCode = other.m_CountryCode;
		m_HouseNumber = other.m_HouseNumber;
		m_State = other.m_State;
		m_Street = other.m_Street;
		m_Zip = other.m_Zip;			
	}
	
	/**
	 * A missing key leaves the field null. A present non-String value makes the cast throw
	 * ClassCastException.
	 */
	public CustomerAddress(JsonNode node)
	{		
		if(jsonHasChild(node, "additionalInfo"))
			m_AdditionalInfo = (String)jsonGetChild(node, "additionalInfo").getValue();		
		if(jsonHasChild(node, "city"))
			m_City = (String)jsonGetChild(node, "city").getValue();		
		if(jsonHasChild(node, "countryCode"))
			m_CountryCode = (String)jsonGetChild(node, "countryCode").getValue();		
		if(jsonHasChild(node, "houseNumber"))
			m_HouseNumber = (String)jsonGetChild(node, "houseNumber").getValue();		
		if(jsonHasChild(node, "state"))
			m_State = (String)jsonGetChild(node, "state").getValue();		
		if(jsonHasChild(node, "street"))
			m_Street = (String)jsonGetChild(node, "street").getValue();		
		if(jsonHasChild(node, "zip"))
			m_Zip = (String)jsonGetChild(node, "zip").getValue();				
	}
	
	public String getAdditionalInfo()
	{
		return m_AdditionalInfo;		
	}
	
	public void setAdditionalInfo(String additionalInfo)
	{
		m_AdditionalInfo = additionalInfo;		
	}
	
	public String getCity()
	{
		return m_City;		
	}
	
	public void setCity(String city)
	{
		m_City = city;		
	}
	
	public String getCountryCode()
	{
		return m_CountryCode;		
	}
	
	public void setCountryCode(String countryCode)
	{
		m_CountryCode = countryCode;		
	}
	
	public String getHouseNumber()
	{
		return m_HouseNumber;		
	}
	
	public void setHouseNumber(String houseNumber)
	{
		m_HouseNumber = houseNumber;		
	}
	
	public String getState()
	{
		return m_State;		
	}
	
	public void setState(String state)
	{
		m_State = state;		
	}
	
	public String getStreet()
	{
		return m_Street;		
	}
	
	public void setStreet(String street)
	{
		m_Street = street;		
	}
	
	public String getZip()
	{
		return m_Zip;		
	}
	
	public void setZip(String zip)
	{
		m_Zip = zip;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		// An address with every field null yields a customerAddress node with no children added.
		JsonNode node = new JsonNode("customerAddress");
				
		if(m_AdditionalInfo != null)
			jsonAddChild(node,"additionalInfo", m_AdditionalInfo);	
		
		if(m_City != null)
			jsonAddChild(node,"city", m_City);	
		
		if(m_CountryCode != null)
			jsonAddChild(node,"countryCode", m_CountryCode);	
		
		if(m_HouseNumber != null)
			jsonAddChild(node,"houseNumber", m_HouseNumber);	
		
		if(m_State != null)
			jsonAddChild(node,"state", m_State);	
		
		if(m_Street != null)
			jsonAddChild(node,"street", m_Street);	
		
		if(m_Zip != null)
			jsonAddChild(node,"zip", m_Zip);	
						
		return node;
	}
}
