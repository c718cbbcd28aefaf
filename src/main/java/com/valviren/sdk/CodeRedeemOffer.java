package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer that pays out a prize for a code the user types in.
 */
public class CodeRedeemOffer extends Offer {
    protected int id = 0;
    protected String actionStep = "";
    protected String prizeTag = "";
    protected static int typeNameResource = R.string.offer_code_redeem_type;

    /**
     * A missing key stops parsing at that key, and offerValid stays false.
     */
    public CodeRedeemOffer(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.type = json.getString("type");
            this.imageUrl = json.getString("logo_url");
            this.title = json.getString("name");
            this.subTitle1 = json.getString("short_description");
            this.subTitle2 = "";
            this.prize = json.getInt("prize");
            this.prizeTag = json.getString("prize_tag");
            this.status = json.getString("status");
            this.actionStep = json.getString("action_step");
            this.description = json.getString("description");
            this.highlight = json.getString("is_highlight").compareTo("true") == 0;
            this.offerValid = true;
        } catch (JSONException e) {
        }
    }

    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallCodeRedeemOfferActivity.class);
        activity.startActivity(intent);
    }

    public boolean canShowInList(Activity activity) {
        return offerValid && status.equals("available");
    }

    /**
     * Without a prize, the tag is the server's prize_tag followed by the unit.
     */
    public String getPrizeTag() {
        return getPrize() > 0 ? super.getPrizeTag() : (prizeTag + " " + TouchSdk.getUnit());
    }

    public String getActionStep() {
        return actionStep;
    }

    public static String getTypeName() {
        return Language.show(typeNameResource);
    }
}
