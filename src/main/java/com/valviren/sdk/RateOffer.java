/*
 * Holds a rate-type offer parsed from JSON and decides how its list button looks. The constructor
 * copies the server fields and marks the offer valid. getStatusText and getStatusBackgroundColor
 * map the status plus the shared isDone flag to a label and a color, keeping the base class values
 * for other statuses. onClickInList opens OfferWallRateOfferActivity.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class RateOffer extends Offer {
    /**
     * Static, so one flag is shared by every RateOffer instance; once it is set, offers with
     * status accept show the redeem label and color.
     */
    static boolean isDone = false;
    protected String packageName = "";
    protected String actionStep = "";
    private ProgressDialog progressDialog;
    protected static int typeNameResource = R.string.offer_rate_type;

    public RateOffer(JSONObject json) {
        try {
            this.imageUrl = json.getString("logo_url");
            this.title = json.getString("name");
            this.subTitle1 = json.getString("short_description");
            this.subTitle2 = "";
            this.prize = json.getInt("prize");
            this.actionStep = json.getString("action_step");
            this.status = json.getString("status");
            this.type = json.getString("type");
            if (json.getString("is_highlight").compareTo("true") == 0) {
                this.highlight = true;
            } else {
                this.highlight = false;
            }
            this.packageName = json.getString("package_id");
            // Reached only when every key above was present. A missing key throws, the exception
            // is swallowed, and offerValid is left unchanged while the fields read before the
            // failure stay set.
            this.offerValid = true;
        } catch (JSONException e) {
        }
    }

    public String getActionStep() {
        return this.actionStep;
    }

    public void setActionStep(String actionStep) {
        this.actionStep = actionStep;
    }

    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallRateOfferActivity.class);
        activity.startActivity(intent);
    }

    public String getStatusText(Activity activity) {
        String text = super.getStatusText(activity);
        // Status accept maps to redeem or rate depending on isDone, and available maps to the do
        // label; any other status keeps the base class text.
        if (this.getStatus().compareTo("accept") == 0) {
            if (isDone) {
                text = Language.show(R.string.btn_redeem);
            } else {
                text = Language.show(R.string.btn_rate);
            }
        } else if (this.getStatus().compareTo("available") == 0) {
            text = Language.show(R.string.btn_do);
        }
        return text;
    }

    public int getStatusBackgroundColor(Activity activity) {
        int color = super.getStatusBackgroundColor(activity);
        if (this.getStatus().compareTo("accept") == 0) {
            if (isDone) {
                color = 0xff49B3D8;
            } else {
                color = 0xff11BA00;
            }
        } else if (this.getStatus().compareTo("available") == 0) {
            color = 0xff11BA00;
        }
        return color;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public static String getTypeName() {
        return Language.show(typeNameResource);
    }
}
