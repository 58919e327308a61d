/*
 * Groups four optional nested containers, billing address, customer account, customer address and
 * protection eligibility, and converts them to and from a JsonNode named
 * paymentProduct840SpecificOutput. Each part parses its own child node on input and is handed to
 * jsonAddChild on output. A null part is neither read nor written. The copy constructor builds new
 * part instances, so a copy and its source share none of these containers.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class PaymentProduct840specificOutput extends OgoneContainer
{
	public PaymentProduct840specificOutput()
	{
		this.m_BillingAddress = null;
		this.m_CustomerAccount = null;
		this.m_CustomerAddress = null;
		this.m_ProtectionEligibility = null;
	}

	public PaymentProduct840specificOutput( final PaymentProduct840specificOutput src )
	{
		super(src);
		// Each non-null part is rebuilt by its own copy constructor, so editing one object's
		// address does not change the other's. A null part stays null.
		this.m_BillingAddress = src.m_BillingAddress != null ? new BillingAddress(src.m_BillingAddress) : null;
		this.m_CustomerAccount = src.m_CustomerAccount != null ? new CustomerAccount(src.m_CustomerAccount) : null;
		this.m_CustomerAddress = src.m_CustomerAddress != null ? new CustomerAddress(src.m_CustomerAddress) : null;
		this.m_ProtectionEligibility = src.m_ProtectionEligibility != null ? new ProtectionEligibility(src.m_ProtectionEligibility) : null;
	}

	/**
	 * The node may hold any subset of the four keys, and each missing key leaves its part null.
	 */
	public PaymentProduct840specificOutput( final JsonNode json )
	{
		this.m_BillingAddress = null;
		this.m_CustomerAccount = null;
		this.m_CustomerAddress = null;
		this.m_ProtectionEligibility = null;

		if ( jsonHasChild(json, "billingAddress") ) {
			// The child node is handed to BillingAddress unchanged, so its inner keys are parsed
			// there and not here.
			this.m_BillingAddress = new BillingAddress( jsonGetChild(json, "billingAddress") );
		}
		if ( jsonHasChild(json, "customerAccount") ) {
			this.m_CustomerAccount = new CustomerAccount( jsonGetChild(json, "customerAccount") );
		}
		if ( jsonHasChild(json, "customerAddress") ) {
			this.m_CustomerAddress = new CustomerAddress( jsonGetChild(json, "customerAddress") );
		}
		if ( jsonHasChild(json, "protectionEligibility") ) {
			this.m_ProtectionEligibility = new ProtectionEligibility( jsonGetChild(json, "protectionEligibility") );
		}
	}

	/* getters and setters */

	public BillingAddress getBillingAddress()
	{
		return this.m_BillingAddress;
	}

	/**
	 * Setters keep the passed reference, unlike the copy constructor, so the caller and this
	 * object share the part afterwards.
	 */
	public void setBillingAddress( final BillingAddress par )
	{
		this.m_BillingAddress = par;
	}

	public CustomerAccount getCustomerAccount()
	{
		return this.m_CustomerAccount;
	}

	public void setCustomerAccount( final CustomerAccount par )
	{
		this.m_CustomerAccount = par;
	}

	public CustomerAddress getCustomerAddress()
	{
		return this.m_CustomerAddress;
	}

	public void setCustomerAddress( final CustomerAddress par )
	{
		this.m_CustomerAddress = par;
	}

	public ProtectionEligibility getProtectionEligibility()
	{
		return this.m_ProtectionEligibility;
	}

	public void setProtectionEligibility( final ProtectionEligibility par )
	{
		this.m_ProtectionEligibility = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode json = new JsonNode( "paymentProduct840SpecificOutput" );

		/* add properties */

		if ( this.m_BillingAddress != null ) {
			// Only present parts are added, so an instance from the default constructor serializes
			// to a node with no children.
			jsonAddChild( json, "billingAddress", this.m_BillingAddress );
		} /* endif */
		if ( this.m_CustomerAccount != null ) {
			jsonAddChild( json, "customerAccount", this.m_CustomerAccount );
		} /* endif */
		if ( this.m_CustomerAddress != null ) {
			jsonAddChild( json, "customerAddress", this.m_CustomerAddress );
		} /* endif */
		if ( this.m_ProtectionEligibility != null ) {
			jsonAddChild( json, "protectionEligibility", this.m_ProtectionEligibility );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	private BillingAddress m_BillingAddress;
	private CustomerAccount m_CustomerAccount;
	private CustomerAddress m_CustomerAddress;
	private ProtectionEligibility m_ProtectionEligibility;
}
