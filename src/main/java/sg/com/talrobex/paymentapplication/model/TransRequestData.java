/*
 * Mutable holder whose fields stay null until their setters are called. Callers decide which
 * fields a request carries.
 */
package sg.com.talrobex.paymentapplication.model;

/**
 * The data of a request to the terminal. A sale carries its amount (major units, two decimals);
 * an inquiry carries only the command identifier of the sale it asks about.
 */
public class TransRequestData {

    /** Identifies the command to the terminal, yyyyMMddHHmmss; kept as the trace number. */
    private String command_identifier;
    /**
     * Stays null for an inquiry, because getInquiryObject only sets the identifier.
     */
    private String amount;

    public String getCommand_identifier() {
        return command_identifier;
    }

    public void setCommand_identifier(String command_identifier) {
        this.command_identifier = command_identifier;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
