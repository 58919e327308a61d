/*
 * Holds the merchant and payment identifiers of a payment lookup request and converts them to and
 * from JsonNode. Both keys are read without a presence check. toJsonNode adds both without null
 * checks, so a default-constructed request still passes two null values to jsonAddChild.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class GetPaymentRequest extends OgoneContainer
{
	private String m_MerchantId = null; 
	private String m_PaymentId = null;
	
	public GetPaymentRequest()
	{
		
	} 
	
	public GetPaymentRequest(GetPaymentRequest other)
	{
		super(other);
		
		m_MerchantId = other.m_MerchantId;
		m_PaymentId = other.m_PaymentId;		
	}
	 
	public GetPaymentRequest(JsonNode node) 
	{						
		m_MerchantId = (String)jsonGetChild(node, "merchantId").getValue();		
		m_PaymentId = (String)jsonGetChild(node, "paymentId").getValue();		
	}
			
	public String getMerchantId() 
	{
		return m_MerchantId;		
	}
	
	public void setMerchantId(String merchantId)
	{
		m_MerchantId = merchantId;		
	}
	 
	public String getPaymentId()
	{
		return m_PaymentId;		
	}
	
	public void setPaymentId(String paymentId)
	{
		m_PaymentId = paymentId;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		// The merchantId child is added before paymentId.
		JsonNode node = new JsonNode("getPaymentRequest");
				
		jsonAddChild(node,"merchantId", m_MerchantId);	
		
		jsonAddChild(node,"paymentId", m_PaymentId);	
				 										
		return node;
	}
}
