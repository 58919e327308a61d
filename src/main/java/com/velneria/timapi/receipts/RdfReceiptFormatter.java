/*
 * Turns a binary receipt description read from a stream into the merchant and cardholder line
 * layouts of a CustomReceiptFormatter. The constructor reads records, skipping each one until it
 * finds one of type 1. Inside that record it scans entries keyed by receipt type id and parses the
 * first entry that matches the requested id. Each line of that entry becomes a LineFormat holding
 * its fields, its conditions and a fill character, and the line is added to the cardholder list,
 * the merchant list, both or neither. Numeric field and condition codes are turned into TextType,
 * TranslatedText and Condition values through three static maps, each built on its first lookup.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.internal.EndianDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdfReceiptFormatter extends CustomReceiptFormatter
{
	/**
	 * Rejects a null stream before any byte is read, so nothing is wrapped or consumed in that
	 * case. The wrapper is closed when parsing ends, whether parsing returns normally or throws an
	 * IOException. The stream must start at the first record header.
	 */
	public RdfReceiptFormatter(InputStream rdf, int receiptTypeId) throws IOException
	{
		if(rdf == null)
			throw new NullPointerException("rdf");

		try(EndianDataInputStream dis = new EndianDataInputStream(rdf))
		{
			readRdf(dis, receiptTypeId);
		}

		// This assignment runs only after parsing succeeded, because any IOException thrown while
		// parsing leaves the constructor before it is reached.
		autoAddHeader = false;
	}

	/**
	 * Each record starts with a one-byte type and a four-byte int size, in the byte order that
	 * EndianDataInputStream uses. A record of any other type is skipped by its size and the next
	 * header is read. For example, type 0 with size 12 skips 12 bytes. The size of the type-1
	 * record is read but not used, because its body is parsed in place. The loop has no exit other
	 * than finding type 1 or an exception thrown by a read or a skip.
	 */
	private void readRdf(EndianDataInputStream dis, int receiptTypeId) throws IOException
	{
		int type;
		int size;
		for(;;)
		{
			type = dis.readUnsignedByte();
			size = dis.readInt();

			if(type == 1)
				break;

			// A skip that returns fewer bytes than asked for is treated as an error and is not
			// retried, because reading on from there would misread the next header.
			if(dis.skip(size)!=size)
				throw new IOException("Failed skipping data");
		}

		// The body of the type-1 record is parsed with the version-1 layout, starting at the byte
		// right after its size.
		readRdfVersion1(dis, receiptTypeId);
	}

	/**
	 * The body starts with an unsigned byte count (0 to 255) of entries. Each entry is an id byte,
	 * an int size and the entry body. The first entry whose id equals receiptTypeId is parsed, and
	 * every entry before it is skipped by its size. Ids are single unsigned bytes, so a
	 * receiptTypeId outside 0 to 255 never matches. If no entry matches, the method returns
	 * without calling either setter, which leaves the formatter's line formats as they were.
	 */
	private void readRdfVersion1(EndianDataInputStream dis, int receiptTypeId) throws IOException
	{
		int numReceiptIds = dis.readUnsignedByte();
		for(int i = 0; i < numReceiptIds; i++)
		{
			int numReceiptId = dis.readUnsignedByte();
			int size = dis.readInt();
			if(numReceiptId == receiptTypeId)
			{
				readReceipt(dis);
				// Parsing stops at the first match: later entries, including any with the same id,
				// are neither read nor skipped.
				return;
			}

			if(dis.skip(size)!=size)
				throw new IOException("Failed skipping data");
		}
	}

	/**
	 * The unsigned short line count allows 0 to 65535 lines. Each line is laid out in this fixed
	 * order: left fields, center fields, right fields, cardholder conditions, merchant conditions,
	 * then the filler string. Reading these parts in a different order would misalign every byte
	 * after them.
	 */
	private void readReceipt(EndianDataInputStream dis) throws IOException
	{
		List<LineFormat> lineFormatsMerchant = new ArrayList<>();
		List<LineFormat> lineFormatsCardholder = new ArrayList<>();

		int numLines = dis.readUnsignedShort();
		for(int i = 0; i < numLines; i++)
		{
			// The three groups are joined into one list in the order left, center, right, and each
			// element keeps the alignment of its group. The same list object is passed to both
			// LineFormats when a line goes on both receipts.
			List<TextElement> fieldsLine = readFields(dis, TextAlignment.LEFT);
			fieldsLine.addAll(readFields(dis, TextAlignment.CENTER));
			fieldsLine.addAll(readFields(dis, TextAlignment.RIGHT));

			// The cardholder list is read before the merchant list. Swapping these two reads would
			// give each receipt the other receipt's conditions.
			List<Condition> lineConditionsCardholder = lineConditions(dis);
			List<Condition> lineConditionsMerchant = lineConditions(dis);

			String filler = dis.readString8();
			// Only the first code point of the filler is used, and an empty filler gives a space
			// (0x20). For example, "-*" gives '-' (45), and the '*' is ignored.
			int fill = (filler.isEmpty() ?  '\u0020' : filler.codePointAt(0));

			// A null list means the line carried condition 2 and is left off that receipt. An
			// empty list, meaning no conditions, still adds the line.
			if(lineConditionsCardholder != null)
				lineFormatsCardholder.add(new LineFormat(lineConditionsCardholder, fieldsLine, fill));
			if(lineConditionsMerchant != null)
				lineFormatsMerchant.add(new LineFormat(lineConditionsMerchant, fieldsLine, fill));
		}

		// Both setters are called once, with the full lists, after every line has been read. An
		// exception part-way through means neither setter is called.
		setLineFormatsMerchant(lineFormatsMerchant);
		setLineFormatsCardholder(lineFormatsCardholder);
	}

	/**
	 * A group starts with an unsigned byte count of fields. Each field is an unsigned short code
	 * followed by a string. The code picks how the string is used: as the whole text for code 1,
	 * or as an optional suffix after a typed or translated element. For example, code 0x3EC with
	 * data "" gives one FIELD_AMOUNT element, while the same code with " EUR" gives that element
	 * followed by a literal " EUR" element. A code found in neither map has its string read and
	 * then dropped, so the stream stays aligned but the field produces no element.
	 */
	private List<TextElement> readFields(EndianDataInputStream dis, TextAlignment alignment) throws IOException
	{
		List<TextElement> fields = new ArrayList<>();
		int numFields = dis.readUnsignedByte();
		for(int i = 0; i < numFields; i++)
		{
			int numField = dis.readUnsignedShort();
			String data = dis.readString8();
			// For this code the string is the element itself, and no typed element comes before
			// it.
			if(numField == 1) //Free Text
			{
				fields.add(new TextElement(data, alignment));
				continue;
			}
			
			// The TextType keys (0x02 to 0x44C) and the TranslatedText keys (0x7D0 to 0x81D) do
			// not overlap, so the order of these lookups does not change the result.
			TextType tt = getTextTypeForField(numField);
			if(tt != null)
			{
				fields.add(new TextElement(tt, alignment));
				if(!data.isEmpty())
					fields.add(new TextElement(data, alignment));
				continue;
			}

			TranslatedText tr = getTranslatedTextForField(numField);
			if(tr != null)
			{
				// Translated texts are given the format "%s", unlike TextType elements, which are
				// built without a format argument.
				fields.add(new TextElement(tr, "%s", alignment));
				if(!data.isEmpty())
					fields.add(new TextElement(data, alignment));
				continue;
			}
		}

		return fields;
	}

	/**
	 * Reads an unsigned byte count followed by that many condition codes. Code 2 marks the line as
	 * not printed. Known codes are mapped to Condition values, and unknown codes are dropped. For
	 * example, count 3 with codes 0x03, 0x02 and 0x99 adds ECR_INFO, sets the not-printed flag and
	 * drops 0x99, so the method returns null.
	 */
	private List<Condition> lineConditions(EndianDataInputStream dis) throws IOException
	{
		int numConditions = dis.readUnsignedByte();
		List<Condition> lineConditions = new ArrayList<>();
		boolean notPrinted = false;
		for(int j = 0; j < numConditions; j++)
		{
			int numCondition = dis.readUnsignedByte();

			// All condition bytes of this list are read even after condition 2, so the stream
			// stays aligned for the next read.
			if(numCondition == 2) //Line not printed on this receipt
			{
				notPrinted = true;
				continue;
			}

			Condition c = getConditionForType(numCondition);
			if(c != null)
				lineConditions.add(c);
		}

		// Any code 2 in the list makes the whole result null, no matter what other conditions were
		// collected. Callers must keep this null distinct from an empty list.
		return notPrinted ? null : lineConditions;
	}

	/**
	 * Maps field codes to TextType values. It is built on the first call and then shared by every
	 * instance.
	 */
	private static Map<Integer, TextType> mapFieldTextType;
	/**
	 * Returns null for any code that is not mapped. Code 0x438 is not mapped, so a field with that
	 * code finds no TextType. The translated map has no such key either, so the field is dropped.
	 */
	private static TextType getTextTypeForField(int numField)
	{
		if(mapFieldTextType == null)
		{
			mapFieldTextType = new HashMap<>();
			mapFieldTextType.put(0x02, TextType.USER_ID);
			mapFieldTextType.put(0x03, TextType.POS_ID);
			mapFieldTextType.put(0x04, TextType.TRANSACTION_TYPE);
			mapFieldTextType.put(0x05, TextType.DASHED_LINE);
			mapFieldTextType.put(0x06, TextType.RECEIPT_HEADER);
			mapFieldTextType.put(0x07, TextType.CVM);

			mapFieldTextType.put(0x3E8, TextType.FIELD_ACT_ID);
			mapFieldTextType.put(0x3E9, TextType.FIELD_ACC_PER);
			mapFieldTextType.put(0x3EA, TextType.FIELD_ACQ_ID);
			mapFieldTextType.put(0x3EB, TextType.FIELD_AID);
			mapFieldTextType.put(0x3EC, TextType.FIELD_AMOUNT);
			mapFieldTextType.put(0x3ED, TextType.FIELD_AMOUNT_DCC);
			mapFieldTextType.put(0x3EE, TextType.FIELD_AMOUNT_OTHER);
			mapFieldTextType.put(0x3EF, TextType.FIELD_AUTH_CODE);
			mapFieldTextType.put(0x3F0, TextType.FIELD_BRAND_NAME);
			mapFieldTextType.put(0x3F1, TextType.FIELD_CURRENCY);
			mapFieldTextType.put(0x3F2, TextType.FIELD_CURRENCY_DCC);
			mapFieldTextType.put(0x3F3, TextType.FIELD_DCC_DISCLAIMER);
			mapFieldTextType.put(0x3F4, TextType.FIELD_DISCLAIMER);
			mapFieldTextType.put(0x3F5, TextType.FIELD_EXPONENT);
			mapFieldTextType.put(0x3F6, TextType.FIELD_EXPONENT_DCC);
			mapFieldTextType.put(0x3F7, TextType.FIELD_MARKUP_DCC);
			mapFieldTextType.put(0x3F8, TextType.FIELD_MARKUP_EXPONENT_DCC);

			mapFieldTextType.put(0x3F9, TextType.FIELD_CARD_NUMBER_PRINTABLE_MERCHANT);
			mapFieldTextType.put(0x3FA, TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER);

			mapFieldTextType.put(0x3FB, TextType.FIELD_RATE_DCC);
			mapFieldTextType.put(0x3FC, TextType.FIELD_RATE_EXPONENT_DCC);
			mapFieldTextType.put(0x3FD, TextType.FIELD_TIME_STAMP_DATE);
			mapFieldTextType.put(0x3FE, TextType.FIELD_TIME_STAMP_TIME);
			mapFieldTextType.put(0x3FF, TextType.FIELD_TRM_ID);
			mapFieldTextType.put(0x400, TextType.FIELD_TRX_REF_NUM);
			mapFieldTextType.put(0x401, TextType.FIELD_TRX_SEQ_CNT);
			mapFieldTextType.put(0x402, TextType.FIELD_POS_ENTRY_MODE);
			mapFieldTextType.put(0x403, TextType.FIELD_CARD_EXPIRY_DATE);
			mapFieldTextType.put(0x404, TextType.FIELD_CARD_NUMBER_ENC);
			mapFieldTextType.put(0x405, TextType.FIELD_AMOUNT_SALDO);
			mapFieldTextType.put(0x406, TextType.FIELD_ECR_SEQ_CNT);
			mapFieldTextType.put(0x407, TextType.FIELD_NUMBER_OF_INSTALLMENTS);
			mapFieldTextType.put(0x408, TextType.FIELD_INSTALLMENT_DISCLAIMER);
			mapFieldTextType.put(0x409, TextType.FIELD_TENDER_NAME);
			mapFieldTextType.put(0x40A, TextType.FIELD_TENDER_OR_BRAND_NAME);
			mapFieldTextType.put(0x40B, TextType.FIELD_MARKUP_DCC_REGULATED);
			mapFieldTextType.put(0x40C, TextType.FIELD_MARKUP_EXPONENT_DCC_REGULATED);
			mapFieldTextType.put(0x40D, TextType.FIELD_RATE_DCC_REGULATED);
			mapFieldTextType.put(0x40E, TextType.FIELD_RATE_EXPONENT_DCC_REGULATED);
			mapFieldTextType.put(0x40F, TextType.FIELD_ORIGINAL_TRANS_REF);
			mapFieldTextType.put(0x410, TextType.FIELD_KEY_PAN_RECEIPT_INDEX);
			mapFieldTextType.put(0x411, TextType.FIELD_PAN_RECEIPT_DOL_INDEX);
			mapFieldTextType.put(0x412, TextType.FIELD_AMOUNT_INSTALLMENT_FEE);
			mapFieldTextType.put(0x413, TextType.FIELD_AMOUNT_INSTALLMENT_FIRST);
			mapFieldTextType.put(0x414, TextType.FIELD_AMOUNT_INSTALLMENT_ONE);
			mapFieldTextType.put(0x415, TextType.FIELD_AMOUNT_INSTALLMENT_TOTAL);
			mapFieldTextType.put(0x416, TextType.FIELD_AMOUNT_RESERVATION);
			mapFieldTextType.put(0x417, TextType.FIELD_AMOUNT_TIP);
			mapFieldTextType.put(0x418, TextType.FIELD_AUTH_RESLT);
			mapFieldTextType.put(0x419, TextType.FIELD_AUTH_RESP_C);
			mapFieldTextType.put(0x41A, TextType.FIELD_AUTH_RESP_TEXT_C);
			mapFieldTextType.put(0x41B, TextType.FIELD_CLERK_IDENTIFIER);
			mapFieldTextType.put(0x41C, TextType.FIELD_FUEL_DISPENSER_NUMBER);
			mapFieldTextType.put(0x41D, TextType.FIELD_INTEREST_INSTALLMENT);
			mapFieldTextType.put(0x41E, TextType.FIELD_MERCHANT_TID);
			mapFieldTextType.put(0x41F, TextType.FIELD_MULTI_ACCOUNT_INDEX);
			mapFieldTextType.put(0x420, TextType.FIELD_MULTI_CONTRACT_INDEX);
			mapFieldTextType.put(0x421, TextType.FIELD_ORIGINAL_AID);
			mapFieldTextType.put(0x422, TextType.FIELD_ORIGINAL_BRAND_NAME);
			mapFieldTextType.put(0x423, TextType.FIELD_ORIGINAL_CARD_COUNTRY_CODE);
			mapFieldTextType.put(0x424, TextType.FIELD_ORIGINAL_CARD_NUMBER_PRINTABLE);
			mapFieldTextType.put(0x425, TextType.FIELD_ORIGINAL_TENDER_NAME);
			mapFieldTextType.put(0x426, TextType.FIELD_POSDNUMBER);
			mapFieldTextType.put(0x427, TextType.FIELD_PAN_RECEIPT_DOL);
			mapFieldTextType.put(0x428, TextType.FIELD_PRE_AUTHORIZATION_EXP_DATE);
			mapFieldTextType.put(0x429, TextType.FIELD_RECEIPT_NUMBER);
			mapFieldTextType.put(0x42A, TextType.FIELD_SHIFT_NUMBER);
			mapFieldTextType.put(0x42B, TextType.FIELD_CARD_PRODUCT_TYPE);
			mapFieldTextType.put(0x42C, TextType.FIELD_ACCOUNT_TYPE);
			mapFieldTextType.put(0x42D, TextType.FIELD_SURCHARGE_AMOUNT);
			mapFieldTextType.put(0x42E, TextType.FIELD_ORIGINAL_TRANS_SEQ);
			mapFieldTextType.put(0x42F, TextType.FIELD_BALANCE_EXP_DATE);
			mapFieldTextType.put(0x430, TextType.FIELD_AMOUNT_OF_GOODS);
			mapFieldTextType.put(0x431, TextType.FIELD_SIGNATURE_LINE);
			mapFieldTextType.put(0x432, TextType.FIELD_AMOUNT_DUE);
			mapFieldTextType.put(0x433, TextType.FIELD_AMOUNT_TOTAL);
			mapFieldTextType.put(0x434, TextType.FIELD_TRX_OK);
			mapFieldTextType.put(0x435, TextType.FIELD_VERIFIED_BY_DEVICE);
			mapFieldTextType.put(0x436, TextType.FIELD_LAST_4_DIGITS_OF_PAN);
			mapFieldTextType.put(0x437, TextType.FIELD_ORDER_ID);

			mapFieldTextType.put(0x439, TextType.FIELD_TRANSACTION_TYPE);
			mapFieldTextType.put(0x43A, TextType.FIELD_HOST_MERCHANT_TEXT);
			mapFieldTextType.put(0x43B, TextType.FIELD_HOST_CARDHOLDER_TEXT);
			mapFieldTextType.put(0x43C, TextType.FIELD_PFA_EVT_SEQ_CNT);
			mapFieldTextType.put(0x43D, TextType.FIELD_EP2_ID);
			mapFieldTextType.put(0x43E, TextType.FIELD_EMV_DATA);

			mapFieldTextType.put(0x43F, TextType.FIELD_SHORT_BANK_CODE);
			mapFieldTextType.put(0x440, TextType.FIELD_SHORT_BANK_CODE_MASKED);
			mapFieldTextType.put(0x441, TextType.FIELD_ACCOUNT_NO);
			mapFieldTextType.put(0x442, TextType.FIELD_ACCOUNT_NO_MASKED);
			mapFieldTextType.put(0x443, TextType.FIELD_CARD_SEQ_NO);
			mapFieldTextType.put(0x444, TextType.FIELD_IBAN);
			mapFieldTextType.put(0x445, TextType.FIELD_TRACE_NO);
			mapFieldTextType.put(0x446, TextType.FIELD_CDGM);
			mapFieldTextType.put(0x447, TextType.FIELD_ONLINE);
			mapFieldTextType.put(0x448, TextType.FIELD_ELV_CREDITOR_ID);
			mapFieldTextType.put(0x449, TextType.FIELD_MANDATE_ID);
			mapFieldTextType.put(0x44A, TextType.FIELD_ELV_LEGAL_TEXT);
			mapFieldTextType.put(0x44B, TextType.FIELD_OFFLINE);
			mapFieldTextType.put(0x44C, TextType.FIELD_IBAN_MASKED);
		}

		// getOrDefault with a null default returns the same result as get, which is null for
		// missing codes.
		return mapFieldTextType.getOrDefault(numField, null);
	}

	/**
	 * Maps field codes from 0x7D0 upward to TranslatedText values. It is built on the first call
	 * and then shared by every instance.
	 */
	private static Map<Integer, TranslatedText> mapFieldTranslatedText;
	/**
	 * Returns null for unmapped codes. Code 0x803 is not in the map, so a field with that code
	 * produces no element.
	 */
	private static TranslatedText getTranslatedTextForField(int numField)
	{
		if(mapFieldTranslatedText == null)
		{
			mapFieldTranslatedText = new HashMap<>();
			mapFieldTranslatedText.put(0x7D0, TranslatedText.TRX_TYPE_CREDIT);
			mapFieldTranslatedText.put(0x7D1, TranslatedText.TRX_TYPE_PURCHASE);
			mapFieldTranslatedText.put(0x7D2, TranslatedText.TRX_TYPE_REVERSAL);
			mapFieldTranslatedText.put(0x7D3, TranslatedText.USER_ID);
			mapFieldTranslatedText.put(0x7D4, TranslatedText.ECR_ID);
			mapFieldTranslatedText.put(0x7D5, TranslatedText.ECR_SEQ);
			mapFieldTranslatedText.put(0x7D6, TranslatedText.TRM_ID);
			mapFieldTranslatedText.put(0x7D7, TranslatedText.ACT_ID);
			mapFieldTranslatedText.put(0x7D8, TranslatedText.AID);
			mapFieldTranslatedText.put(0x7D9, TranslatedText.TRX_SEQ_CNT);
			mapFieldTranslatedText.put(0x7DA, TranslatedText.TRX_CURR);
			mapFieldTranslatedText.put(0x7DB, TranslatedText.LOCAL_CURR);
			mapFieldTranslatedText.put(0x7DC, TranslatedText.RATE);
			mapFieldTranslatedText.put(0x7DD, TranslatedText.INSTALLMENT_PAYMENT);
			mapFieldTranslatedText.put(0x7DE, TranslatedText.NO_INSTALLMENTS);
			mapFieldTranslatedText.put(0x7DF, TranslatedText.TRX_REF_NO);
			mapFieldTranslatedText.put(0x7E0, TranslatedText.ORIGINAL_TRANS_REF);
			mapFieldTranslatedText.put(0x7E1, TranslatedText.AUTH_CODE);
			mapFieldTranslatedText.put(0x7E2, TranslatedText.TOTAL_EFT);
			mapFieldTranslatedText.put(0x7E3, TranslatedText.CARDHOLDER);
			mapFieldTranslatedText.put(0x7E4, TranslatedText.MERCHANT);
			mapFieldTranslatedText.put(0x7E5, TranslatedText.SALDO);
			mapFieldTranslatedText.put(0x7E6, TranslatedText.ATT_ECR_ID_SEQ);
			mapFieldTranslatedText.put(0x7E7, TranslatedText.EFT_REF_NO);
			mapFieldTranslatedText.put(0x7E8, TranslatedText.EXPIRATION_DATE);
			mapFieldTranslatedText.put(0x7E9, TranslatedText.EXP);
			mapFieldTranslatedText.put(0x7EA, TranslatedText.TRM_ACT_ID);
			mapFieldTranslatedText.put(0x7EB, TranslatedText.SEQ_REF_AUTH);
			mapFieldTranslatedText.put(0x7EC, TranslatedText.EPF);
			mapFieldTranslatedText.put(0x7ED, TranslatedText.SEQ_AUT);
			mapFieldTranslatedText.put(0x7EE, TranslatedText.ACCOUNT_TYPE);
			mapFieldTranslatedText.put(0x7EF, TranslatedText.SURCHARGE_AMOUNT);
			mapFieldTranslatedText.put(0x7F0, TranslatedText.ACQ_ID);
			mapFieldTranslatedText.put(0x7F1, TranslatedText.TRANSACTION_AMOUNT);
			mapFieldTranslatedText.put(0x7F2, TranslatedText.PRODUCT);
			mapFieldTranslatedText.put(0x7F3, TranslatedText.REV_SEQ_COUNTER);
			mapFieldTranslatedText.put(0x7F4, TranslatedText.AMOUNT_EFT);
			mapFieldTranslatedText.put(0x7F5, TranslatedText.AMOUNT_TIP);
			mapFieldTranslatedText.put(0x7F6, TranslatedText.BALANCE_EXP_DATE);
			mapFieldTranslatedText.put(0x7F7, TranslatedText.INSTALLMENT_FEE);
			mapFieldTranslatedText.put(0x7F8, TranslatedText.AMOUNT_INSTALLMENT_TOTAL);
			mapFieldTranslatedText.put(0x7F9, TranslatedText.INSTALLMENT_FIRST);
			mapFieldTranslatedText.put(0x7FA, TranslatedText.INSTALLMENT_ONE);
			mapFieldTranslatedText.put(0x7FB, TranslatedText.INSTALLMENT_INTEREST);
			mapFieldTranslatedText.put(0x7FC, TranslatedText.AMOUNT_CASHBACK);
			mapFieldTranslatedText.put(0x7FD, TranslatedText.MARKUP);
			mapFieldTranslatedText.put(0x7FE, TranslatedText.PRE_AUTHORIZATION_EXP_DATE);
			mapFieldTranslatedText.put(0x7FF, TranslatedText.PARTIAL_APPROVAL);
			mapFieldTranslatedText.put(0x800, TranslatedText.APPROVED);
			mapFieldTranslatedText.put(0x801, TranslatedText.AMOUNT_DUE);
			mapFieldTranslatedText.put(0x802, TranslatedText.AMOUNT_TOTAL);

			mapFieldTranslatedText.put(0x804, TranslatedText.AMOUNT_INCREASE);
			mapFieldTranslatedText.put(0x805, TranslatedText.TOTAL_RES);
			mapFieldTranslatedText.put(0x806, TranslatedText.LAST_4_DIGITS_OF_PAN);
			mapFieldTranslatedText.put(0x807, TranslatedText.SIGNATURE);
			mapFieldTranslatedText.put(0x808, TranslatedText.MERCHANT_SIGNATURE);
			mapFieldTranslatedText.put(0x809, TranslatedText.RES_EXP_DATE);
			mapFieldTranslatedText.put(0x80A, TranslatedText.AMOUNT_AVAILABLE);

			mapFieldTranslatedText.put(0x80B, TranslatedText.ATTENDANT_ID);
			mapFieldTranslatedText.put(0x80C, TranslatedText.MARKUP_DCC_REGULATED);
			mapFieldTranslatedText.put(0x80D, TranslatedText.TRX_OK);
			mapFieldTranslatedText.put(0x80E, TranslatedText.VERIFIED_BY_DEVICE);
			mapFieldTranslatedText.put(0x80F, TranslatedText.CONTACTLESS);
			mapFieldTranslatedText.put(0x810, TranslatedText.PFA_EVT_SEQ_CNT);
			mapFieldTranslatedText.put(0x811, TranslatedText.EP2TRM_ID);
			mapFieldTranslatedText.put(0x812, TranslatedText.EMV_DATA);

			mapFieldTranslatedText.put(0x813, TranslatedText.SHORT_BANK_CODE);
			mapFieldTranslatedText.put(0x814, TranslatedText.ACCOUNT_NUMBER);
			mapFieldTranslatedText.put(0x815, TranslatedText.CARD_SEQ_NO);
			mapFieldTranslatedText.put(0x816, TranslatedText.VALID_UNTIL);
			mapFieldTranslatedText.put(0x817, TranslatedText.IBAN);
			mapFieldTranslatedText.put(0x818, TranslatedText.TRACE_NUMBER);
			mapFieldTranslatedText.put(0x819, TranslatedText.CDGM);
			mapFieldTranslatedText.put(0x81A, TranslatedText.ONLINE);
			mapFieldTranslatedText.put(0x81B, TranslatedText.ELV_CREDITOR_ID);
			mapFieldTranslatedText.put(0x81C, TranslatedText.MANDATE_ID);
			mapFieldTranslatedText.put(0x81D, TranslatedText.OFFLINE);
		}

		// A null result here, after the TextType lookup has also failed, makes readFields drop the
		// field.
		return mapFieldTranslatedText.getOrDefault(numField, null);
	}

	/**
	 * Maps condition codes to Condition values. It is built on the first call and then shared by
	 * every instance.
	 */
	private static Map<Integer, Condition> mapTypeCondition;
	/**
	 * Covers codes 0x03 to 0x25. Code 2 never reaches this method, because lineConditions handles
	 * it first. Codes 0, 1 and anything above 0x25 return null, and the caller skips them.
	 */
	private static Condition getConditionForType(int typeId)
	{
		if(mapTypeCondition == null)
		{
			mapTypeCondition = new HashMap<>();
			mapTypeCondition.put(0x03, Condition.ECR_INFO);
			mapTypeCondition.put(0x04, Condition.EFT_INFO);
			mapTypeCondition.put(0x05, Condition.HEADER);
			mapTypeCondition.put(0x06, Condition.SIGNATURE);
			mapTypeCondition.put(0x07, Condition.HAS_ALL_VALUES);
			mapTypeCondition.put(0x08, Condition.INSTALLMENT);
			mapTypeCondition.put(0x09, Condition.DCC);
			mapTypeCondition.put(0x0A, Condition.PARTIAL_APPROVAL);
			mapTypeCondition.put(0x0B, Condition.NO_PARTIAL_APPROVAL);
			mapTypeCondition.put(0x0C, Condition.HAS_ADDITIONAL_AMOUNTS);
			mapTypeCondition.put(0x0D, Condition.HAS_VALUES);
			mapTypeCondition.put(0x0E, Condition.ECR_INFO_WITH_TRANS_SEQ);
			mapTypeCondition.put(0x0F, Condition.FOOTER);
			mapTypeCondition.put(0x10, Condition.RESERVATION_ADJUSTMENT);
			mapTypeCondition.put(0x11, Condition.NO_RESERVATION_ADJUSTMENT);
			mapTypeCondition.put(0x12, Condition.TRX_OK_OR_VERIFIED_BY_DEVICE);
			mapTypeCondition.put(0x13, Condition.NO_PARTIAL_APPROVAL_AND_NO_RESERVATION_ADJUSTMENT);

			mapTypeCondition.put(0x14, Condition.FIELD_TRANSACTION_TYPE);
			mapTypeCondition.put(0x15, Condition.NO_FIELD_TRANSACTION_TYPE);
			mapTypeCondition.put(0x16, Condition.NO_DCC_REGULATED);
			mapTypeCondition.put(0x17, Condition.TRX_OK);
			mapTypeCondition.put(0x18, Condition.VERIFIED_BY_DEVICE);
			mapTypeCondition.put(0x19, Condition.NO_TENDER_NAME);
			mapTypeCondition.put(0x1A, Condition.CONTACTLESS);
			mapTypeCondition.put(0x1B, Condition.EMV_DATA);
			mapTypeCondition.put(0x1C, Condition.EXP_DATE_NO_CARD_SEQ_NO);
			mapTypeCondition.put(0x1D, Condition.CDGM);
			mapTypeCondition.put(0x1E, Condition.ONLINE);

			mapTypeCondition.put(0x1F, Condition.FIELD_TRANSACTION_TYPE_AND_TENDER_NAME);
			mapTypeCondition.put(0x20, Condition.FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME);
			mapTypeCondition.put(0x21, Condition.NO_FIELD_TRANSACTION_TYPE_AND_TENDER_NAME);
			mapTypeCondition.put(0x22, Condition.NO_FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME);

			mapTypeCondition.put(0x23, Condition.BAL_EXP_DATE_OR_RES_EXP_DATE_OR_AVAILABLE);
			mapTypeCondition.put(0x24, Condition.OFFLINE);

			mapTypeCondition.put(0x25, Condition.ELV_LEGAL_TEXT);
		}

		// A null return drops the condition from the line. The line itself is still kept.
		return mapTypeCondition.getOrDefault(typeId, null);
	}
}
