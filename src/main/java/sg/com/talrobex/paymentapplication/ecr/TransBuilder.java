/*
 * Shared factory for request data. A sale gets a new time-based command identifier and its amount,
 * while an inquiry reuses the identifier of the sale it asks about.
 */
package sg.com.talrobex.paymentapplication.ecr;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sg.com.talrobex.paymentapplication.model.TransRequestData;

/**
 * Builds the data of the requests sent to the terminal.
 */
public class TransBuilder {

    /**
     * Created eagerly and stateless, so every caller shares the one instance.
     */
    private static final TransBuilder instance = new TransBuilder();

    public static TransBuilder getInstance() {
        return instance;
    }

    /**
     * @param amount amount in major units with two decimals, e.g. "12.34"
     * @throws NoSuchAlgorithmException declared for the callers, which handle it
     */
    public TransRequestData getSaleObject(String amount) throws NoSuchAlgorithmException {
        TransRequestData data = new TransRequestData();
        // Locale.US keeps the 14 digits ASCII. The resolution is one second, so two sales built
        // within the same second get the same identifier.
        data.setCommand_identifier(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        data.setAmount(amount);
        return data;
    }

    /**
     * @param traceNumber command identifier of the sale asked about
     */
    public TransRequestData getInquiryObject(String traceNumber) {
        // The amount is never set here and stays null.
        TransRequestData data = new TransRequestData();
        data.setCommand_identifier(traceNumber);
        return data;
    }
}
