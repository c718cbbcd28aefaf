/*
 * Shows one download offer from an offer wall and guides the user through accepting it, installing
 * the app and redeeming the reward. onCreate only prepares a hidden layout and reads the wall id.
 * onResume starts fetchOffer, whose server reply becomes a DownloadOffer that buildOffer turns
 * into views and one action button chosen by the offer status. The accept and redeem requests
 * update that shared offer, and an accepted offer runs a countdown that refreshes its text each
 * second and fetches again when it runs out. progressDialog and countDownTimer are shared by all
 * these paths and are released by finishOfferWallDetail and onDestroy.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallDownloadOfferActivity extends TouchSdkBaseActivity {
    /**
     * Stays invisible until buildOffer has filled it, so the user never sees empty placeholder
     * views.
     */
    private ScrollView downloadOfferLayout;
    
    /**
     * Holds whichever loading spinner is showing. Each new request overwrites it, so every success
     * and error path dismisses it before showing an alert.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only when the offer status is "accept". It is cancelled before each rebuild, before
     * a redeem request and when the screen closes.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set in onDestroy and read by the fetch callback, because a server reply can arrive after the
     * screen is gone.
     */
    private boolean isActivityDestroyed = false;
    
    /**
     * Stays null until the first successful fetch. onResume uses that to decide whether to fetch.
     */
    private DownloadOffer offer = null;
    /**
     * Keeps onResume, the countdown's end and error retries from sending overlapping fetch
     * requests. It is cleared when a reply arrives or when building the request fails.
     */
    private boolean isFetchingOffer = false;
    /**
     * The offer id read from the launching intent and sent with each fetch request.
     */
    private int wallId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an initialised SDK the screen closes at once and no layout is inflated.
        if (!TouchSdk.isInit) {
            finish();
        }
        else {
            setContentView(R.layout.offer_wall_download_offer);
            
            TextView headTitle = (TextView)findViewById(R.id.OfferWallHeadTitle);
            headTitle.setText(DownloadOffer.getTypeName());
            
            ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferWallDownloadOfferActivity.this.onBackPressed();
                }
            });
            
            Intent intent = getIntent();
            // The launching intent must carry extras. getInt returns 0 when the bundle has no
            // "wall_id" key.
            wallId = intent.getExtras().getInt("wall_id");
            
            downloadOfferLayout = (ScrollView)findViewById(R.id.OfferWallDownloadOfferLayout);
            // INVISIBLE rather than GONE, so the layout still takes its space while the spinner
            // shows.
            downloadOfferLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Loads the offer for wallId from the server. A valid reply goes to buildOffer, and any
     * failure shows an alert whose button closes the screen.
     */
    private void fetchOffer() {
        if (!isFetchingOffer) {
            isFetchingOffer = true;
            // Dismisses the previous spinner so that a retry does not stack a second one on top.
            if (progressDialog != null) progressDialog.dismiss();
            // Indeterminate and not cancelable (the last false), so the back key cannot dismiss it
            // while the request runs.
            progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
            
            JSONObject json = new JSONObject();
            // On the first load there is nothing to show, so an error alert closes the screen
            // instead of staying on it.
            final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishOfferWallDetail();
                }
            };
            
            try {
                json.put("wall_id", wallId);
                new API().request("offerwall_download_get", json, new APICallback() {
                    @Override
                    public void onFinished(Object... object) {
                        // Cleared before parsing, so that even a malformed reply lets a later
                        // fetch run.
                        isFetchingOffer = false;
                        JSONObject json = (JSONObject)object[0];
                        try {
                            boolean result = json.getBoolean("result");
                            // The value is unused, but getString throws JSONException when
                            // "resultCode" is missing, which sends a malformed reply to the catch
                            // block.
                            json.getString("resultCode");
                            JSONObject wallInfo = json.getJSONObject("data").getJSONObject("wall_info");
                            // Only a successful reply whose offer type is "download" is accepted.
                            // For example, result true with type "survey" falls to the
                            // connection-error alert.
                            if (result && wallInfo.getString("type").compareTo("download") == 0) {
                                // Only the statuses "accept" and "available" can be displayed. Any
                                // other status, such as "complete", gets the offer-not-exists
                                // alert.
                                if (wallInfo.getString("status").compareTo("accept") == 0 || wallInfo.getString("status").compareTo("available") == 0) {
                                    offer = new DownloadOffer(wallInfo);
                                    // A destroyed screen gets no new countdown.
                                    if (!isActivityDestroyed) buildOffer();
                                }
                                else if (!isFinishing()){
                                    // The isFinishing check keeps a dialog from being shown on an
                                    // activity that is already closing.
                                    new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                                    .setTitle(Language.show(R.string.alert_title_error))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false)
                                    .show();
                                }
                                
                                // Runs after both status branches, so the spinner also closes
                                // behind the not-exists alert.
                                progressDialog.dismiss();
                            }
                            else {
                                progressDialog.dismiss();
                                if (!isFinishing()){
                                    new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_connection_error))
                                        .setTitle(Language.show(R.string.alert_title_error))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                        .setCancelable(false)
                                        .show();
                                }
                            }
                        }
                        catch (JSONException je) {
                            je.printStackTrace();
                            if (!isFinishing()){
                                progressDialog.dismiss();
                                new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                    .setMessage(Language.show(R.string.alert_message_connection_error))
                                    .setTitle(Language.show(R.string.alert_title_error))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                    .setCancelable(false)
                                    .show();
                            }
                        }
                    }
                });
            }
            catch (JSONException je) {
                je.printStackTrace();
                // No callback will run in this case, so the flag must be reset here or later
                // fetches would be blocked.
                isFetchingOffer = false;
                progressDialog.dismiss();
                new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                .setMessage(Language.show(R.string.alert_message_connection_error))
                .setTitle(Language.show(R.string.alert_title_error))
                .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                .setCancelable(false)
                .show();
            }
        }
    }
    
    /**
     * Fills every view from offer and wires the three action buttons. It runs after every
     * successful fetch, so it first cancels any running countdown and resets visibilities.
     */
    private void buildOffer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        ImageView logoImage = (ImageView)findViewById(R.id.OfferWallDownloadOfferImage);
        TextView titleText = (TextView)findViewById(R.id.OfferWallDownloadOfferTitle);
        TextView subTitle1 = (TextView)findViewById(R.id.OfferWallDownloadOfferSubTitle1);
        TextView subTitle2 = (TextView)findViewById(R.id.OfferWallDownloadOfferSubTitle2);
        TextView prizeText = (TextView)findViewById(R.id.OfferWallDownloadOfferPrize);
        Button acceptButton = (Button)findViewById(R.id.OfferWallDownloadOfferAcceptButton);
        Button downloadButton = (Button)findViewById(R.id.OfferWallDownloadOfferDownloadButton);
        Button redeemButton = (Button)findViewById(R.id.OfferWallDownloadOfferRedeemButton);
        TextView timeLeftText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionTimeLeft);
        TextView actionDescriptionText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionDescription);
        TextView actionStepText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionStep);
        TextView descriptionText = (TextView)findViewById(R.id.OfferWallDownloadOfferDescription);
        
        // Everything starts hidden. The status branch below then reveals exactly one of the
        // accept, download or redeem buttons, plus the time text when the offer is accepted.
        acceptButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        timeLeftText.setVisibility(View.GONE);
        
        // Picasso loads the image in the background and sets it on the ImageView when it arrives.
        Picasso.with(this)
            .load(offer.getImageUrl())
            .into(logoImage);
        
        titleText.setText(offer.getTitle());
        subTitle1.setText(offer.getSubTitle1());
        subTitle2.setText(offer.getSubTitle2());
        prizeText.setText(offer.getPrizeTag());
        // A highlighted offer shows its prize in red, and every other offer resets it to black,
        // since the view is reused across rebuilds.
        if (offer.highlight)
            prizeText.setTextColor(Color.RED);
        else
            prizeText.setTextColor(Color.BLACK);
        
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This modal, non-cancelable spinner also keeps the user from tapping accept twice
                // while the request runs.
                progressDialog = ProgressDialog.show(OfferWallDownloadOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);
                
                JSONObject json = new JSONObject();
                try {
                    json.put("wall_id", offer.getId());
                    new API().request("offerwall_download_accept", json, new APICallback() {
                        @Override
                        public void onFinished(Object... object) {
                            JSONObject json = (JSONObject)object[0];
                            try {
                                boolean result = json.getBoolean("result");
                                json.getString("resultCode");
                                JSONObject data = json.getJSONObject("data");
                                if (result) {
                                    progressDialog.dismiss();
                                    
                                    // Only the local offer is updated here and the view is not
                                    // rebuilt. When the user comes back from the store, onResume
                                    // fetches again and buildOffer shows the state the server
                                    // reports.
                                    offer.setStatus("accept");
                                    offer.setTimeLeft(data.getInt("time_left"));
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                        .setMessage(offer.getDownloadAlert())
                                        .setTitle(Language.show(R.string.alert_title_tips))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the alert opens the store page for the
                                                // offer's package, with TouchSdk.appKey in the
                                                // campaign parameter of the referrer string.
                                                Util.openAppStore(OfferWallDownloadOfferActivity.this, offer.getPackageName(), "utm_source=luckystar&utm_medium=offerwall&utm_campaign="+TouchSdk.appKey);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                    }
                                }
                                else {
                                    progressDialog.dismiss();
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                            .setMessage(Language.show(R.string.alert_message_connection_error))
                                            .setTitle(Language.show(R.string.alert_title_error))
                                            .setPositiveButton(Language.show(R.string.btn_confirm), null)
                                            .setCancelable(false)
                                            .show();
                                    }
                                }
                            }
                            catch (JSONException je) {
                                je.printStackTrace();
                                if (!isFinishing()) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                        .setMessage(Language.show(R.string.alert_message_connection_error))
                                        .setTitle(Language.show(R.string.alert_title_error))
                                        .setPositiveButton(Language.show(R.string.btn_confirm), null)
                                        .setCancelable(false)
                                        .show();
                                }
                            }
                        }
                    });
                }
                catch (JSONException je) {
                    je.printStackTrace();
                    progressDialog.dismiss();
                    new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                    .setMessage(Language.show(R.string.alert_message_connection_error))
                    .setTitle(Language.show(R.string.alert_title_error))
                    .setPositiveButton(Language.show(R.string.btn_confirm), null)
                    .setCancelable(false)
                    .show();
                }
            }
        });
        
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download button opens the same store page, but without the app key in the
                // referrer string.
                Util.openAppStore(OfferWallDownloadOfferActivity.this, offer.getPackageName(), "utm_source=luckystar&utm_medium=offerwall");
            }
        });
        
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redeeming requires the package to be installed. Otherwise a fetch rebuilds the
                // screen, and buildOffer then shows the download button again.
                if (Util.isAppInstalled(OfferWallDownloadOfferActivity.this, offer.getPackageName())) {
                    // The redeem button is only shown in the "accept" branch, which always creates
                    // countDownTimer, so the timer is never null here.
                    countDownTimer.cancel();
                    progressDialog = ProgressDialog.show(OfferWallDownloadOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);
                    
                    JSONObject json = new JSONObject();
                    // Unlike the first load, redeem errors fetch again rather than closing the
                    // screen, so the user sees the current server state.
                    final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchOffer();
                        }
                    };
                    
                    try {
                        json.put("wall_id", offer.getId());
                        new API().request("offerwall_download_redeem", json, new APICallback() {
                            @Override
                            public void onFinished(Object... object) {
                                JSONObject json = (JSONObject)object[0];
                                try {
                                    boolean result = json.getBoolean("result");
                                    json.getString("resultCode");
                                    JSONObject data = json.getJSONObject("data");
                                    if (result) {
                                        // The prize is read before any state changes, so a reply
                                        // without "prize" goes to the catch block and leaves the
                                        // offer untouched.
                                        final int prize = data.getInt("prize");
                                        progressDialog.dismiss();
                                        // "complete" makes onResume skip fetching when the user
                                        // returns from the app opened below.
                                        offer.setStatus("complete");
                                        // The reward is reported to the host app's listener even
                                        // when the screen is already finishing.
                                        TouchSdk.listener.onAddCurrency(prize);
                                        
                                        if (!isFinishing()) {
                                            // Launches the installed app. The congratulations
                                            // alert is then shown on this screen, behind it.
                                            Util.openApp(OfferWallDownloadOfferActivity.this, offer.getPackageName());
                                            new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                            .setMessage(Language.show(R.string.alert_message_offer_complete_download, new String[] {Integer.toString(prize), TouchSdk.getUnit()}))
                                            .setTitle(Language.show(R.string.alert_title_congratulations))
                                            .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Refreshes the time text and then closes the screen
                                                    // through the shared exit path.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateTimeLeftTime();
                                                            finishOfferWallDetail();
                                                        }
                                                    });
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                        }
                                    }
                                    else {
                                        progressDialog.dismiss();
                                        if (!isFinishing()) {
                                            new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                                .setMessage(Language.show(R.string.alert_message_connection_error))
                                                .setTitle(Language.show(R.string.alert_title_error))
                                                .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                                .setCancelable(false)
                                                .show();
                                        }
                                    }
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                    if (!isFinishing()) {
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                                            .setMessage(Language.show(R.string.alert_message_connection_error))
                                            .setTitle(Language.show(R.string.alert_title_error))
                                            .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                            .setCancelable(false)
                                            .show();
                                    }
                                }
                            }
                        });
                    }
                    catch (JSONException je) {
                        je.printStackTrace();
                        progressDialog.dismiss();
                        new AlertDialog.Builder(OfferWallDownloadOfferActivity.this)
                        .setMessage(Language.show(R.string.alert_message_connection_error))
                        .setTitle(Language.show(R.string.alert_title_error))
                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                        .setCancelable(false)
                        .show();
                    }
                }
                else {
                    fetchOffer();
                }
            }
        });
        
        // "accept" means the offer was taken: it shows download until the package is installed,
        // then redeem. Any other status shown here ("available") gets the accept button.
        if (offer.getStatus().compareTo("accept") == 0) {
            if (!Util.isAppInstalled(OfferWallDownloadOfferActivity.this, offer.getPackageName()))
                downloadButton.setVisibility(View.VISIBLE);
            else
                redeemButton.setVisibility(View.VISIBLE);
            // Time left is in seconds. The product is computed in int before becoming a long, so
            // it stays exact only up to 2147483 seconds. Example: 90 seconds gives 90000 ms with a
            // tick every 1000 ms.
            countDownTimer = new CountDownTimer(offer.getTimeLeft() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The offer's own counter is decremented rather than using
                    // millisUntilFinished, so the displayed value and the offer's field stay the
                    // same.
                    offer.setTimeLeft(offer.getTimeLeft()-1);
                    updateTimeLeftTime();
                }
                @Override
                public void onFinish() {
                    // When time runs out, the server is asked again and the rebuilt screen shows
                    // whatever status it reports.
                    fetchOffer();
                }
            }.start();
            // Fills the time text right away instead of waiting for the first tick.
            updateTimeLeftTime();
            timeLeftText.setVisibility(View.VISIBLE);
        }
        else {
            acceptButton.setVisibility(View.VISIBLE);
        }
        
        actionDescriptionText.setText(Language.show(R.string.offer_download_action_description));
        actionStepText.setText(offer.getActionStep());
        descriptionText.setText(offer.getDescription());
        
        downloadOfferLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Formats the offer's seconds left as hours, minutes and seconds. A unit is skipped when its
     * amount is zero, except seconds, which always appear. Example: 3725 gives 1 hour, then 125 %
     * 3600 leaves 2 minutes, then 5 seconds. 3605 gives 1 hour and 5 seconds with no minutes, and
     * 59 gives only seconds.
     */
    private void updateTimeLeftTime() {
        TextView timeLeftText = (TextView)findViewById(R.id.OfferWallDownloadOfferActionTimeLeft);
        String timeLeftString = "";
        int timeLeft = offer.getTimeLeft();
        
        if (timeLeft >= 3600) {
            timeLeftString += timeLeft / 3600 + Language.show(R.string.unit_hour);
            timeLeft = timeLeft % 3600;
        }
        if (timeLeft >= 60) {
            timeLeftString += timeLeft / 60 + Language.show(R.string.unit_mintue);
            timeLeft = timeLeft % 60;
        }
        timeLeftString += timeLeft + Language.show(R.string.unit_second);
        // The assembled duration fills the placeholder of the localised time-left sentence.
        timeLeftText.setText(Language.show(R.string.offer_download_time_left, new String[] {timeLeftString}));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Fetches on the first show and on each return until the offer is redeemed. Returning from
        // the store after accepting therefore refreshes the screen and can show the redeem button.
        if (offer == null || offer.getStatus().compareTo("complete") != 0) {
            fetchOffer();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Late network callbacks check this flag so that they do not build views or start a
        // countdown on a destroyed screen.
        isActivityDestroyed = true;
        if (progressDialog != null)
            progressDialog.dismiss();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
    
    /**
     * Shared exit used by the first-load error alert and by the redeem success alert. It stops the
     * spinner and the countdown before closing, so neither outlives the screen.
     */
    private void finishOfferWallDetail() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (countDownTimer != null)
            countDownTimer.cancel();
        finish();
    }
}
