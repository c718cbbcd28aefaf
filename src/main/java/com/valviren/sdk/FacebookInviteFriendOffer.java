/*
 * Models an offer that asks the user to invite friends through Facebook, built from one server
 * JSON object. The constructor fills the fields and starts a cooldown. canShowInList uses the
 * status and that cooldown to decide visibility, and a click opens
 * OfferWallFacebookInviteFriendOfferActivity. Getters expose the share texts and invite links for
 * that screen.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviteFriendOffer extends Offer {
    protected String actionStep = "";
    protected int completeCount = 0;
    protected String prizeTag = "";
    protected String shareTitle = "";
    protected String shareMessage = "";
    protected int rewardedShareCD = 0;
    protected int nextRewardedShareTime = 0;
    protected String appLinkUrl = "";
    protected String previewImageUrl = "";

    protected static int typeNameResource = R.string.offer_facebook_invite_friend_type;

    /**
     * Every key is required: the first missing or mistyped one throws, the fields after it stay at
     * their defaults, and offerValid is not set. is_highlight counts as true only for the exact
     * string "true".
     */
    public FacebookInviteFriendOffer(JSONObject jsonObject) {
        super();
        try {
            imageUrl = jsonObject.getString("logo_url");
            title = jsonObject.getString("name");
            subTitle1 = jsonObject.getString("short_description");
            subTitle2 = "";
            prize = jsonObject.getInt("prize");
            prizeTag = jsonObject.getString("prize_tag");
            status = jsonObject.getString("status");
            actionStep = jsonObject.getString("action_step");
            description = jsonObject.getString("description");
            type = jsonObject.getString("type");
            highlight = jsonObject.getString("is_highlight").compareTo("true") == 0;
            completeCount = jsonObject.getInt("complete_count");
            shareTitle = jsonObject.getString("share_title");
            shareMessage = jsonObject.getString("share_message");
            rewardedShareCD = jsonObject.getInt("rewarded_share_cd");
            appLinkUrl = jsonObject.getString("app_link_url");
            previewImageUrl = jsonObject.getString("preview_image_url");

            // The cooldown starts when the offer is built. Example: a timestamp of 1000 and a
            // rewarded_share_cd of 60 give 1060.
            nextRewardedShareTime = Util.getCurrentTimeStamp() + rewardedShareCD;

            offerValid = true;
        } catch (JSONException e) {
        }
    }

    @Override
    public void onClickInList(Activity activity) {
        Intent intent = new Intent(activity, OfferWallFacebookInviteFriendOfferActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public String getSubTitle2() {
        return Language.show(R.string.offer_facebook_invite_friend_subtitle, new String[]{getCompleteCount() + ""});
    }

    @Override
    public String getStatusText(Activity activity) {
        return prize > 0 ? Language.show(R.string.btn_collect) : Language.show(R.string.btn_do);
    }

    /**
     * Shown only when the offer parsed and Facebook is set up. A "redeem" status is always shown,
     * while an "available" one is shown only once the current time reaches nextRewardedShareTime.
     */
    @Override
    public boolean canShowInList(Activity activity) {
        return offerValid && TouchSdk.isFacebookInit && (status.equals("redeem") || (status.equals("available") && Util.getCurrentTimeStamp() >= nextRewardedShareTime));
    }

    /**
     * The base result is ignored; one of two colours is picked by whether prize is above zero,
     * matching the label choice in getStatusText.
     */
    @Override
    public int getStatusBackgroundColor(Activity activity) {
        super.getStatusBackgroundColor(activity);
        return prize > 0 ? 0xff49b3d8 : 0xff11ba00;
    }

    public String getActionStep() {
        return actionStep;
    }

    /**
     * With no prize, the raw prize_tag text is shown followed by TouchSdk.getUnit().
     */
    @Override
    public String getPrizeTag() {
        return getPrize() > 0 ? super.getPrizeTag() : (prizeTag + " " + TouchSdk.getUnit());
    }

    public int getCompleteCount() {
        return completeCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setActionStep(String actionStep) {
        this.actionStep = actionStep;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public static String getTypeName() {
        return Language.show(FacebookInviteFriendOffer.typeNameResource);
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public int getRewardedShareCD() {
        return rewardedShareCD;
    }

    public int getNextRewardedShareTime() {
        return nextRewardedShareTime;
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }
}
