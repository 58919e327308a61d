/*
 * Holds one payment output record as a tree of nested containers and converts it both ways between
 * that tree and a JsonNode. The JSON constructor reads each known key into its field, and nested
 * containers parse their own child nodes. toJsonNode writes the same keys back, skipping null
 * fields except the amount. The copy constructor gives nested containers new instances through
 * their copy constructors and shares the String and Long values, which cannot change in place.
 * Setters store the reference they are given, so a container passed in stays shared with the
 * caller.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class PaymentOutput extends OgoneContainer
{
	/**
	 * Leaves every property null, so toJsonNode on a fresh instance adds no keys except
	 * amountOfMoney, which it passes to jsonAddChild as null.
	 */
	public PaymentOutput()
	{
		this.m_AmountOfMoney = null;
		this.m_MerchantParameters = null;
		this.m_References = null;
		this.m_AmountPaid = null;
		this.m_Customer = null;
		this.m_CardPaymentMethodSpecificOutput = null;
		this.m_MobilePaymentMethodSpecificOutput = null;
		this.m_PaymentMethod = null;
		this.m_RedirectPaymentMethodSpecificOutput = null;
		this.m_SepaDirectDebitPaymentMethodSpecificOutput = null;
		this.m_Status = null;
		this.m_StatusOutput = null;
		this.m_Id = null;
	}

	public PaymentOutput( final PaymentOutput src )
	{
		// Lets the base container copy whatever state it holds before the fields of this class are
		// filled in.
		super(src);
		// A new AmountOfMoney is built from the source's, so later edits to one object's amount do
		// not show in the other. A null source field stays null.
		this.m_AmountOfMoney = src.m_AmountOfMoney != null ? new AmountOfMoney(src.m_AmountOfMoney) : null;
		// Strings are immutable, so sharing the reference gives the same result as a copy.
		this.m_MerchantParameters = src.m_MerchantParameters;
		this.m_References = src.m_References != null ? new References(src.m_References) : null;
		// Long is immutable as well, so the boxed amount can be shared.
		this.m_AmountPaid = src.m_AmountPaid;
		this.m_Customer = src.m_Customer != null ? new Customer(src.m_Customer) : null;
		this.m_CardPaymentMethodSpecificOutput = src.m_CardPaymentMethodSpecificOutput != null ? new CardPaymentMethodSpecificOutput(src.m_CardPaymentMethodSpecificOutput) : null;
		this.m_MobilePaymentMethodSpecificOutput = src.m_MobilePaymentMethodSpecificOutput != null ? new MobilePaymentMethodSpecificOutput(src.m_MobilePaymentMethodSpecificOutput) : null;
		this.m_PaymentMethod = src.m_PaymentMethod;
		this.m_RedirectPaymentMethodSpecificOutput = src.m_RedirectPaymentMethodSpecificOutput != null ? new RedirectPaymentMethodSpecificOutput(src.m_RedirectPaymentMethodSpecificOutput) : null;
		this.m_SepaDirectDebitPaymentMethodSpecificOutput = src.m_SepaDirectDebitPaymentMethodSpecificOutput != null ? new SepaDirectDebitPaymentMethodSpecificOutput(src.m_SepaDirectDebitPaymentMethodSpecificOutput) : null;
		this.m_Status = src.m_Status;
		// The nested containers are each rebuilt here, so a copy shares none of them with its
		// source.
		this.m_StatusOutput = src.m_StatusOutput != null ? new StatusOutput(src.m_StatusOutput) : null;
		this.m_Id = src.m_Id;
	}

	/**
	 * Reads the keys that toJsonNode writes, spelled the same way. A parsed instance therefore
	 * serializes back to the same set of keys. No explicit super call is made, so the base part
	 * comes from its no-argument constructor.
	 */
	public PaymentOutput( final JsonNode json )
	{
		// Each field is nulled so that any key absent from json reads as null through its getter.
		this.m_AmountOfMoney = null;
		this.m_MerchantParameters = null;
		this.m_References = null;
		this.m_AmountPaid = null;
		this.m_Customer = null;
		this.m_CardPaymentMethodSpecificOutput = null;
		this.m_MobilePaymentMethodSpecificOutput = null;
		this.m_PaymentMethod = null;
		this.m_RedirectPaymentMethodSpecificOutput = null;
		this.m_SepaDirectDebitPaymentMethodSpecificOutput = null;
		this.m_Status = null;
		this.m_StatusOutput = null;
		this.m_Id = null;

		// amountOfMoney is read without a jsonHasChild check, so this constructor relies on the
		// key being present. Whatever jsonGetChild returns for a missing key is passed straight to
		// AmountOfMoney.
		this.m_AmountOfMoney = new AmountOfMoney( jsonGetChild(json, "amountOfMoney") );
		if ( jsonHasChild(json, "merchantParameters") ) {
			// The node value is cast to String; a node holding another type makes this throw
			// ClassCastException.
			this.m_MerchantParameters = (String)jsonGetChild(json, "merchantParameters").getValue();
		}
		if ( jsonHasChild(json, "references") ) {
			// Nested objects receive their child node and parse it themselves, so their own keys
			// are handled in their constructors.
			this.m_References = new References( jsonGetChild(json, "references") );
		}
		if ( jsonHasChild(json, "amountPaid") ) {
			// amountPaid must be held as a Long inside the node. Any other box, for example an
			// Integer, fails this cast with ClassCastException.
			this.m_AmountPaid = (Long)jsonGetChild(json, "amountPaid").getValue();
		}
		if ( jsonHasChild(json, "customer") ) {
			this.m_Customer = new Customer( jsonGetChild(json, "customer") );
		}
		if ( jsonHasChild(json, "cardPaymentMethodSpecificOutput") ) {
			this.m_CardPaymentMethodSpecificOutput = new CardPaymentMethodSpecificOutput( jsonGetChild(json, "cardPaymentMethodSpecificOutput") );
		}
		if ( jsonHasChild(json, "mobilePaymentMethodSpecificOutput") ) {
			this.m_MobilePaymentMethodSpecificOutput = new MobilePaymentMethodSpecificOutput( jsonGetChild(json, "mobilePaymentMethodSpecificOutput") );
		}
		if ( jsonHasChild(json, "paymentMethod") ) {
			this.m_PaymentMethod = (String)jsonGetChild(json, "paymentMethod").getValue();
		}
		if ( jsonHasChild(json, "redirectPaymentMethodSpecificOutput") ) {
			this.m_RedirectPaymentMethodSpecificOutput = new RedirectPaymentMethodSpecificOutput( jsonGetChild(json, "redirectPaymentMethodSpecificOutput") );
		}
		if ( jsonHasChild(json, "sepaDirectDebitPaymentMethodSpecificOutput") ) {
			this.m_SepaDirectDebitPaymentMethodSpecificOutput = new SepaDirectDebitPaymentMethodSpecificOutput( jsonGetChild(json, "sepaDirectDebitPaymentMethodSpecificOutput") );
		}
		if ( jsonHasChild(json, "status") ) {
			// The status is kept as the raw string, with no check against a set of allowed values.
			this.m_Status = (String)jsonGetChild(json, "status").getValue();
		}
		if ( jsonHasChild(json, "statusOutput") ) {
			this.m_StatusOutput = new StatusOutput( jsonGetChild(json, "statusOutput") );
		}
		if ( jsonHasChild(json, "id") ) {
			this.m_Id = (String)jsonGetChild(json, "id").getValue();
		}
	}

	/* getters and setters */

	public AmountOfMoney getAmountOfMoney()
	{
		return this.m_AmountOfMoney;
	}

	/**
	 * Setters store the reference as given without copying, so later changes the caller makes to
	 * par show through this object.
	 */
	public void setAmountOfMoney( final AmountOfMoney par )
	{
		this.m_AmountOfMoney = par;
	}

	public String getMerchantParameters()
	{
		return this.m_MerchantParameters;
	}

	public void setMerchantParameters( final String par )
	{
		this.m_MerchantParameters = par;
	}

	public References getReferences()
	{
		return this.m_References;
	}

	public void setReferences( final References par )
	{
		this.m_References = par;
	}

	public Long getAmountPaid()
	{
		return this.m_AmountPaid;
	}

	public void setAmountPaid( final Long par )
	{
		this.m_AmountPaid = par;
	}

	public Customer getCustomer()
	{
		return this.m_Customer;
	}

	public void setCustomer( final Customer par )
	{
		this.m_Customer = par;
	}

	public CardPaymentMethodSpecificOutput getCardPaymentMethodSpecificOutput()
	{
		return this.m_CardPaymentMethodSpecificOutput;
	}

	public void setCardPaymentMethodSpecificOutput( final CardPaymentMethodSpecificOutput par )
	{
		this.m_CardPaymentMethodSpecificOutput = par;
	}

	public MobilePaymentMethodSpecificOutput getMobilePaymentMethodSpecificOutput()
	{
		return this.m_MobilePaymentMethodSpecificOutput;
	}

	public void setMobilePaymentMethodSpecificOutput( final MobilePaymentMethodSpecificOutput par )
	{
		this.m_MobilePaymentMethodSpecificOutput = par;
	}

	public String getPaymentMethod()
	{
		return this.m_PaymentMethod;
	}

	public void setPaymentMethod( final String par )
	{
		this.m_PaymentMethod = par;
	}

	public RedirectPaymentMethodSpecificOutput getRedirectPaymentMethodSpecificOutput()
	{
		return this.m_RedirectPaymentMethodSpecificOutput;
	}

	public void setRedirectPaymentMethodSpecificOutput( final RedirectPaymentMethodSpecificOutput par )
	{
		this.m_RedirectPaymentMethodSpecificOutput = par;
	}

	public SepaDirectDebitPaymentMethodSpecificOutput getSepaDirectDebitPaymentMethodSpecificOutput()
	{
		return this.m_SepaDirectDebitPaymentMethodSpecificOutput;
	}

	public void setSepaDirectDebitPaymentMethodSpecificOutput( final SepaDirectDebitPaymentMethodSpecificOutput par )
	{
		this.m_SepaDirectDebitPaymentMethodSpecificOutput = par;
	}

	public String getStatus()
	{
		return this.m_Status;
	}

	public void setStatus( final String par )
	{
		this.m_Status = par;
	}

	public StatusOutput getStatusOutput()
	{
		return this.m_StatusOutput;
	}

	public void setStatusOutput( final StatusOutput par )
	{
		this.m_StatusOutput = par;
	}

	public String getId()
	{
		return this.m_Id;
	}

	public void setId( final String par )
	{
		this.m_Id = par;
	}

	/* methods to overwrite */

	@Override
	public JsonNode toJsonNode()
	{
		// The node is named paymentOutput. amountOfMoney is added before any null check, while
		// each other property is added only when non-null.
		JsonNode json = new JsonNode( "paymentOutput" );

		/* add properties */

		jsonAddChild( json, "amountOfMoney", this.m_AmountOfMoney );
		// Null fields are left out rather than written as null, so passing the node back through
		// the JSON constructor restores them as null.
		if ( this.m_MerchantParameters != null ) {
			jsonAddChild( json, "merchantParameters", this.m_MerchantParameters );
		} /* endif */
		if ( this.m_References != null ) {
			jsonAddChild( json, "references", this.m_References );
		} /* endif */
		if ( this.m_AmountPaid != null ) {
			jsonAddChild( json, "amountPaid", this.m_AmountPaid );
		} /* endif */
		if ( this.m_Customer != null ) {
			jsonAddChild( json, "customer", this.m_Customer );
		} /* endif */
		if ( this.m_CardPaymentMethodSpecificOutput != null ) {
			jsonAddChild( json, "cardPaymentMethodSpecificOutput", this.m_CardPaymentMethodSpecificOutput );
		} /* endif */
		if ( this.m_MobilePaymentMethodSpecificOutput != null ) {
			jsonAddChild( json, "mobilePaymentMethodSpecificOutput", this.m_MobilePaymentMethodSpecificOutput );
		} /* endif */
		if ( this.m_PaymentMethod != null ) {
			jsonAddChild( json, "paymentMethod", this.m_PaymentMethod );
		} /* endif */
		if ( this.m_RedirectPaymentMethodSpecificOutput != null ) {
			jsonAddChild( json, "redirectPaymentMethodSpecificOutput", this.m_RedirectPaymentMethodSpecificOutput );
		} /* endif */
		if ( this.m_SepaDirectDebitPaymentMethodSpecificOutput != null ) {
			jsonAddChild( json, "sepaDirectDebitPaymentMethodSpecificOutput", this.m_SepaDirectDebitPaymentMethodSpecificOutput );
		} /* endif */
		if ( this.m_Status != null ) {
			jsonAddChild( json, "status", this.m_Status );
		} /* endif */
		if ( this.m_StatusOutput != null ) {
			jsonAddChild( json, "statusOutput", this.m_StatusOutput );
		} /* endif */
		if ( this.m_Id != null ) {
			jsonAddChild( json, "id", this.m_Id );
		} /* endif */

		/* return JSon-node */

		return json;
	}

	/**
	 * Each property is null when absent. toJsonNode writes every non-null one, and m_AmountOfMoney
	 * whether null or not.
	 */
	private AmountOfMoney m_AmountOfMoney;
	private String m_MerchantParameters;
	private References m_References;
	private Long m_AmountPaid;
	private Customer m_Customer;
	private CardPaymentMethodSpecificOutput m_CardPaymentMethodSpecificOutput;
	private MobilePaymentMethodSpecificOutput m_MobilePaymentMethodSpecificOutput;
	private String m_PaymentMethod;
	private RedirectPaymentMethodSpecificOutput m_RedirectPaymentMethodSpecificOutput;
	private SepaDirectDebitPaymentMethodSpecificOutput m_SepaDirectDebitPaymentMethodSpecificOutput;
	private String m_Status;
	private StatusOutput m_StatusOutput;
	private String m_Id;
}
