/*
 * Mutable holder for payment settings: a card-swipe group and two on/off selections for printing
 * and donation. Each is a nested object whose flags are strings rather than booleans, so readers
 * must compare text. Getters return the nested objects as stored, so a caller that changes one
 * changes this entity. Any of the three may be null until its setter is called.
 */
package com.torlarex.data.entity;

public class PaymentMethodEntity {

    /**
     * Although the names start with "is", these fields hold objects. The accessors, such as
     * getIsSwipeCardEnabled, therefore return the nested entity, not a boolean.
     */
    private SwipeCardEntity isSwipeCardEnabled;
    private IsSelectedEntity isPrintingEnabled;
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

    public SwipeCardEntity getIsSwipeCardEnabled() {
        return isSwipeCardEnabled;
    }

    /**
     * Holds a single string selection flag and is used as the type of both the printing and the
     * donation settings.
     */
    public static class IsSelectedEntity {
        private String isSelected;

        public void setIsSelected(String isSelected) {
            this.isSelected = isSelected;
        }

        public String getIsSelected() {
            return isSelected;
        }
    }

    /**
     * Card-swipe settings: two string flags, a tip text, and two strings that name a library and
     * an implementation class. This class only stores those names; nothing here loads or checks
     * them.
     */
    public static class SwipeCardEntity {
        private String isSelected;
        private String isPrint;
        private String tip;
        private String swipeCardNameJavaLib;
        private String swipeCardImplementationClass;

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
