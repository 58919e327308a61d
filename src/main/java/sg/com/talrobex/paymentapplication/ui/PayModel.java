/*
 * Plain mutable description of a tile. A new instance has a null name, logo 0 and wallet false.
 */
package sg.com.talrobex.paymentapplication.ui;

/**
 * A payment method offered on the screen: its name, its logo and whether it is a wallet.
 */
public class PayModel {

    private String mPayName;
    /**
     * Holds a drawable resource id: PayAdapter passes it to
     * setCompoundDrawablesWithIntrinsicBounds.
     */
    private int mPayPath;
    private boolean wallet;

    public String getmPayName() {
        return mPayName;
    }

    public void setmPayName(String mPayName) {
        this.mPayName = mPayName;
    }

    public int getmPayPath() {
        return mPayPath;
    }

    public void setmPayPath(int mPayPath) {
        this.mPayPath = mPayPath;
    }

    public boolean isWallet() {
        return wallet;
    }

    public void setWallet(boolean wallet) {
        this.wallet = wallet;
    }
}
