/*
 * Carries the refund amounts paid and refunded, plus a nested PaymentProduct840specificOutput, for
 * JSON conversion. All three values are read without presence checks and written unconditionally.
 * The nested object is built by its own JsonNode constructor on read. The copy constructor
 * duplicates it, so two outer copies never share one nested instance.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class EWalletRefundMethodSpecificOutput extends OgoneContainer
{								
	private Long m_TotalAmountPaid = null;
	private Long m_TotalAmountRefunded = null;
	private PaymentProduct840specificOutput m_PaymentProduct840specificOutput = null;
		
	public EWalletRefundMethodSpecificOutput()
	{
				
	}
	
	public EWalletRefundMethodSpecificOutput(EWalletRefundMethodSpecificOutput other)
	{
		super(other);
				
		m_TotalAmountPaid = other.m_TotalAmountPaid;
		m_TotalAmountRefunded = other.m_TotalAmountRefunded;
		// A null nested object stays null instead of being passed to the copy constructor.
		m_PaymentProduct840specificOutput = other.m_PaymentProduct840specificOutput != null ? new PaymentProduct840specificOutput(other.m_PaymentProduct840specificOutput) : null;
	}
	
	public EWalletRefundMethodSpecificOutput(JsonNode node)
	{						
		// The casts need the parsed values to be Long objects; an Integer or other box type throws
		// ClassCastException.
		m_TotalAmountPaid = (Long)jsonGetChild(node, "totalAmountPaid").getValue();		
		m_TotalAmountRefunded = (Long)jsonGetChild(node, "totalAmountRefunded").getValue();		
		// The key is spelled with a capital S, unlike the field name. toJsonNode uses the same
		// spelling, so both directions match.
		m_PaymentProduct840specificOutput = new PaymentProduct840specificOutput(jsonGetChild(node, "paymentProduct840SpecificOutput"));		
	}
			
	public Long getTotalAmountPaid()
	{
		return m_TotalAmountPaid;		
	}
	
	public void setTotalAmountPaid(Long totalAmountPaid)
	{
		m_TotalAmountPaid = totalAmountPaid;		
	}
	
	public Long getTotalAmountRefunded()
	{
		return m_TotalAmountRefunded;		
	}
	
	public void setTotalAmountRefunded(Long totalAmountRefunded)
	{
		m_TotalAmountRefunded = totalAmountRefunded;		
	}
	
	public PaymentProduct840specificOutput getPaymentProduct840specificOutput()
	{
		return m_PaymentProduct840specificOutput;		
	}
	
	public void setPaymentProduct840specificOutput(PaymentProduct840specificOutput paymentProduct840specificOutput)
	{
		m_PaymentProduct840specificOutput = paymentProduct840specificOutput;		
	}
	
	@Override
	public JsonNode toJsonNode()
	{		
		JsonNode node = new JsonNode("eWalletRefundMethodSpecificOutput");
				
		jsonAddChild(node,"totalAmountPaid", m_TotalAmountPaid);	
		
		jsonAddChild(node,"totalAmountRefunded", m_TotalAmountRefunded);	
		
		// The nested object itself is passed, not the result of its toJsonNode.
		jsonAddChild(node,"paymentProduct840SpecificOutput", m_PaymentProduct840specificOutput);	
										
		return node;
	}
}
