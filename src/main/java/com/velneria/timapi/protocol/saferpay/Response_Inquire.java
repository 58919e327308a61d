/*
 * Holds a parsed inquiry response made of a response header, a transaction, payment means and an
 * optional Dcc part, and converts between that object and a JsonNode tree. The JsonNode
 * constructor and toJsonNode mirror each other. The first three parts are always read and always
 * written. Dcc is read only when its key exists and written only when set, so a message without
 * Dcc still has none after a round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_Inquire extends SaferpayMessage
{
	private ResponseHeader m_ResponseHeader;
	private Transaction m_Transaction;
	private PaymentMeans m_PaymentMeans;
	private Dcc m_Dcc;

	public Response_Inquire()
	{
		m_ResponseHeader = null;
		m_Transaction = null;
		m_PaymentMeans = null;
		m_Dcc = null;
	}

	public Response_Inquire(final Response_Inquire i_value)
	{
		super(i_value);
		// Each non-null part is copied through its own copy constructor, so the new message shares
		// no nested objects with the source, and a null part stays null.
		m_ResponseHeader = (i_value.m_ResponseHeader != null) ? new ResponseHeader(i_value.m_ResponseHeader) : null;
		m_Transaction = (i_value.m_Transaction != null) ? new Transaction(i_value.m_Transaction) : null;
		m_PaymentMeans = (i_value.m_PaymentMeans != null) ? new PaymentMeans(i_value.m_PaymentMeans) : null;
		m_Dcc = (i_value.m_Dcc != null) ? new Dcc(i_value.m_Dcc) : null;
	}

	public Response_Inquire(final JsonNode i_node)
	{
		// ResponseHeader, Transaction and PaymentMeans are fetched without a jsonHasChild check,
		// unlike Dcc, which stays null when its key is absent.
		m_ResponseHeader = new ResponseHeader(jsonGetChild(i_node, "ResponseHeader"));
		m_Transaction = new Transaction(jsonGetChild(i_node, "Transaction"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(i_node, "PaymentMeans"));
		if (jsonHasChild(i_node, "Dcc"))
			m_Dcc = new Dcc(jsonGetChild(i_node, "Dcc"));
	}

	public ResponseHeader getResponseHeader()
	{
		return m_ResponseHeader;
	}

	public void setResponseHeader(final ResponseHeader i_value)
	{
		m_ResponseHeader = i_value;
	}

	public Transaction getTransaction()
	{
		return m_Transaction;
	}

	public void setTransaction(final Transaction i_value)
	{
		m_Transaction = i_value;
	}

	public PaymentMeans getPaymentMeans()
	{
		return m_PaymentMeans;
	}

	public void setPaymentMeans(final PaymentMeans i_value)
	{
		m_PaymentMeans = i_value;
	}

	public Dcc getDcc()
	{
		return m_Dcc;
	}

	public void setDcc(final Dcc i_value)
	{
		m_Dcc = i_value;
	}

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode children = new JsonNode("Response");
		// These three keys are added even when their field is null, unlike Dcc.
		jsonAddChild(children, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(children, "Transaction", m_Transaction);
		jsonAddChild(children, "PaymentMeans", m_PaymentMeans);
		if (m_Dcc != null)
			jsonAddChild(children, "Dcc", m_Dcc);
		return children;
	}
}
