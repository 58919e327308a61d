/*
 * Parses the host list text into PayModel tiles. Each tile is flagged as a wallet when its
 * upper-cased name is in WALLETS.
 */
package sg.com.talrobex.paymentapplication.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sg.com.talrobex.paymentapplication.R;
import sg.com.talrobex.paymentapplication.ui.PayModel;

public class UIUtil {

    /** Hosts paid from a wallet rather than a card. */
    private static final List<String> WALLETS = Arrays.asList("ALIPAYDEMO", "EZLINK", "WECHAT", "DASH", "GRAB");

    /**
     * Turns the enabled host list "[Visa,MasterCard,...]" into one payment method per name.
     */
    public static List<PayModel> onLoadEnabledHosts(String hosts) {
        List<PayModel> list = new ArrayList<>();
        // hosts must not be null; trim would throw.
        String names = hosts.trim();
        // One bracket is stripped at each end, and only if present. Bare "A,B" therefore parses
        // the same as "[A,B]".
        if (names.startsWith("[")) {
            names = names.substring(1);
        }
        if (names.endsWith("]")) {
            names = names.substring(0, names.length() - 1);
        }
        for (String name : names.split(",")) {
            // Blank entries are skipped, so "[A, ,B,]" gives just A and B.
            if (AppUtils.isEmpty(name)) {
                continue;
            }
            PayModel payModel = new PayModel();
            payModel.setmPayName(name.trim());
            // The match is by trimmed, upper-cased name, so " a name " in any case still matches
            // its upper-case entry.
            payModel.setWallet(WALLETS.contains(name.trim().toUpperCase()));
            // Every tile gets the same launcher background drawable as its logo.
            payModel.setmPayPath(R.drawable.ic_launcher_background);
            list.add(payModel);
        }
        return list;
    }
}
