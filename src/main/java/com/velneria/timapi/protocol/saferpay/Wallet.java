/*
 * Describes a wallet entry made of a required type, an optional list of payment method names and
 * two optional flags, converted to and from a JsonNode named "Wallet". The JsonNode constructor
 * reads Type unconditionally and every other key only when it is present. toJsonNode always writes
 * Type and writes the rest only when they are non-null. PaymentMethods is stored as a nested node
 * whose children each carry one string, in list order.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

import java.util.ArrayList;
import java.util.List;

public class Wallet extends SaferpayContainer
{
	private String m_Type;
	/**
	 * Null means the key is absent. An empty list is different: it is written as an empty
	 * PaymentMethods node.
	 */
	private List<String> m_PaymentMethods;
	private Boolean m_RequestDeliveryAddress;
	private Boolean m_EnableAmountAdjustment;

	public Wallet()
	{
		m_Type = null;
		m_PaymentMethods = null;
		m_RequestDeliveryAddress = null;
		m_EnableAmountAdjustment = null;
	}

	public Wallet(final Wallet i_value)
	{
		super(i_value);
		m_Type = i_value.m_Type;
		// A new ArrayList is built so that adding or removing entries on the copy leaves the
		// source list untouched. The strings themselves are shared because they are immutable.
		if (i_value.m_PaymentMethods != null)
		{
			m_PaymentMethods = new ArrayList<>();
			for (final String paymentMethod : i_value.m_PaymentMethods)
				m_PaymentMethods.add(paymentMethod);
		}
		m_RequestDeliveryAddress = i_value.m_RequestDeliveryAddress;
		m_EnableAmountAdjustment = i_value.m_EnableAmountAdjustment;
	}

	public Wallet(final JsonNode i_node)
	{
		m_Type = (String) jsonGetChild(i_node, "Type").getValue();
		if (jsonHasChild(i_node, "PaymentMethods"))
		{
			m_PaymentMethods = new ArrayList<>();
			// Each child's value is cast to String. Entries keep the order of the children, and
			// duplicates are kept.
			for (final JsonNode child : jsonGetChild(i_node, "PaymentMethods").getChildren())
			{
				final String paymentMethod = (String) child.getValue();
				m_PaymentMethods.add(paymentMethod);
			}
		}
		if (jsonHasChild(i_node, "RequestDeliveryAddress"))
		{
			// The value is cast and then unboxed, so a null value throws NullPointerException, and
			// EnableAmountAdjustment below follows the same pattern.
			final boolean requestDeliveryAddress = (Boolean) jsonGetChild(i_node, "RequestDeliveryAddress").getValue();
			m_RequestDeliveryAddress = requestDeliveryAddress;
		}
		if (jsonHasChild(i_node, "EnableAmountAdjustment"))
		{
			final boolean enableAmountAdjustment = (Boolean) jsonGetChild(i_node, "EnableAmountAdjustment").getValue();
			m_EnableAmountAdjustment = enableAmountAdjustment;
		}
	}

	public String getType()
	{
		return m_Type;
	}

	public void setType(final String i_value)
	{
		m_Type = i_value;
	}

	public List<String> getPaymentMethods()
	{
		return m_PaymentMethods;
	}

	public void setPaymentMethods(final List<String> i_value)
	{
		// The given list itself is stored, not a copy, so later changes the caller makes to it
		// show up in this wallet and in toJsonNode.
		m_PaymentMethods = i_value;
	}

	public Boolean getRequestDeliveryAddress()
	{
		return m_RequestDeliveryAddress;
	}

	public void setRequestDeliveryAddress(final Boolean i_value)
	{
		m_RequestDeliveryAddress = i_value;
	}

	public Boolean getEnableAmountAdjustment()
	{
		return m_EnableAmountAdjustment;
	}

	public void setEnableAmountAdjustment(final Boolean i_value)
	{
		m_EnableAmountAdjustment = i_value;
	}

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode children = new JsonNode("Wallet");
		jsonAddChild(children, "Type", m_Type);
		if (m_PaymentMethods != null)
		{
			// The list node is flagged non-dictionary and filled with jsonAddListChild, then
			// appended directly to the root's children instead of going through jsonAddChild. For
			// example, ["a","b"] gives a PaymentMethods node with two entries in that order.
			JsonNode paymentMethods = new JsonNode("PaymentMethods");
			paymentMethods.setIsDictionary(false);
			for (final String paymentMethod : m_PaymentMethods)
				jsonAddListChild(paymentMethods, paymentMethod);
			children.getChildren().add(paymentMethods);
		}
		if (m_RequestDeliveryAddress != null)
			jsonAddChild(children, "RequestDeliveryAddress", m_RequestDeliveryAddress);
		if (m_EnableAmountAdjustment != null)
			jsonAddChild(children, "EnableAmountAdjustment", m_EnableAmountAdjustment);
		return children;
	}
}
