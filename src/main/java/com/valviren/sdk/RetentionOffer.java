/*
 * Holds a retention offer parsed from server JSON, used both in the offer list and by
 * OfferWallRetentionOfferActivity. The constructor copies the fields and turns the cd cooldown
 * into an absolute nextRetentionTime, which canShowInList uses to hide available offers until the
 * cooldown has passed. getPrizeTag and getSubTitle2 build display text, and onClickInList opens
 * the detail screen with this offer's id.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class RetentionOffer extends Offer {
    protected String actionStep = "";
    protected int completeCount = 0;
    protected String prizeTag = "";
    protected int id = 0;
    protected int retentionCD = 0;
    protected int nextRetentionTime = 0;
    protected String packageName = "";
    protected String url = "";
    protected static int typeNameResource = R.string.offer_retention_type;

    public RetentionOffer(JSONObject json) {
        try {
            this.imageUrl = json.getString("logo_url");
            this.title = json.getString("name");
            this.subTitle1 = json.getString("short_description");
            this.subTitle2 = "";
            this.prize = json.getInt("prize");
            this.prizeTag = json.getString("prize_tag");
            this.status = json.getString("status");
            this.actionStep = json.getString("action_step");
            this.description = json.getString("description");
            this.type = json.getString("type");
            if (json.getString("is_highlight").compareTo("true") == 0) {
                this.highlight = true;
            } else {
                this.highlight = false;
            }
            this.completeCount = json.getInt("complete_count");
            this.id = json.getInt("id");
            this.retentionCD = json.getInt("cd");
            this.packageName = json.getString("package_id");
            this.url = json.getString("url");
            // For example, cd 3600 parsed at timestamp 10000 gives 13600, in whatever unit
            // Util.getCurrentTimeStamp returns.
            this.nextRetentionTime = Util.getCurrentTimeStamp() + this.retentionCD;
            // Set only after every key has parsed; a missing key leaves offerValid unchanged and
            // the later fields at their defaults.
            this.offerValid = true;
        } catch (JSONException e) {
        }
    }

    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallRetentionOfferActivity.class);
        // The detail screen reads this as retention_id and fetches the offer again by it.
        intent.putExtra("retention_id", this.getId());
        activity.startActivity(intent);
    }

    public String getSubTitle2() {
        // Built from complete_count, so the empty subTitle2 set in the constructor is never
        // returned.
        return Language.show(R.string.offer_retention_subtitle, new String[]{Integer.toString(this.getCompleteCount())});
    }

    public String getStatusText(Activity activity) {
        return Language.show(R.string.btn_start);
    }

    public boolean canShowInList(Activity activity) {
        if (offerValid) {
            // Offers with status redeem always show, and available ones only from
            // nextRetentionTime on, for example from 13600; any other status, or an invalid offer,
            // is hidden.
            if (this.status.equals("redeem") || (this.status.equals("available") && Util.getCurrentTimeStamp() >= this.nextRetentionTime)) {
                return true;
            }
        }
        return false;
    }

    public int getStatusBackgroundColor(Activity activity) {
        // The base result is discarded, and every retention offer returns the same color constant.
        super.getStatusBackgroundColor(activity);
        return 0xff11BA00;
    }

    public String getActionStep() {
        return this.actionStep;
    }

    public String getPrizeTag() {
        // A positive prize uses the base class formatting; a zero or negative prize falls back to
        // the server's prize_tag, followed by a space and the SDK unit.
        if (this.getPrize() > 0) {
            return super.getPrizeTag();
        } else {
            return this.prizeTag + " " + TouchSdk.getUnit();
        }
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public String getDescription() {
        return description;
    }

    public void setActionStep(String actionStep) {
        this.actionStep = actionStep;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public static String getTypeName() {
        return Language.show(typeNameResource);
    }

    public int getRetentionCD() {
        return retentionCD;
    }

    public int getNextRetentionTime() {
        return nextRetentionTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }
}
