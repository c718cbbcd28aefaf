/*
 * Shows one Facebook invite-friend offer loaded from the server and lets the user either share an
 * invite or redeem a prize. onCreate sets up the header, pull-to-refresh and the scroll listener,
 * then calls fetchOffer; a successful reply sets offer and calls buildOffer, which fills the views
 * and shows the redeem button when the prize is positive and the share button otherwise.
 * shareAction opens the Facebook invite, reports a completed invite to the server and reloads the
 * offer. redeemAction asks the server for the prize, passes it to TouchSdk.listener and closes the
 * page. Every request shares the progressDialog field, and the isFetchingOffer and isSharing flags
 * stop onResume and refreshes from starting overlapping loads.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most server callbacks check isFinishing before building an AlertDialog, because a dialog cannot
 * be shown for an activity that is closing.
 */
public class OfferWallFacebookInviteFriendOfferActivity extends TouchSdkBaseActivity {

    /**
     * Set only by a successful fetch. buildOffer, shareAction and redeemAction all read it, and
     * the buttons that start the last two are wired only inside buildOffer, after it is non-null.
     */
    private FacebookInviteFriendOffer offer;
    /**
     * Kept INVISIBLE from onCreate until buildOffer has filled it, so no empty offer layout
     * appears while loading.
     */
    private ScrollView scrollLayout;
    private SwipeRefreshLayout swipeLayout;
    /**
     * One dialog reference reused by the fetch, redeem and share requests; onDestroy and
     * finishOfferWallDetail dismiss whichever dialog it holds last.
     */
    private ProgressDialog progressDialog;
    /**
     * True while an offerwall_facebook_invite_friend_get request is pending; it is cleared at the
     * start of that request's callback, whatever the reply.
     */
    private boolean isFetchingOffer = false;
    /**
     * Cooldown copied from the offer. buildOffer treats a value above zero, together with a status
     * other than "redeem", as an offer that cannot be shown.
     */
    private int rewardedShareCD = 0;
    private String shareTitle = "";
    private String shareMessage = "";
    /**
     * Set for the whole invite flow and its follow-up share request, so onResume does not refetch
     * in the middle of a share.
     */
    private boolean isSharing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without SDK initialisation the activity closes at once and none of the view fields below
        // are assigned, which is why onDestroy null-checks them.
        if (TouchSdk.isInit == false) {
            finish();
        } else {

            setContentView(R.layout.offer_wall_facebook_invite_friend_offer);

            TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
            headTitle.setText(FacebookInviteFriendOffer.getTypeName());

            ImageView backButton = (ImageView) findViewById(R.id.OfferWallHeadBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferWallFacebookInviteFriendOfferActivity.this.onBackPressed();
                }
            });

            scrollLayout = (ScrollView) findViewById(R.id.OfferWallFacebookInviteFriendOfferScrollLayout);
            scrollLayout.setVisibility(View.INVISIBLE);
            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.OfferWallFacebookInviteFriendOfferSwipeLayout);

            // Pull-to-refresh is allowed only while the scroll view is at its top. For example,
            // scrollY 120 disables it, so a downward drag scrolls the content instead of
            // refreshing.
            scrollLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = scrollLayout.getScrollY();
                    swipeLayout.setEnabled(scrollY == 0);
                }
            });

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    swipeLayout.setRefreshing(true);

                    fetchOffer();
                }
            });

            // onResume calls fetchOffer right after this; while this request is still pending, the
            // isFetchingOffer guard turns that second call into a no-op.
            fetchOffer();
        }
    }

    /**
     * Runs one load at a time. A call made while a request is pending does nothing at all; a
     * spinner started by onRefresh is then stopped by the pending request's callback.
     */
    private void fetchOffer() {

        if (isFetchingOffer == false) {
            isFetchingOffer = true;

            // Dismisses any dialog still held, for example one left by redeemAction or
            // shareAction, before the reference is replaced.
            if (progressDialog != null) progressDialog.dismiss();
            // Indeterminate and not cancelable, so the user cannot dismiss it while waiting.
            progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);

            JSONObject json = new JSONObject();

            // Both failure alerts below close the page on confirm rather than retry.
            final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishOfferWallDetail();
                }
            };

            new API().request("offerwall_facebook_invite_friend_get", json, new APICallback() {
                @Override
                public void onFinished(Object... object) {

                    // Dialog, spinner and flag are reset before parsing, so a malformed reply
                    // cannot leave the page stuck in a loading state.
                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);

                    isFetchingOffer = false;

                    JSONObject json = (JSONObject) object[0];

                    try {
                        boolean result = json.getBoolean("result");
                        String resultCode = json.getString("resultCode");
                        JSONObject data = json.getJSONObject("data");
                        JSONObject wallInfo = data.getJSONObject("facebook_invite_friend_info");

                        // The reply is used only when result is true and the info block's type is
                        // exactly "facebook_invite_friend"; any other type gets the not-exists
                        // alert.
                        if (result == true && wallInfo.getString("type").compareTo("facebook_invite_friend") == 0) {
                            offer = new FacebookInviteFriendOffer(wallInfo);

                            shareTitle = offer.getShareTitle();
                            shareMessage = offer.getShareMessage();
                            rewardedShareCD = offer.getRewardedShareCD();

                            buildOffer();
                        } else {
                            if (isFinishing() == false) {
                                new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                                        .setTitle(Language.show(R.string.alert_title_tips))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                        .setCancelable(false)
                                        .show();
                            }
                        }

                    } catch (JSONException e) {
                        // A missing key, including data or facebook_invite_friend_info in a reply
                        // whose result is false, lands here and is shown as a connection error.
                        e.printStackTrace();
                        if (isFinishing() == false) {
                            new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_connection_error))
                                    .setTitle(Language.show(R.string.alert_title_tips))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the layout from offer, so it must run only after fetchOffer has set offer. It runs
     * again after every successful refetch, which is why each color and visibility is set in both
     * directions.
     */
    private void buildOffer() {
        ImageView logoImage = (ImageView) findViewById(R.id.OfferWallFacebookInviteFriendOfferImage);
        TextView titleText = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferTitle);
        TextView subTitle1 = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferSubTitle1);
        TextView subTitle2 = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferSubTitle2);
        TextView prizeText = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferPrize);
        Button shareButton = (Button) findViewById(R.id.OfferWallFacebookInviteFriendOfferShareButton);
        Button redeemButton = (Button) findViewById(R.id.OfferWallFacebookInviteFriendOfferRedeemButton);
        TextView actionDescriptionText = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferActionDescription);
        TextView actionStepText = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferActionStep);
        TextView descriptionText = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferDescription);
        TextView rewardedShareCDTV = (TextView) findViewById(R.id.OfferWallFacebookInviteFriendOfferRewardedShareCD);

        // Both buttons start hidden, and exactly one of them is shown again below, chosen by the
        // prize.
        shareButton.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);

        // An active cooldown on an offer whose status is not "redeem" shows the not-exists alert,
        // and confirming it closes the page. The views below are still filled behind the alert.
        if (rewardedShareCD > 0 && !offer.status.equals("redeem")) {
            new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                    .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                    .setTitle(Language.show(R.string.alert_title_tips))
                    .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            OfferWallFacebookInviteFriendOfferActivity.this.finishOfferWallDetail();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Otherwise the cooldown view shows its complete message with the currency unit
            // substituted.
            rewardedShareCDTV.setText(Language.show(R.string.offer_facebook_invite_friend_rewarded_share_cd_complete, new String[]{TouchSdk.getUnit()}));
        }

        Picasso.with(this).load(offer.getImageUrl()).into(logoImage);

        titleText.setText(offer.getTitle());
        subTitle1.setText(offer.getSubTitle1());
        subTitle2.setText(offer.getSubTitle2());

        // A positive prize is shown as the amount from Util.coinAbbreviation plus the unit. Zero
        // or a negative prize falls back to the server's prize tag text.
        if (offer.getPrize() > 0) {
            prizeText.setText(Util.coinAbbreviation(offer.getPrize()) + " " + TouchSdk.getUnit());
            prizeText.setVisibility(View.VISIBLE);
        } else {
            prizeText.setText(offer.getPrizeTag());
            prizeText.setVisibility(View.VISIBLE);
        }

        if (offer.highlight) {
            prizeText.setTextColor(Color.RED);
        } else {
            prizeText.setTextColor(Color.BLACK);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction();
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemAction();
            }
        });

        // A positive prize offers only redeem; otherwise only share is offered.
        if (offer.getPrize() > 0) {
            redeemButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }

        actionDescriptionText.setText(Language.show(R.string.offer_facebook_invite_friend_action_description));
        actionStepText.setText(offer.getActionStep());
        descriptionText.setText(offer.getDescription());

        // Revealed last, once every view holds offer data.
        scrollLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the shared dialog before finish so the dialog does not outlive the activity
     * window.
     */
    private void finishOfferWallDetail() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Claims the prize. On success the amount is credited and the page closes; on failure,
     * confirming the alert refetches the offer instead of closing the page.
     */
    private void redeemAction() {
        progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);

        final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fetchOffer();
            }
        };

        new API().request("offerwall_facebook_invite_friend_redeem", new JSONObject(), new APICallback() {
            @Override
            public void onFinished(Object... object) {

                JSONObject json = (JSONObject) object[0];

                try {
                    boolean result = json.getBoolean("result");
                    String resultCode = json.getString("resultCode");
                    JSONObject data = json.getJSONObject("data");

                    if (result == true) {

                        // The credit call runs before the isFinishing check, so the prize is
                        // passed on even when the page is closing and no alert can be shown.
                        final int prize = data.getInt("prize");

                        // Issue prize
                        TouchSdk.listener.onAddCurrency(prize);

                        if (isFinishing() == false) {
                            progressDialog.dismiss();

                            new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_facebook_invite_friend_complete, new String[]{Integer.toString(prize), TouchSdk.getUnit()}))
                                    .setTitle(Language.show(R.string.alert_title_congratulations))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            OfferWallFacebookInviteFriendOfferActivity.this.finishOfferWallDetail();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    } else {

                        // progressDialog is dismissed only inside this check; a closing activity
                        // relies on onDestroy to dismiss it.
                        if (isFinishing() == false) {

                            progressDialog.dismiss();

                            new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_connection_error))
                                    .setTitle(Language.show(R.string.alert_title_tips))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false)
                                    .show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isFinishing() == false) {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                .setMessage(Language.show(R.string.alert_message_connection_error))
                                .setTitle(Language.show(R.string.alert_title_tips))
                                .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Opens the Facebook invite with the offer's app link and preview image. A true obj[0] leads
     * to reporting the share to the server, while false only reloads the offer.
     */
    private void shareAction() {

        isSharing = true;

        final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OfferWallFacebookInviteFriendOfferActivity.this.finishOfferWallDetail();
            }
        };

        FacebookController.invite(this, offer.getAppLinkUrl(), offer.getPreviewImageUrl(), new Callback() {
            @Override
            public void onFinished(Object... obj) {
                boolean result = (Boolean) obj[0];
                if (result) {
                    OfferWallFacebookInviteFriendOfferActivity.this.progressDialog = ProgressDialog.show(OfferWallFacebookInviteFriendOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);

                    new API().request("offerwall_facebook_invite_friend_share", new JSONObject(), new APICallback() {
                        @Override
                        public void onFinished(Object... object) {

                            // Cleared first so that later onResume calls refetch normally again.
                            isSharing = false;

                            if (!OfferWallFacebookInviteFriendOfferActivity.this.isFinishing()) {
                                OfferWallFacebookInviteFriendOfferActivity.this.progressDialog.dismiss();
                            }

                            JSONObject json = (JSONObject) object[0];

                            try {
                                // These three reads only check that the reply has result,
                                // resultCode and data. Their values are ignored, so any
                                // well-formed reply refetches the offer, whether result is true or
                                // false.
                                json.getBoolean("result");
                                json.getString("resultCode");
                                json.getJSONObject("data");

                                fetchOffer();

                            } catch (JSONException e) {
                                // Unlike a failed redeem, a malformed share reply closes the page
                                // on confirm.
                                if (isFinishing() == false) {
                                    new AlertDialog.Builder(OfferWallFacebookInviteFriendOfferActivity.this)
                                            .setMessage(Language.show(R.string.alert_message_connection_error))
                                            .setTitle(Language.show(R.string.alert_title_tips))
                                            .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                        }
                    });
                } else {

                    // A false invite result reloads the offer so the page matches the server
                    // state.
                    isSharing = false;
                    if (!OfferWallFacebookInviteFriendOfferActivity.this.isFinishing()) {
                        fetchOffer();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to FacebookController without filtering on requestCode.
        FacebookController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped during a share, so the share callback's own fetchOffer is the one that reloads.
        if (!isSharing) {
            fetchOffer();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the early-finish path in onCreate, where these fields were never
        // assigned. Dismissing here keeps a dialog from remaining after the activity is destroyed.
        if (swipeLayout != null) swipeLayout.setRefreshing(false);
        if (progressDialog != null) progressDialog.dismiss();
    }
}
