/*
 * Shows one retention offer, chosen by the retention_id intent extra, on a pull-to-refresh screen.
 * fetchOffer requests offerwall_retention_get, parses the reply into a RetentionOffer and hands it
 * to buildOffer. buildOffer fills the views and shows exactly one of the download, open or redeem
 * buttons. openAction launches the offer's app and sets isDone, so the fetch that onResume
 * triggers on return rebuilds the screen with the redeem button. redeemAction then calls
 * offerwall_retention_redeem and reports the prize through TouchSdk.listener. Error alerts close
 * the screen after a failed load and refetch after a failed redeem.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

public class OfferWallRetentionOfferActivity extends TouchSdkBaseActivity {
    private ProgressDialog progressDialog;
    private ScrollView scrollLayout;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Guards against overlapping loads. It is set before the request and cleared only in the
     * response callback, so the onResume fetch that follows onCreate's, or a swipe during a load,
     * returns without sending a second request.
     */
    private boolean isFetchingOffer = false;
    private RetentionOffer offer;
    /**
     * Copied from the fetched offer's cd value. buildOffer treats any value above zero as the
     * offer being unavailable and shows an alert that closes the screen.
     */
    private int retentionCD = 0;
    private int retentionId = 0;
    /**
     * Set only by openAction after the app has been launched and never reset here, so once set,
     * every later build shows the prize amount and the redeem button.
     */
    private boolean isDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without SDK initialisation the screen closes at once; returning here also skips
        // setContentView, the view lookups and the first fetch.
        if (!TouchSdk.isInit) {
            finish();
            return;
        }
        setContentView(R.layout.offer_wall_retention_offer);
        Intent intent = getIntent();
        // RetentionOffer.onClickInList supplies this extra; a missing key makes Bundle.getInt
        // return 0, which is then sent as the id.
        this.retentionId = intent.getExtras().getInt("retention_id");
        TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
        headTitle.setText(RetentionOffer.getTypeName());
        ImageView backButton = (ImageView) findViewById(R.id.OfferWallHeadBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        scrollLayout = (ScrollView) findViewById(R.id.OfferWallRetentionOfferScrollLayout);
        // The content stays hidden until buildOffer has filled it, so the empty layout is not seen
        // during the first load.
        this.scrollLayout.setVisibility(View.INVISIBLE);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.OfferWallRetentionOfferSwipeLayout);
        scrollLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is only enabled while the scroll view sits at its top; otherwise
                // a downward swipe inside scrolled content would start a refresh instead of
                // scrolling back up.
                swipeLayout.setEnabled(scrollLayout.getScrollY() == 0);
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                fetchOffer();
            }
        });
        fetchOffer();
    }

    /**
     * Loads the offer and rebuilds the screen. A reply with result true and type retention is
     * stored and rendered. Any other reply shows the not-exists alert, and a parse failure shows
     * the connection alert; the confirm button of both alerts closes the activity.
     */
    private void fetchOffer() {
        if (isFetchingOffer) {
            return;
        }
        isFetchingOffer = true;
        final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishOfferWallDetail();
            }
        };
        JSONObject data;
        try {
            data = new JSONObject().put("retention_id", retentionId);
            // Dismisses any dialog left from an earlier load or redeem, so a new one does not
            // stack on top of it.
            if (progressDialog != null) progressDialog.dismiss();
            // Indeterminate and not cancelable, so it blocks input until the callback dismisses
            // it.
            this.progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
            API api = new API();
            api.request("offerwall_retention_get", data, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                    // Cleared before parsing, so a later fetch can still run even if this reply
                    // turns out to be unusable.
                    isFetchingOffer = false;
                    JSONObject response = (JSONObject) object[0];
                    try {
                        boolean result = response.getBoolean("result");
                        // The value is read only to require the key: a missing resultCode throws,
                        // which leads to the connection-error alert rather than the not-exists
                        // one.
                        response.getString("resultCode");
                        JSONObject information = response.getJSONObject("data");
                        JSONObject wallInfo = information.getJSONObject("retention_info");
                        // Both conditions must hold; for example, result true with type rate still
                        // gets the not-exists alert.
                        if (result && wallInfo.getString("type").compareTo("retention") == 0) {
                            offer = new RetentionOffer(wallInfo);
                            // Re-read on every fetch, so a refresh picks up a changed cd value
                            // before buildOffer checks it.
                            retentionCD = offer.getRetentionCD();
                            buildOffer();
                        } else {
                            // Skips the alert when the activity is already finishing, so no dialog
                            // is attached to a closing window.
                            if (!isFinishing()) {
                                new AlertDialog.Builder(OfferWallRetentionOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                                        .setTitle(Language.show(R.string.alert_title_tips))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                        .setCancelable(false).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!isFinishing()) {
                            new AlertDialog.Builder(OfferWallRetentionOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_connection_error))
                                    .setTitle(Language.show(R.string.alert_title_tips))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false).show();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(Language.show(R.string.alert_message_connection_error))
                        .setTitle(Language.show(R.string.alert_title_tips))
                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                        .setCancelable(false).show();
            }
        }
    }

    /**
     * Fills every view from offer and isDone. It runs after each successful fetch, so it first
     * hides all three buttons and sets their listeners again each time.
     */
    private void buildOffer() {
        ImageView logoImage = (ImageView) findViewById(R.id.OfferWallRetentionOfferImage);
        TextView titleText = (TextView) findViewById(R.id.OfferWallRetentionOfferTitle);
        TextView subTitle1Text = (TextView) findViewById(R.id.OfferWallRetentionOfferSubTitle1);
        TextView subTitle2Text = (TextView) findViewById(R.id.OfferWallRetentionOfferSubTitle2);
        TextView prizeText = (TextView) findViewById(R.id.OfferWallRetentionOfferPrize);
        Button openButton = (Button) findViewById(R.id.OfferWallRetentionOfferOpenButton);
        Button redeemButton = (Button) findViewById(R.id.OfferWallRetentionOfferRedeemButton);
        Button downloadButton = (Button) findViewById(R.id.OfferWallRetentionOfferDownloadButton);
        TextView actionDescriptionText = (TextView) findViewById(R.id.OfferWallRetentionOfferActionDescription);
        TextView actionStepText = (TextView) findViewById(R.id.OfferWallRetentionOfferActionStep);
        TextView descriptionText = (TextView) findViewById(R.id.OfferWallRetentionOfferDescription);
        downloadButton.setVisibility(View.GONE);
        openButton.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        // A positive cd shows the not-exists alert, but the layout below is still filled and made
        // visible behind it; confirming closes the screen.
        if (this.retentionCD > 0 && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                    .setTitle(Language.show(R.string.alert_title_tips))
                    .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishOfferWallDetail();
                        }
                    })
                    .setCancelable(false).show();
        }
        // Picasso loads the logo asynchronously into the image view, so the text below is set
        // without waiting for the image.
        Picasso.with(this).load(this.offer.getImageUrl()).into(logoImage);
        titleText.setText(this.offer.getTitle());
        subTitle1Text.setText(this.offer.getSubTitle1());
        subTitle2Text.setText(this.offer.getSubTitle2());
        // Before the app has been opened, the server's prize tag is shown. Afterwards the amount
        // is shown instead: for example, prize 1500 passes through Util.coinAbbreviation and is
        // followed by a space and the SDK's currency unit.
        if (this.isDone) {
            prizeText.setText(Util.coinAbbreviation(this.offer.getPrize()) + " " + TouchSdk.getUnit());
            prizeText.setVisibility(View.VISIBLE);
        } else {
            prizeText.setText(this.offer.getPrizeTag());
            prizeText.setVisibility(View.VISIBLE);
        }
        if (this.offer.highlight) {
            prizeText.setTextColor(Color.RED);
        } else {
            prizeText.setTextColor(Color.BLACK);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.openAppStore(OfferWallRetentionOfferActivity.this, offer.getPackageName());
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAction();
            }
        });
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemAction();
            }
        });
        // Order of priority: redeem once the app has been opened, else open when the package is
        // installed, else the store link.
        if (isDone) {
            redeemButton.setVisibility(View.VISIBLE);
        } else if (Util.isAppInstalled(this, this.offer.getPackageName())) {
            openButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }
        actionDescriptionText.setText(Language.show(R.string.offer_retention_action_description));
        actionStepText.setText(this.offer.getActionStep());
        descriptionText.setText(this.offer.getDescription());
        scrollLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the progress dialog before finishing, so it is not left attached to the closed
     * activity.
     */
    private void finishOfferWallDetail() {
        if (progressDialog != null) progressDialog.dismiss();
        finish();
    }

    /**
     * Claims the reward for this retention id. On result true, the prize from data goes to
     * TouchSdk.listener.onAddCurrency, then a congratulations alert closes the screen on confirm.
     * A false result or a parse error shows the connection alert, whose confirm calls fetchOffer
     * to reload the current state.
     */
    private void redeemAction() {
        final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fetchOffer();
            }
        };
        JSONObject data;
        try {
            data = new JSONObject().put("retention_id", retentionId);
            this.progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);
            API api = new API();
            api.request("offerwall_retention_redeem", data, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    JSONObject response = (JSONObject) object[0];
                    try {
                        boolean result = response.getBoolean("result");
                        response.getString("resultCode");
                        JSONObject information = response.getJSONObject("data");
                        if (result) {
                            final int prize = information.getInt("prize");
                            // The currency callback runs before the isFinishing check and does not
                            // depend on it, so the credit is reported even while the screen is
                            // closing.
                            TouchSdk.listener.onAddCurrency(prize);
                            if (!isFinishing()) {
                                // When the activity is finishing, this dismiss is skipped and
                                // onDestroy dismisses the dialog instead.
                                progressDialog.dismiss();
                                new AlertDialog.Builder(OfferWallRetentionOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_retention_complete, new String[]{Integer.toString(prize), TouchSdk.getUnit()}))
                                        .setTitle(Language.show(R.string.alert_title_congratulations))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishOfferWallDetail();
                                            }
                                        }).setCancelable(false).show();
                            }
                        } else {
                            if (!isFinishing()) {
                                progressDialog.dismiss();
                                new AlertDialog.Builder(OfferWallRetentionOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_connection_error))
                                        .setTitle(Language.show(R.string.alert_title_tips))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                        .setCancelable(false).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(OfferWallRetentionOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_connection_error))
                                    .setTitle(Language.show(R.string.alert_title_tips))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false).show();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (!isFinishing()) {
                this.progressDialog.dismiss();
                new AlertDialog.Builder(this)
                        .setMessage(Language.show(R.string.alert_message_connection_error))
                        .setTitle(Language.show(R.string.alert_title_tips))
                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                        .setCancelable(false).show();
            }
        }
    }

    /**
     * Tries the offer's url inside its own package first, then the package's launch intent. If
     * neither is available the screen closes; isDone is set only when an activity was actually
     * started.
     */
    private void openAction() {
        Intent intent = null;
        // An empty url skips the deep link, and the intent stays null.
        if (!this.offer.getUrl().equals("")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.offer.getUrl()));
            // Restricting the intent to the offer's package makes the url open in that app rather
            // than in any app that handles it.
            intent.setPackage(this.offer.getPackageName());
        }
        if (!Util.isIntentAvailable(this, intent)) {
            // Returns null when the package has no launcher activity, for example when it is not
            // installed.
            intent = getPackageManager().getLaunchIntentForPackage(this.offer.getPackageName());
        }
        if (!Util.isIntentAvailable(this, intent)) {
            finishOfferWallDetail();
        } else {
            startActivity(intent);
            // Set after startActivity, so the onResume fetch on return renders the redeem button.
            isDone = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate, where the in-flight
        // guard drops the duplicate call.
        fetchOffer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where onCreate finished early, before these fields were
        // assigned.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
