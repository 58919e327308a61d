/*
 * Read-only answer data: it has getters only, and each field is null until assigned.
 */
package sg.com.talrobex.paymentapplication.model;

/**
 * The "data" object of the terminal's answer. response_code "00" means approved; custom_data_2
 * carries the terminal's text about the transaction.
 */
public class TransResponse {

    private String response_code;
    private String custom_data_2;

    public String getResponse_code() {
        return response_code;
    }

    public String getCustom_data_2() {
        return custom_data_2;
    }
}
