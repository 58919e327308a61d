/*
 * Null, empty and whitespace-only text all count as empty.
 */
package sg.com.talrobex.paymentapplication.utils;

public class AppUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
