/*
 * Holds payment and receipt options as three nested settings: printing and donation each hold a
 * single isSelected string, while swipe card adds a print flag, tip text and two strings naming an
 * implementation class and a Java library. All flags are strings, not booleans, and nothing here
 * parses or checks them. The parts are linked only through plain setters and getters, and each
 * field stays null until set.
 */
package caltevex.velrabex.base.entity;

public class PaymentMethodEntity {


    private IsSelectedEntity isPrintingEnabled;
    private SwipeCardEntity isSwipeCardEnabled;
    private IsSelectedEntity isDonationEnabled;

    public void setIsDonationEnabled(IsSelectedEntity isDonationEnabled) {
        this.isDonationEnabled = isDonationEnabled;
    }

    public void setIsPrintingEnabled(IsSelectedEntity isPrintingEnabled) {
        this.isPrintingEnabled = isPrintingEnabled;
    }

    public void setIsSwipeCardEnabled(SwipeCardEntity isSwipeCardEnabled) {
        this.isSwipeCardEnabled = isSwipeCardEnabled;
    }

    public IsSelectedEntity getIsPrintingEnabled() {
        return isPrintingEnabled;
    }

    public IsSelectedEntity getIsDonationEnabled() {
        return isDonationEnabled;
    }

    /**
     * Used for both printing and donation: one string flag whose accepted values are decided by
     * callers, not here.
     */
    public static class IsSelectedEntity{
        public void setIsSelected(String isSelected) {
            this.isSelected = isSelected;
        }

        public String getIsSelected() {
            return isSelected;
        }

        private String isSelected;
    }

    public SwipeCardEntity getIsSwipeCardEnabled() {
        return isSwipeCardEnabled;
    }

    /**
     * Swipe-card settings; its isSelected and isPrint are independent string flags, and the class
     * and library names are only stored, never loaded or resolved here.
     */
    public static class SwipeCardEntity{
        private String isPrint;
        private String isSelected;
        private String swipeCardImplementationClass;
        private String swipeCardNameJavaLib;
        private String tip;

        public void setIsPrint(String isPrint) {
            this.isPrint = isPrint;
        }

        public void setIsSelected(String isSelected) {
            this.isSelected = isSelected;
        }

        public void setSwipeCardImplementationClass(String swipeCardImplementationClass) {
            this.swipeCardImplementationClass = swipeCardImplementationClass;
        }

        public void setSwipeCardNameJavaLib(String swipeCardNameJavaLib) {
            this.swipeCardNameJavaLib = swipeCardNameJavaLib;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public String getSwipeCardNameJavaLib() {
            return swipeCardNameJavaLib;
        }

        public String getIsSelected() {
            return isSelected;
        }

        public String getSwipeCardImplementationClass() {
            return swipeCardImplementationClass;
        }

        public String getTip() {
            return tip;
        }

        public String getIsPrint() {
            return isPrint;
        }
    }

}
