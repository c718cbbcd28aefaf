/*
 * Parses one download-type offer-wall entry from server JSON, adding the package id, recommend
 * flag, time left and alert text to the fields shared with Offer. Its status, and whether its
 * package is installed, decide whether it may be listed. A click opens
 * OfferWallDownloadOfferActivity with its id as wall_id.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer to install another app within time_left seconds of accepting it.
 */
public class DownloadOffer extends Offer {
    /**
     * These defaults remain for any keys not reached when parsing stopped early.
     */
    protected int id = 0;
    protected String actionStep = "";
    protected String packageName = "";
    protected boolean recommend = false;
    protected int timeLeft = 0;
    protected String downloadAlert = "";
    protected static int typeNameResource = R.string.offer_download_type;

    /**
     * A missing key stops parsing at that key, and offerValid stays false.
     */
    public DownloadOffer(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.type = json.getString("type");
            this.imageUrl = json.getString("logo_url");
            this.title = json.getString("name");
            this.subTitle1 = json.getString("short_description");
            // Download offers have no second subtitle; it is set to empty text rather than left
            // unset.
            this.subTitle2 = "";
            this.prize = json.getInt("prize");
            this.status = json.getString("status");
            this.actionStep = json.getString("action_step");
            this.description = json.getString("description");
            // Only text exactly equal to true, case-sensitive, sets the flag; TRUE or 1 leave it
            // false.
            this.highlight = json.getString("is_highlight").compareTo("true") == 0;
            this.packageName = json.getString("package_id");
            this.recommend = json.getString("is_recommend").compareTo("true") == 0;
            // setTimeLeft can replace this value later; nothing in this class decrements it.
            this.timeLeft = json.getInt("time_left");
            this.downloadAlert = json.getString("download_alert");
            this.offerValid = true;
        } catch (JSONException e) {
        }
    }

    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallDownloadOfferActivity.class);
        // The started activity receives only the id, not this object.
        intent.putExtra("wall_id", this.getId());
        activity.startActivity(intent);
    }

    /**
     * Listed when accepted, or when available and the app is not installed yet.
     */
    public boolean canShowInList(Activity activity) {
        // offerValid is checked first. A status other than accept or available hides the offer
        // whatever is installed, while accept shows it even when the package is installed.
        return offerValid && (status.equals("accept")
                || (status.equals("available") && !Util.isAppInstalled(activity, packageName)));
    }

    public int getId() {
        return id;
    }

    public String getActionStep() {
        return actionStep;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getDownloadAlert() {
        return downloadAlert;
    }

    public static String getTypeName() {
        return Language.show(typeNameResource);
    }
}
