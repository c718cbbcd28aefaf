package com.valviren.sdk;

import android.app.Activity;

/**
 * One entry of the offer wall, built by a subclass from the server's JSON. Statuses are available,
 * accept, redeem and complete.
 */
public abstract class Offer {
    protected String imageUrl = "";
    protected String title = "";
    protected String subTitle1 = "";
    protected String subTitle2 = "";
    protected String description = "";
    protected String status = "";
    protected String type = "";
    protected int prize = 0;
    protected boolean highlight = false;
    /**
     * Set by the subclass only when every key of its JSON parsed.
     */
    protected boolean offerValid = false;

    public abstract void onClickInList(Activity activity);

    /**
     * Listed when valid and either available or accepted.
     */
    public boolean canShowInList(Activity activity) {
        return offerValid && (status.equals("available") || status.equals("accept"));
    }

    /**
     * An accepted or redeemable offer shows Redeem, any other status shows Do.
     */
    public String getStatusText(Activity activity) {
        if (status.equals("accept") || status.equals("redeem")) {
            return Language.show(R.string.btn_redeem);
        }
        return Language.show(R.string.btn_do);
    }

    public int getStatusBackgroundColor(Activity activity) {
        return 0xff11BA00;
    }

    public String getPrizeTag() {
        return Util.coinAbbreviation(prize) + " " + TouchSdk.getUnit();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle1() {
        return subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPrize() {
        return prize;
    }
}
