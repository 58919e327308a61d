/*
 * Sets up receipt layouts for a formatter that first tries to load a delegate in its constructor.
 * Only when that load throws IOException does it log the failure at SEVERE and build its own
 * layouts in code. buildFormatter assembles lists of LineFormat objects, each holding a Condition,
 * an ordered list of TextElements, or both; an element is a literal string, a translated label
 * with a format pattern, or a field placeholder, each with an alignment. The amount lines and the
 * DCC lines are built once and spliced into both the merchant and the cardholder lists. The
 * merchant, cardholder and saldo lists are then handed to the three setters inherited from
 * DelegatableReceiptFormatter.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.receipts.CustomReceiptFormatter.Condition;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TranslatedText;
import com.velneria.timapi.Terminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares a constructor and one private method; delegate handling and storage of the line-format
 * lists sit in DelegatableReceiptFormatter.
 */
public class UltraCompactReceiptFormatter extends DelegatableReceiptFormatter {
    public UltraCompactReceiptFormatter() {
        // The superclass constructor runs before loadDelegate or any of the setters used by
        // buildFormatter are called.
        super();
        try
        {
            // If loadDelegate returns normally, buildFormatter is never called and this class
            // installs none of the layouts below.
            loadDelegate(4);
        }
        catch (IOException e)
        {
            // The exception is logged and not rethrown, so the object is still constructed when
            // loading fails.
            Logger.getLogger(Terminal.LOGGER_NAME).log(Level.SEVERE, "Failed loading RDF", e);
            // Fallback path: the layouts are built in code only after the delegate load has
            // failed.
            buildFormatter();
        }
    }

    /**
     * Builds five local lists and passes three of them to setters; amountLf and dccLf exist only
     * to be appended into both the merchant and the cardholder lists.
     */
    private void buildFormatter() {
        // Used only as the third argument of the two ECR-info line formats, one per receipt, so
        // changing it affects both receipts.
        int privateAccountWidth = 42;

        ////////////////////////////////////////////////////////////////////////////////
        // Line formatting for the AMOUNT section of the receipt:
        List<LineFormat> amountLf = new ArrayList<>();
        // A fresh list is assigned to fmt for every line instead of clearing it, so a LineFormat
        // that keeps the list it was given never sees later elements.
        List<TextElement  > fmt;

        // EFT EUR: 1234.56
        fmt = new ArrayList<>();
        // The "%s " pattern leaves a space between the label and the currency; a separate ":"
        // element follows, and only the amount field is right-aligned.
        fmt.add(new TextElement(TranslatedText.AMOUNT_EFT, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_OF_GOODS, TextAlignment.RIGHT));
        // The first four amount lines share HAS_VALUES_NO_INVALID_FIELD; the last four use
        // partial-approval conditions instead.
        amountLf.add(new  LineFormat(Condition.HAS_VALUES_NO_INVALID_FIELD, fmt));

        // Cashback EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.AMOUNT_CASHBACK, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_OTHER, TextAlignment.RIGHT));
        amountLf.add(new  LineFormat(Condition.HAS_VALUES_NO_INVALID_FIELD, fmt));

        // Tip EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.AMOUNT_TIP, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_TIP, TextAlignment.RIGHT));
        amountLf.add(new  LineFormat(Condition.HAS_VALUES_NO_INVALID_FIELD, fmt));

        // Surcharge EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.SURCHARGE_AMOUNT, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_SURCHARGE_AMOUNT, TextAlignment.RIGHT));
        amountLf.add(new  LineFormat(Condition.HAS_VALUES_NO_INVALID_FIELD, fmt));

        // Total EFT EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.TOTAL_EFT, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT, TextAlignment.RIGHT));
        // NO_PARTIAL_APPROVAL here, PARTIAL_APPROVAL on the next three; this line and the Approved
        // line both read FIELD_AMOUNT and differ in label and condition.
        amountLf.add(new  LineFormat(Condition.NO_PARTIAL_APPROVAL, fmt));

        // Total Amount EUR: 1234.56 (only in case of partial approval)
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.AMOUNT_TOTAL, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_TOTAL, TextAlignment.RIGHT));
        // Reads FIELD_AMOUNT_TOTAL, a field no other line in this file uses.
        amountLf.add(new  LineFormat(Condition.PARTIAL_APPROVAL, fmt));

        // Approved EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.APPROVED, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT, TextAlignment.RIGHT));
        amountLf.add(new  LineFormat(Condition.PARTIAL_APPROVAL, fmt));

        // Amount due EUR: 1234.56
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.AMOUNT_DUE, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_DUE, TextAlignment.RIGHT));
        // Last amount line; amountLf now holds eight LineFormat objects, and the same objects are
        // appended to both receipts.
        amountLf.add(new  LineFormat(Condition.PARTIAL_APPROVAL, fmt));


        ////////////////////////////////////////////////////////////////////////////////
        // The DCC section

        List<LineFormat> dccLf = new ArrayList<>();


        // Rate: EUR 1 = EUR 1234.56
        fmt = new ArrayList<>();
        // "%s:" puts the colon directly after the label, unlike the amount lines, which use a
        // separate ":" element; all following elements on this line are right-aligned.
        fmt.add(new TextElement(TranslatedText.RATE, "%s:", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY_DCC, TextAlignment.RIGHT));
        fmt.add(new TextElement(" 1 = ", TextAlignment.RIGHT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.RIGHT));
        fmt.add(new TextElement(" ", TextAlignment.RIGHT));
        fmt.add(new TextElement(TextType.FIELD_RATE_DCC, TextAlignment.RIGHT));
        // Every line in dccLf carries Condition.DCC, so the whole block depends on that one
        // condition.
        dccLf.add(new  LineFormat(Condition.DCC, fmt));

        // Transaction currency
        fmt = new ArrayList<>();
        // A line made of the translated label alone, with no field.
        fmt.add(new TextElement(TranslatedText.TRX_CURR, "%s", TextAlignment.LEFT));
        dccLf.add(new  LineFormat(Condition.DCC, fmt));

        // Total EFT in DCC currency: 1234.56
        fmt = new ArrayList<>();
        // Reuses the TOTAL_EFT label but pairs it with the DCC currency and DCC amount fields
        // instead of FIELD_CURRENCY and FIELD_AMOUNT.
        fmt.add(new TextElement(TranslatedText.TOTAL_EFT, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY_DCC, TextAlignment.LEFT));
        fmt.add(new TextElement(":", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_DCC, TextAlignment.RIGHT));
        dccLf.add(new  LineFormat(Condition.DCC, fmt));

        // Markup: 1234.56%
        fmt = new ArrayList<>();
        // The label is left-aligned with its colon, and the markup field is right-aligned on the
        // same line.
        fmt.add(new TextElement(TranslatedText.MARKUP, "%s:", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_MARKUP_DCC, TextAlignment.RIGHT));
        dccLf.add(new  LineFormat(Condition.DCC, fmt));

        // DCC disclaimer
        fmt = new ArrayList<>();
        // The only centered element in dccLf, and the only one on its line.
        fmt.add(new TextElement(TextType.FIELD_DCC_DISCLAIMER, TextAlignment.CENTER));
        dccLf.add(new  LineFormat(Condition.DCC, fmt));

///////////////////////////////////////////////////////////////////////////////////////
        // Merchant Receipt
        List<LineFormat> lineFormatsMerchant = new ArrayList<>();

        // A condition-only LineFormat with no elements; the cardholder list begins the same way.
        lineFormatsMerchant.add(new  LineFormat(Condition.HEADER));

        // UserID/POS ID/ECR sequence counter, transaction sequence counter
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TextType.USER_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.POS_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ECR_SEQ_CNT, TextAlignment.LEFT));
        // The transaction counter is right-aligned while the user, POS and ECR values are joined
        // with "/" on the left.
        fmt.add(new TextElement(TextType.FIELD_TRX_SEQ_CNT, TextAlignment.RIGHT));
        // The three-argument constructor is used only for this line and its cardholder copy.
        lineFormatsMerchant.add(new  LineFormat(Condition.ECR_INFO_WITH_TRANS_SEQ, fmt, privateAccountWidth));

        // A condition-only line with the same PARTIAL_APPROVAL condition as the centered text line
        // that follows it.
        lineFormatsMerchant.add(new  LineFormat(Condition.PARTIAL_APPROVAL));
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.PARTIAL_APPROVAL, "%s", TextAlignment.CENTER));
        lineFormatsMerchant.add(new  LineFormat(Condition.PARTIAL_APPROVAL, fmt));

        // Transaction type ( + brand name)
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TextType.TRANSACTION_TYPE, TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TENDER_OR_BRAND_NAME, TextAlignment.RIGHT));
        // Built without a Condition, unlike the conditioned lines around it.
        lineFormatsMerchant.add(new  LineFormat(fmt));

        // Product type
        fmt = new ArrayList<>();
        // The merchant product line has a translated label with "%s: "; the cardholder version
        // prints the field alone.
        fmt.add(new TextElement(TranslatedText.PRODUCT, "%s: ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CARD_PRODUCT_TYPE, TextAlignment.LEFT));
        lineFormatsMerchant.add(new LineFormat(fmt));

        // Card ref
        fmt = new ArrayList<>();
        // The whole card reference is one line, wrapped in "#" and using "/" and "*" as
        // separators. The merchant version also has POS entry mode, expiry date, FIELD_ACT_ID and
        // FIELD_CARD_NUMBER_ENC, which the cardholder version omits.
        fmt.add(new TextElement("#", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CARD_NUMBER_PRINTABLE_MERCHANT, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_POS_ENTRY_MODE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CARD_EXPIRY_DATE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ACT_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AID, TextAlignment.LEFT));
        fmt.add(new TextElement("*", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRX_SEQ_CNT, TextAlignment.LEFT));
        // Placed straight after FIELD_TRX_SEQ_CNT with no literal separator between them, then "*"
        // before the reference number.
        fmt.add(new TextElement(TextType.FIELD_ORIGINAL_TRANS_SEQ_SEP, TextAlignment.LEFT));
        fmt.add(new TextElement("*", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRX_REF_NUM, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AUTH_CODE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ACQ_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CARD_NUMBER_ENC, TextAlignment.LEFT));
        fmt.add(new TextElement("#", TextAlignment.LEFT));
        lineFormatsMerchant.add(new  LineFormat(fmt));

        // Amount

        lineFormatsMerchant.addAll(amountLf);

        // Host provided text after payment details for merchant receipt
        fmt = new ArrayList<>();
        // The merchant host text is placed between the shared amount block and the shared DCC
        // block.
        fmt.add(new TextElement(TextType.FIELD_HOST_MERCHANT_TEXT, TextAlignment.LEFT));
        lineFormatsMerchant.add(new  LineFormat(fmt));

        // The same LineFormat objects from dccLf are later added to the cardholder list too, so
        // editing one of them changes both receipts.
        lineFormatsMerchant.addAll(dccLf);


        // Two condition-only SIGNATURE lines come before the dashed line.
        lineFormatsMerchant.add(new  LineFormat(Condition.SIGNATURE));
        lineFormatsMerchant.add(new  LineFormat(Condition.SIGNATURE));

        fmt = new ArrayList<>();
        fmt.add(new TextElement(TextType.DASHED_LINE, TextAlignment.LEFT));
        lineFormatsMerchant.add(new  LineFormat(Condition.SIGNATURE, fmt));
        fmt = new ArrayList<>();
        // A literal string, not a TranslatedText, so this caption is not translated.
        fmt.add(new TextElement("Signature", TextAlignment.LEFT));
        lineFormatsMerchant.add(new  LineFormat(Condition.SIGNATURE, fmt));

        // Two condition-only FOOTER lines close the merchant list.
        lineFormatsMerchant.add(new  LineFormat(Condition.FOOTER));
        lineFormatsMerchant.add(new  LineFormat(Condition.FOOTER));

        // Must run after every add above, since all of them write to the list passed here.
        setLineFormatsMerchant(lineFormatsMerchant);

///////////////////////////////////////////////////////////////////////////////////////
        // Cardholder Receipt
        List<LineFormat> lineFormatsCardholder = new ArrayList<>();

        // The cardholder list repeats the merchant structure: header, ECR info, partial approval,
        // type, product, card reference, amounts, host text, DCC, signature and footer.
        lineFormatsCardholder.add(new  LineFormat(Condition.HEADER));
        // UserID/POS ID/ECR sequence counter, transaction sequence counter
        fmt = new ArrayList<>();;
        fmt.add(new TextElement(TextType.USER_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.POS_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ECR_SEQ_CNT, TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRX_SEQ_CNT, TextAlignment.RIGHT));
        // Same elements and width as the merchant ECR line, but built as separate objects, so the
        // two can be changed independently.
        lineFormatsCardholder.add(new  LineFormat(Condition.ECR_INFO_WITH_TRANS_SEQ, fmt, privateAccountWidth));

        lineFormatsCardholder.add(new  LineFormat(Condition.PARTIAL_APPROVAL));
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TranslatedText.PARTIAL_APPROVAL, "%s", TextAlignment.CENTER));
        lineFormatsCardholder.add(new  LineFormat(Condition.PARTIAL_APPROVAL, fmt));

        // Transaction type
        fmt = new ArrayList<>();
        fmt.add(new TextElement(TextType.TRANSACTION_TYPE, TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TENDER_OR_BRAND_NAME, TextAlignment.RIGHT));
        lineFormatsCardholder.add(new  LineFormat(fmt));

        // Product type
        fmt = new ArrayList<>();
        // Product type with no label, unlike the merchant line.
        fmt.add(new TextElement(TextType.FIELD_CARD_PRODUCT_TYPE, TextAlignment.LEFT));
        lineFormatsCardholder.add(new LineFormat(fmt));

        // Card ref
        fmt = new ArrayList<>();
        fmt.add(new TextElement("#", TextAlignment.LEFT));
        // Uses the cardholder printable card number and leaves out POS entry mode, expiry date,
        // FIELD_ACT_ID and FIELD_CARD_NUMBER_ENC.
        fmt.add(new TextElement(TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AID, TextAlignment.LEFT));
        fmt.add(new TextElement("*", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRX_SEQ_CNT, TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ORIGINAL_TRANS_SEQ_SEP, TextAlignment.LEFT));
        fmt.add(new TextElement("*", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_TRX_REF_NUM, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AUTH_CODE, TextAlignment.LEFT));
        fmt.add(new TextElement("/", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_ACQ_ID, TextAlignment.LEFT));
        fmt.add(new TextElement("#", TextAlignment.LEFT));
        lineFormatsCardholder.add(new  LineFormat(fmt));

        // Amount
        lineFormatsCardholder.addAll(amountLf);

        // Host provided text after payment details for cardholder receipt
        fmt = new ArrayList<>();
        // Reads FIELD_HOST_CARDHOLDER_TEXT in place of the merchant host text field.
        fmt.add(new TextElement(TextType.FIELD_HOST_CARDHOLDER_TEXT, TextAlignment.LEFT));
        lineFormatsCardholder.add(new  LineFormat(fmt));

        // Appends the same DCC LineFormat objects already in the merchant list.
        lineFormatsCardholder.addAll(dccLf);

        lineFormatsCardholder.add(new  LineFormat(Condition.SIGNATURE));
        lineFormatsCardholder.add(new  LineFormat(Condition.SIGNATURE));

        fmt = new ArrayList<>();
        fmt.add(new TextElement(TextType.DASHED_LINE, TextAlignment.LEFT));
        lineFormatsCardholder.add(new  LineFormat(Condition.SIGNATURE, fmt));

        fmt = new ArrayList<>();
        // The cardholder copy uses a different literal caption from the merchant copy, and it is
        // not translated either.
        fmt.add(new TextElement("Signature Merchant", TextAlignment.LEFT));
        lineFormatsCardholder.add(new  LineFormat(Condition.SIGNATURE, fmt));

        lineFormatsCardholder.add(new  LineFormat(Condition.FOOTER));
        lineFormatsCardholder.add(new  LineFormat(Condition.FOOTER));

        // Installs the cardholder list once all of its lines have been appended.
        setLineFormatsCardholder(lineFormatsCardholder);

//////////////////////////////////////////////////////////////////////////////
        // Saldo receipt

        List<LineFormat> lineFormatsSaldo = new ArrayList<>();
        // A LineFormat built with no arguments, ahead of the single saldo amount line.
        lineFormatsSaldo.add(new LineFormat());
        //  Saldo EUR 1234,56
        fmt = new ArrayList<>();
        // Unlike the amount lines, there is no ":" element: label, space and currency are on the
        // left, and FIELD_AMOUNT_SALDO is right-aligned.
        fmt.add(new TextElement(TranslatedText.SALDO, "%s ", TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT));
        fmt.add(new TextElement(TextType.FIELD_AMOUNT_SALDO, TextAlignment.RIGHT));
        lineFormatsSaldo.add(new LineFormat(fmt));
        // The saldo list uses neither the shared amount block nor the DCC block, and has no
        // header, signature or footer lines.
        setLineFormatsSaldo(lineFormatsSaldo);
    }
}
