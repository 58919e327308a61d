/*
 * Carries the text and settings for a status screen: a title and content text, a boxed status and
 * current page, and strings qrCodeText, mobileText, anonyouslyText, logo, donationModel,
 * printReceipts and swipeCard. The eleven-argument constructor fills every field in one call, and
 * each field also has its own getter and setter. Title and content are declared apart from the
 * rest, but all are plain fields with no checks, so any of them may be null.
 */
package caltevex.velrabex.base.entity;

public class StatusTextEntity {
    private String statusContentText;
    private String statusTitleText;

    public void setAnonyouslyText(String anonyouslyText) {
        this.anonyouslyText = anonyouslyText;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setDonationModel(String donationModel) {
        this.donationModel = donationModel;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMobileText(String mobileText) {
        this.mobileText = mobileText;
    }

    public void setPrintReceipts(String printReceipts) {
        this.printReceipts = printReceipts;
    }

    public void setQrCodeText(String qrCodeText) {
        this.qrCodeText = qrCodeText;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSwipeCard(String swipeCard) {
        this.swipeCard = swipeCard;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public String getQrCodeText() {
        return qrCodeText;
    }

    public String getMobileText() {
        return mobileText;
    }

    public String getAnonyouslyText() {
        return anonyouslyText;
    }

    public String getLogo() {
        return logo;
    }

    public String getDonationModel() {
        return donationModel;
    }

    public String getPrintReceipts() {
        return printReceipts;
    }

    public String getSwipeCard() {
        return swipeCard;
    }

    /**
     * status and currentPage are boxed, so getStatus and getCurrentPage can return null, and
     * unboxing either into an int would then throw.
     */
    private Integer status;
    private Integer currentPage;
    private String qrCodeText;
    private String mobileText;
    private String anonyouslyText;
    private String logo;
    private String donationModel;
    private String printReceipts;
    private String swipeCard;


    /**
     * Title comes before content here, the reverse of the field declarations, and the two Integers
     * sit between content and the strings; swapping two string arguments still compiles, so
     * callers must keep this order.
     */
    public StatusTextEntity(String statusTitleText, String statusContentText,
                            Integer status,Integer currentPage,String qrCodeText,
                            String mobileText,
                            String anonyouslyText,
                            String logo,
                            String donationModel,
                            String printReceipts,
                            String swipeCard) {
        this.statusTitleText = statusTitleText;
        this.statusContentText = statusContentText;
        this.status = status;
        this.currentPage = currentPage;
        this.qrCodeText = qrCodeText;
        this.mobileText = mobileText;
        this.anonyouslyText = anonyouslyText;
        this.logo = logo;
        this.donationModel = donationModel;
        this.printReceipts = printReceipts;
        this.swipeCard = swipeCard;
    }

    public String getStatusTitleText() {
        return statusTitleText;
    }

    public void setStatusTitleText(String statusTitleText) {
        this.statusTitleText = statusTitleText;
    }

    public String getStatusContentText() {
        return statusContentText;
    }

    public void setStatusContentText(String statusContentText) {
        this.statusContentText = statusContentText;
    }
}
