/*
 * Builds the normal receipt layout. The constructor first tries to load a layout through
 * loadDelegate. Only if that throws IOException does it log the failure and assemble a built-in
 * layout in code. The built-in layout is made of reusable blocks: ECR info, transaction info, DCC,
 * installment, footer and amounts. Each block is an ordered list of LineFormat rows whose
 * TextElement cells mix translated labels, field values and literal text. The same block lists are
 * appended by reference into both the merchant and the cardholder lists, and each finished list
 * goes to its own setter: merchant, cardholder, and a short saldo layout.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.Terminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link DelegatableReceiptFormatter} for the normal receipt layout, with a
 * built-in layout used if the RDF can not be loaded.
 */
public class NormalReceiptFormatter extends DelegatableReceiptFormatter {

    /**
     * Only IOException leads to the fallback; an unchecked exception from loadDelegate propagates
     * out of the constructor, and then no layout is built here at all.
     */
    public NormalReceiptFormatter() {
        try {
            // When this call returns normally, buildFormatter never runs, so none of the
            // setLineFormatsMerchant, setLineFormatsCardholder or setLineFormatsSaldo calls below
            // are made by this class.
            loadDelegate(1);
        }
        catch (IOException e) {
            // Logs at SEVERE on the logger named by Terminal.LOGGER_NAME with the exception
            // attached, so the stack trace is kept even though construction carries on with the
            // built-in layout.
            Logger.getLogger(Terminal.LOGGER_NAME).log(Level.SEVERE,
                    "Failed loading RDF", e);
            // fall back to the built-in layout
            buildFormatter();
        }
    }

    /**
     * Contains the fallback implementation in case the RDF can not be loaded.
     */
    private void buildFormatter() {
        /*
         * ECR Info (+ seq. counter)
         */
        List<CustomReceiptFormatter.LineFormat> ecrInfo = new ArrayList<CustomReceiptFormatter.LineFormat>();
        // ecrInfo is built once and later spliced into both receipts. Each of its first three rows
        // pairs a LEFT translated label using the "%s: " format with a RIGHT field value; here the
        // ATTENDANT_ID label sits opposite USER_ID.
        List<CustomReceiptFormatter.TextElement> userInfo = new ArrayList<CustomReceiptFormatter.TextElement>();
        userInfo.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ATTENDANT_ID, "%s: ",
                CustomReceiptFormatter.TextAlignment.LEFT));
        userInfo.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.USER_ID, CustomReceiptFormatter.TextAlignment.RIGHT));
        // All three header rows carry Condition.ECR_INFO, so the whole ECR header is governed by
        // one condition; the order of these adds is the order of the rows in the list.
        ecrInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.ECR_INFO, userInfo));
        List<CustomReceiptFormatter.TextElement> ecrInfoLine = new ArrayList<CustomReceiptFormatter.TextElement>();
        ecrInfoLine.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ECR_ID, "%s: ",
                CustomReceiptFormatter.TextAlignment.LEFT));
        ecrInfoLine.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.POS_ID, CustomReceiptFormatter.TextAlignment.RIGHT));
        // The ECR_ID label pairs with the POS_ID field; the label and the field type are separate
        // enums, so renaming one does not affect the other.
        ecrInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.ECR_INFO, ecrInfoLine));
        List<CustomReceiptFormatter.TextElement> ecrSeqCnt = new ArrayList<CustomReceiptFormatter.TextElement>();
        ecrSeqCnt.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ECR_SEQ, "%s: ",
                CustomReceiptFormatter.TextAlignment.LEFT));
        // FIELD_ECR_SEQ_CNT is a different field type from FIELD_TRX_SEQ_CNT, which the
        // transaction block prints under its own label.
        ecrSeqCnt.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ECR_SEQ_CNT,
                CustomReceiptFormatter.TextAlignment.RIGHT));
        ecrInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.ECR_INFO, ecrSeqCnt));

        /*
         * Disclaimer partial approval
         */
        ecrInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL));
        // The partial-approval rows live inside ecrInfo rather than in a block of their own, so
        // both receipts get them directly under the ECR header. The element-less PARTIAL_APPROVAL
        // row added just before acts as the conditional counterpart of the plain blank line.
        List<CustomReceiptFormatter.TextElement> partialApprovalLine = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The "%s" format has no colon because this row is a single centered sentence, not a
        // label/value pair.
        partialApprovalLine.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.PARTIAL_APPROVAL, "%s",
                CustomReceiptFormatter.TextAlignment.CENTER));
        // Both partial-approval rows share the same condition, so the spacer and the text go
        // together.
        ecrInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL, partialApprovalLine));

        /*
         * Transaction information block
         */
        List<CustomReceiptFormatter.LineFormat> trxInfo = new ArrayList<CustomReceiptFormatter.LineFormat>();

        // time stamp date time
        List<CustomReceiptFormatter.TextElement> timeStampDateTime = new ArrayList<CustomReceiptFormatter.TextElement>();
        // Date goes LEFT and time goes RIGHT on one row. Every trxInfo row is built with the
        // no-condition LineFormat constructor, except the original sequence counter row.
        timeStampDateTime.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_DATE,
                CustomReceiptFormatter.TextAlignment.LEFT));
        timeStampDateTime.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_TIME,
                CustomReceiptFormatter.TextAlignment.RIGHT));
        // trxInfo keeps insertion order, and that order is carried unchanged into both receipts
        // through addAll.
        trxInfo.add(new CustomReceiptFormatter.LineFormat(timeStampDateTime));
        // terminal id
        List<CustomReceiptFormatter.TextElement> trmID = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The TRM_ID label and the FIELD_TRM_ID value follow the same "%s: " label, RIGHT value
        // pattern as the ECR rows.
        trmID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRM_ID, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TRM_ID, CustomReceiptFormatter.TextAlignment.RIGHT));
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmID));
        // acceptor id
        List<CustomReceiptFormatter.TextElement> trmACTID = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The acceptor row uses the ACT_ID translated label with FIELD_ACT_ID.
        trmACTID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ACT_ID, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmACTID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ACT_ID, CustomReceiptFormatter.TextAlignment.RIGHT));
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmACTID));
        // application identifier
        List<CustomReceiptFormatter.TextElement> trmAID = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The AID label is paired with FIELD_AID; the enum names differ only by prefix, but they
        // come from separate enums.
        trmAID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AID, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmAID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AID, CustomReceiptFormatter.TextAlignment.RIGHT));
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmAID));
        // transaction seq counter
        List<CustomReceiptFormatter.TextElement> trmTrxType = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The variable trmTrxType holds the TRX_SEQ_CNT label and the FIELD_TRX_SEQ_CNT value, not
        // a transaction type; TRANSACTION_TYPE is printed in the tender row instead.
        trmTrxType.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRX_SEQ_CNT, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmTrxType.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TRX_SEQ_CNT, CustomReceiptFormatter.TextAlignment.RIGHT));
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmTrxType));
        // original transaction seq counter
        List<CustomReceiptFormatter.TextElement> trmOriginalSeqCounter = new ArrayList<CustomReceiptFormatter.TextElement>();
        trmOriginalSeqCounter.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.REV_SEQ_COUNTER, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmOriginalSeqCounter.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ORIGINAL_TRANS_SEQ, CustomReceiptFormatter.TextAlignment.RIGHT));
        // This is the only trxInfo row with a condition, IS_REVERSAL. It prints
        // FIELD_ORIGINAL_TRANS_SEQ under the REV_SEQ_COUNTER label, not the current transaction
        // counter.
        trxInfo.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.IS_REVERSAL, trmOriginalSeqCounter));
        // trx ref number
        List<CustomReceiptFormatter.TextElement> trmTrxRefNo = new ArrayList<CustomReceiptFormatter.TextElement>();
        trmTrxRefNo.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRX_REF_NO, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmTrxRefNo.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TRX_REF_NUM, CustomReceiptFormatter.TextAlignment.RIGHT));
        // The reference number row is unconditional, like its neighbours.
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmTrxRefNo));
        // auth code
        List<CustomReceiptFormatter.TextElement> trmAuthCode = new ArrayList<CustomReceiptFormatter.TextElement>();
        trmAuthCode.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AUTH_CODE, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmAuthCode.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AUTH_CODE, CustomReceiptFormatter.TextAlignment.RIGHT));
        // The auth code row follows the same two-cell label/value layout.
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmAuthCode));
        // acquirer id
        List<CustomReceiptFormatter.TextElement> trmAcqID = new ArrayList<CustomReceiptFormatter.TextElement>();
        trmAcqID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ACQ_ID, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        trmAcqID.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ACQ_ID, CustomReceiptFormatter.TextAlignment.RIGHT));
        // ACQ_ID ends trxInfo. Because the block is spliced as a whole into both receipts, any row
        // added to it appears on both.
        trxInfo.add(new CustomReceiptFormatter.LineFormat(trmAcqID));

        /*
         * DCC block
         */
        List<CustomReceiptFormatter.LineFormat> dcc = new ArrayList<CustomReceiptFormatter.LineFormat>();

        // header
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC));
        // The DCC header row holds only the LEFT TRX_CURR label ("%s: "), with no value cell; the
        // foreign currency and amount come on the next row.
        List<CustomReceiptFormatter.TextElement> dccHeader = new ArrayList<CustomReceiptFormatter.TextElement>();
        dccHeader.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRX_CURR, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        // Every row in the dcc list carries Condition.DCC, including the element-less spacer added
        // before the header and the one before the footer.
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccHeader));

        // currency and amount
        List<CustomReceiptFormatter.TextElement> dccCurrency = new ArrayList<CustomReceiptFormatter.TextElement>();
        // FIELD_CURRENCY_DCC on the LEFT and FIELD_AMOUNT_DCC on the RIGHT form the
        // foreign-currency row; FIELD_CURRENCY_DCC is used again in the rate row below.
        dccCurrency.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY_DCC, CustomReceiptFormatter.TextAlignment.LEFT));
        dccCurrency.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_DCC, CustomReceiptFormatter.TextAlignment.RIGHT));
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccCurrency));

        // end separator for foreign currency
        List<CustomReceiptFormatter.TextElement> dccFXSeparator = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The separator is a single DASHED_LINE element given LEFT alignment, the same way the
        // signature separators are built.
        dccFXSeparator.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.DASHED_LINE, CustomReceiptFormatter.TextAlignment.LEFT));
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccFXSeparator));

        // amount in local currency
        List<CustomReceiptFormatter.TextElement> dccAmount = new ArrayList<CustomReceiptFormatter.TextElement>();
        // This label uses "%s:" with no trailing space, unlike the "%s: " labels in the ECR and
        // transaction blocks. The value is FIELD_AMOUNT, the same field the non-partial total row
        // prints.
        dccAmount.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.LOCAL_CURR, "%s:", CustomReceiptFormatter.TextAlignment.LEFT));
        dccAmount.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT, CustomReceiptFormatter.TextAlignment.RIGHT));
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccAmount));

        // implicit conversion rate
        List<CustomReceiptFormatter.TextElement> dccRate = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The rate row has one LEFT label and five RIGHT cells in list order. With the DCC
        // currency USD, local currency CHF and rate 0.92, joining the right cells in order gives
        // "USD 1 = CHF 0.92".
        dccRate.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.RATE, "%s:", CustomReceiptFormatter.TextAlignment.LEFT));
        dccRate.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY_DCC, CustomReceiptFormatter.TextAlignment.RIGHT));
        // A literal TextElement takes its string directly, without a format; the spaces inside " 1
        // = " are the only separators between the DCC currency and the local currency.
        dccRate.add(new CustomReceiptFormatter.TextElement(" 1 = ", CustomReceiptFormatter.TextAlignment.RIGHT));
        dccRate.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.RIGHT));
        // This lone space keeps FIELD_CURRENCY from running into FIELD_RATE_DCC.
        dccRate.add(new CustomReceiptFormatter.TextElement(" ", CustomReceiptFormatter.TextAlignment.RIGHT));
        dccRate.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_RATE_DCC, CustomReceiptFormatter.TextAlignment.RIGHT));
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccRate));

        // footer
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC));
        // The DCC footer is a conditional spacer followed by the centered FIELD_DCC_DISCLAIMER, so
        // the disclaimer is set off from the rate row.
        List<CustomReceiptFormatter.TextElement> dccFooter = new ArrayList<CustomReceiptFormatter.TextElement>();
        // CENTER alignment is used here, as for the partial-approval text and the footer
        // disclaimer; the installment disclaimer uses LEFT.
        dccFooter.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_DCC_DISCLAIMER, CustomReceiptFormatter.TextAlignment.CENTER));
        dcc.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.DCC, dccFooter));

        /*
         * Installment block
         */
        List<CustomReceiptFormatter.LineFormat> installment = new ArrayList<CustomReceiptFormatter.LineFormat>();

        // header
        List<CustomReceiptFormatter.TextElement> installmentHeader = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The installment header is framed by two INSTALLMENT spacer rows, one before and one
        // after it. The element list above is created first but attached only after the first
        // spacer, so the spacer still comes first in the list.
        installment.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.INSTALLMENT));
        // The "%s" format has no colon, because the header is a title rather than a label for a
        // value.
        installmentHeader.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.INSTALLMENT_PAYMENT, "%s", CustomReceiptFormatter.TextAlignment.LEFT));
        installment.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.INSTALLMENT, installmentHeader));
        installment.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.INSTALLMENT));

        // number of installments
        List<CustomReceiptFormatter.TextElement> installmentNumber = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The installment count label uses "%s:" without a trailing space, matching the DCC labels
        // rather than the ECR ones.
        installmentNumber.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.NO_INSTALLMENTS, "%s:", CustomReceiptFormatter.TextAlignment.LEFT));
        installmentNumber.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_NUMBER_OF_INSTALLMENTS, CustomReceiptFormatter.TextAlignment.RIGHT));
        installment.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.INSTALLMENT, installmentNumber));

        // installment disclaimer
        List<CustomReceiptFormatter.TextElement> installmentInfo = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The installment disclaimer is a single LEFT cell; this block is spliced into the
        // cardholder receipt only.
        installmentInfo.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_INSTALLMENT_DISCLAIMER, CustomReceiptFormatter.TextAlignment.LEFT));
        installment.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.INSTALLMENT, installmentInfo));

        // footer disclaimer
        List<CustomReceiptFormatter.LineFormat> footer = new ArrayList<CustomReceiptFormatter.LineFormat>();
        // The footer block starts with its own element-less FOOTER row. Both receipts also add
        // another FOOTER row right before splicing this list in, so two such rows end up next to
        // each other.
        footer.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.FOOTER));
        List<CustomReceiptFormatter.TextElement> textHost = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The centered FIELD_DISCLAIMER is the last row of both receipts.
        textHost.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_DISCLAIMER, CustomReceiptFormatter.TextAlignment.CENTER));
        footer.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.FOOTER, textHost));

        /*
         * Bottom block with amounts
         */
        List<CustomReceiptFormatter.LineFormat> amountLines = new ArrayList<CustomReceiptFormatter.LineFormat>();

        // blank line
        amountLines.add(new CustomReceiptFormatter.LineFormat());

        // amount of goods / services
        List<CustomReceiptFormatter.TextElement> amountOfGoods = new ArrayList<CustomReceiptFormatter.TextElement>();
        // Each amount row has four cells: a label with "%s " (trailing space, no colon),
        // FIELD_CURRENCY, a literal ":", and the amount on the RIGHT. With currency CHF the left
        // side reads "<label> CHF:".
        amountOfGoods.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AMOUNT_EFT, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountOfGoods.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountOfGoods.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountOfGoods.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_OF_GOODS, CustomReceiptFormatter.TextAlignment.RIGHT));
        // HAS_VALUES_NO_INVALID_FIELD is attached to each of the four optional amount rows (goods,
        // cashback, tip, surcharge), but not to any of the total rows.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HAS_VALUES_NO_INVALID_FIELD, amountOfGoods));

        // amount cashback
        List<CustomReceiptFormatter.TextElement> amountOther = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The cashback row prints FIELD_AMOUNT_OTHER under the AMOUNT_CASHBACK label.
        amountOther.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AMOUNT_CASHBACK, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountOther.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountOther.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountOther.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_OTHER, CustomReceiptFormatter.TextAlignment.RIGHT));
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HAS_VALUES_NO_INVALID_FIELD, amountOther));

        // amount tip
        List<CustomReceiptFormatter.TextElement> amountTip = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The tip row repeats the same four-cell pattern with FIELD_AMOUNT_TIP.
        amountTip.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AMOUNT_TIP, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTip.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountTip.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTip.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_TIP, CustomReceiptFormatter.TextAlignment.RIGHT));
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HAS_VALUES_NO_INVALID_FIELD, amountTip));

        // surcharge amount
        List<CustomReceiptFormatter.TextElement> amountSurcharge = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The surcharge row is the last of the optional amounts, using FIELD_SURCHARGE_AMOUNT.
        amountSurcharge.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.SURCHARGE_AMOUNT, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountSurcharge.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountSurcharge.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountSurcharge.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_SURCHARGE_AMOUNT, CustomReceiptFormatter.TextAlignment.RIGHT));
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HAS_VALUES_NO_INVALID_FIELD, amountSurcharge));

        // An element-less row tagged HAS_ADDITIONAL_AMOUNTS separates the optional amounts from
        // the total rows that follow.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HAS_ADDITIONAL_AMOUNTS));

        // amount total
        List<CustomReceiptFormatter.TextElement> amountTotal = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The plain total uses the TOTAL_EFT label with FIELD_AMOUNT.
        amountTotal.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TOTAL_EFT, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotal.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotal.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotal.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT, CustomReceiptFormatter.TextAlignment.RIGHT));
        // NO_PARTIAL_APPROVAL on this row and PARTIAL_APPROVAL on the next four split the total
        // section into two alternative sets of rows.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.NO_PARTIAL_APPROVAL, amountTotal));

        List<CustomReceiptFormatter.TextElement> amountTotalPartial = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The partial total uses the AMOUNT_TOTAL label with FIELD_AMOUNT_TOTAL, a different label
        // and field from the plain total above.
        amountTotalPartial.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AMOUNT_TOTAL, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotalPartial.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotalPartial.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountTotalPartial.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_TOTAL, CustomReceiptFormatter.TextAlignment.RIGHT));
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL, amountTotalPartial));

        // amount authorized
        List<CustomReceiptFormatter.TextElement> approved = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The approved row prints FIELD_AMOUNT, the same value the plain total row shows, but
        // under the APPROVED label.
        approved.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.APPROVED, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        approved.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        approved.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        approved.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT,
                CustomReceiptFormatter.TextAlignment.RIGHT));
        // This row is tagged PARTIAL_APPROVAL like the partial total, so both belong to the
        // partial set.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL, approved));

        // A PARTIAL_APPROVAL spacer sits between the approved amount and the amount due.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL));

        // The amount due row closes amountLines with FIELD_AMOUNT_DUE; amountLines is spliced into
        // both receipts right after their card and transaction rows.
        List<CustomReceiptFormatter.TextElement> amountDueLine = new ArrayList<CustomReceiptFormatter.TextElement>();
        amountDueLine.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.AMOUNT_DUE, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        amountDueLine.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        amountDueLine.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
        amountDueLine.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_DUE, CustomReceiptFormatter.TextAlignment.RIGHT));
        // This is the last row of amountLines; anything added after it lands between the amounts
        // and the host text on both receipts.
        amountLines.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.PARTIAL_APPROVAL, amountDueLine));

        /*
         * Merchant receipt
         */
        List<CustomReceiptFormatter.LineFormat> merchantReceipt = new ArrayList<CustomReceiptFormatter.LineFormat>();
        // logo
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HEADER));
        // header ECR
        merchantReceipt.addAll(ecrInfo);
        // blank line
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat());
        // tender, card type
        List<CustomReceiptFormatter.TextElement> tender = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The merchant list order is: HEADER row, ecrInfo, blank, tender, product, card number
        // with entry mode, account type, expiry, blank, trxInfo, encrypted card line, amounts,
        // host text, dcc, signature, footer.
        tender.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.TRANSACTION_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
        tender.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TENDER_OR_BRAND_NAME, CustomReceiptFormatter.TextAlignment.RIGHT));
        // The tender row puts TRANSACTION_TYPE on the LEFT and FIELD_TENDER_OR_BRAND_NAME on the
        // RIGHT.
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(tender));

        List<CustomReceiptFormatter.TextElement> product = new ArrayList<CustomReceiptFormatter.TextElement>();
        // Both cells of the merchant product row are LEFT aligned, and only the merchant version
        // carries the PRODUCT label.
        product.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.PRODUCT, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        product.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_PRODUCT_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(product));
        // card information line (masked pan/pos entry mode)
        List<CustomReceiptFormatter.TextElement> cardinfo0Line = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The merchant receipt uses FIELD_CARD_NUMBER_PRINTABLE_MERCHANT, while the cardholder
        // receipt uses the _CARDHOLDER variant; the POS entry mode goes RIGHT on the same row.
        cardinfo0Line.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_NUMBER_PRINTABLE_MERCHANT,
                CustomReceiptFormatter.TextAlignment.LEFT));
        cardinfo0Line.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_POS_ENTRY_MODE, CustomReceiptFormatter.TextAlignment.RIGHT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(cardinfo0Line));
        // account type
        List<CustomReceiptFormatter.TextElement> acctype = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The account type row is built identically on both receipts, but from separate element
        // lists.
        acctype.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ACCOUNT_TYPE, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        acctype.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ACCOUNT_TYPE, CustomReceiptFormatter.TextAlignment.RIGHT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(acctype));
        // expiry date
        List<CustomReceiptFormatter.TextElement> expdate = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The expiry date row exists only on the merchant receipt.
        expdate.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.EXPIRATION_DATE, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        expdate.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_EXPIRY_DATE, CustomReceiptFormatter.TextAlignment.RIGHT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(expdate));
        // This blank line separates the card rows from the shared transaction block.
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat());
        // transaction information block
        merchantReceipt.addAll(trxInfo);
        // card info line 2 pan index
        List<CustomReceiptFormatter.TextElement> cardInfoLine1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The encrypted card line appears only on the merchant receipt. Its RIGHT side is the key
        // index, a literal "/", and the DOL index in that order, so the values 3 and 7 read "3/7".
        cardInfoLine1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_NUMBER_ENC, CustomReceiptFormatter.TextAlignment.LEFT));
        cardInfoLine1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_KEY_PAN_RECEIPT_INDEX,
                CustomReceiptFormatter.TextAlignment.RIGHT));
        // This literal separator is the only text between the two index fields.
        cardInfoLine1.add(new CustomReceiptFormatter.TextElement("/", CustomReceiptFormatter.TextAlignment.RIGHT));
        cardInfoLine1.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_PAN_RECEIPT_DOL_INDEX, CustomReceiptFormatter.TextAlignment.RIGHT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(cardInfoLine1));
        // footer amounts
        merchantReceipt.addAll(amountLines);
        // host response merchant text
        List<CustomReceiptFormatter.TextElement> hostResponseMerchant = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The host response text for the merchant follows the amounts and comes before the DCC
        // block.
        hostResponseMerchant.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_HOST_MERCHANT_TEXT,
                CustomReceiptFormatter.TextAlignment.LEFT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(hostResponseMerchant));

        // dcc
        merchantReceipt.addAll(dcc);
        // Signature
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE));
        // Two consecutive SIGNATURE spacer rows come before the dashed line.
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE));
        List<CustomReceiptFormatter.TextElement> textSeparatorSignature = new ArrayList<CustomReceiptFormatter.TextElement>();
        textSeparatorSignature.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.DASHED_LINE, CustomReceiptFormatter.TextAlignment.LEFT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE, textSeparatorSignature));
        List<CustomReceiptFormatter.TextElement> textSignature = new ArrayList<CustomReceiptFormatter.TextElement>();
        // "Signature" is a literal string, not a TranslatedText, so it is printed the same in
        // every language.
        textSignature.add(new CustomReceiptFormatter.TextElement("Signature", CustomReceiptFormatter.TextAlignment.LEFT));
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE, textSignature));
        // Footer
        merchantReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.FOOTER));
        // This is the shared footer list, also appended to the cardholder receipt.
        merchantReceipt.addAll(footer);
        // set merchant receipt
        setLineFormatsMerchant(merchantReceipt);

        // The cardholder list differs from the merchant one: it adds a titled banner, drops the
        // expiry and encrypted card rows, uses the cardholder card number and host text fields,
        // and adds the installment block after dcc.
        List<CustomReceiptFormatter.LineFormat> cardholderReceipt = new ArrayList<CustomReceiptFormatter.LineFormat>();
        // logo
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.HEADER));
        List<CustomReceiptFormatter.TextElement> cardholderL1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // "*** %s ***" wraps the translated CARDHOLDER text in asterisks, for example "*** <text>
        // ***", centered.
        cardholderL1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.CARDHOLDER, "*** %s ***", CustomReceiptFormatter.TextAlignment.CENTER));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(cardholderL1));
        // This blank line separates the banner from the ECR header.
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat());
        // header ECR
        cardholderReceipt.addAll(ecrInfo);
        // blank line
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat());
        // tender, card type
        List<CustomReceiptFormatter.TextElement> tender1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The tender row matches the merchant one but uses its own element list.
        tender1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.TRANSACTION_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
        tender1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TENDER_OR_BRAND_NAME, CustomReceiptFormatter.TextAlignment.RIGHT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(tender1));
        // The cardholder product row has no PRODUCT label, just the LEFT product type.
        List<CustomReceiptFormatter.TextElement> product1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        product1.add(
                new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_PRODUCT_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(product1));
        // card information line 1
        List<CustomReceiptFormatter.TextElement> cardinfo0Line1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The card number row holds only FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER; there is no POS
        // entry mode cell here.
        cardinfo0Line1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER,
                CustomReceiptFormatter.TextAlignment.LEFT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(cardinfo0Line1));
        // account type
        List<CustomReceiptFormatter.TextElement> acctype1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The account type row is the same as on the merchant receipt.
        acctype1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ACCOUNT_TYPE, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
        acctype1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ACCOUNT_TYPE, CustomReceiptFormatter.TextAlignment.RIGHT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(acctype1));
        // blank line
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat());
        // transaction information block
        cardholderReceipt.addAll(trxInfo);

        // footer amounts
        cardholderReceipt.addAll(amountLines);
        // host response cardholder text
        List<CustomReceiptFormatter.TextElement> hostResponseMerchant1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // Although the variable is named hostResponseMerchant1, it holds
        // FIELD_HOST_CARDHOLDER_TEXT.
        hostResponseMerchant1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_HOST_CARDHOLDER_TEXT,
                CustomReceiptFormatter.TextAlignment.LEFT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(hostResponseMerchant1));
        // dcc
        cardholderReceipt.addAll(dcc);
        // installment
        cardholderReceipt.addAll(installment);
        // Signature
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE));
        // The installment list is spliced just before this signature section, so installments
        // appear only on the cardholder receipt, after dcc.
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE));
        List<CustomReceiptFormatter.TextElement> textSepartorSignature1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        textSepartorSignature1.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.DASHED_LINE, CustomReceiptFormatter.TextAlignment.LEFT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE, textSepartorSignature1));
        List<CustomReceiptFormatter.TextElement> textSignature1 = new ArrayList<CustomReceiptFormatter.TextElement>();
        // The literal "Signature Merchant" is untranslated, like "Signature" on the merchant
        // receipt.
        textSignature1.add(new CustomReceiptFormatter.TextElement("Signature Merchant", CustomReceiptFormatter.TextAlignment.LEFT));
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.SIGNATURE, textSignature1));
        // Footer
        cardholderReceipt.add(new CustomReceiptFormatter.LineFormat(CustomReceiptFormatter.Condition.FOOTER));
        // This adds the same footer list objects that the merchant receipt already holds.
        cardholderReceipt.addAll(footer);
        // set cardholder receipt
        setLineFormatsCardholder(cardholderReceipt);

        // The saldo layout is short: an unconditional blank line, then one unconditional balance
        // row.
        List<CustomReceiptFormatter.LineFormat> saldoReceipt = new ArrayList<CustomReceiptFormatter.LineFormat>();
        saldoReceipt.add(new CustomReceiptFormatter.LineFormat());
        List<CustomReceiptFormatter.TextElement> saldoText = new ArrayList<CustomReceiptFormatter.TextElement>();
        // Unlike the amount rows, there is no literal ":" cell: the SALDO label with "%s ", then
        // FIELD_CURRENCY on the LEFT and FIELD_AMOUNT_SALDO on the RIGHT.
        saldoText.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.SALDO, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
        saldoText.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
        saldoText.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT_SALDO, CustomReceiptFormatter.TextAlignment.RIGHT));
        saldoReceipt.add(new CustomReceiptFormatter.LineFormat(saldoText));
        // This is the last setter call; it runs only on the fallback path taken after an
        // IOException.
        setLineFormatsSaldo(saldoReceipt);
    }
}
