/*
 * Shows one "rate" offer from the offer wall and takes the user through accepting it, rating the
 * app in the store, and redeeming the reward. Each onResume calls fetchOffer, which requests the
 * wall list, wraps the first entry of type "rate" in a RateOffer and passes it to buildOffer.
 * buildOffer fills the views and shows exactly one of the accept, rate or redeem buttons, chosen
 * from the offer status and the static RateOffer.isDone flag that rateAction sets. All requests
 * share the progressDialog field, and each failure ends in an alert.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallRateOfferActivity extends TouchSdkBaseActivity {

    /**
     * Hidden in onCreate and revealed only at the end of buildOffer, so the user never sees the
     * layout before an offer has filled it.
     */
    private ScrollView scrollLayout;
    /**
     * Null until fetchOffer finds a "rate" entry; the accept, rate and redeem paths read it and
     * can only be reached through buttons that buildOffer wires after it is set.
     */
    private RateOffer offer;
    /**
     * Shared by every request; each request stores its dialog here, and onDestroy and
     * finishOfferWallRate dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Stops overlapping offerwall_list requests, for example when onResume fires again while a
     * fetch is still in flight; only the request callback clears it.
     */
    private boolean isFetchingOffer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling finish() inside onCreate makes Android go straight to onDestroy, so onResume and
        // its fetch do not run.
        if(!TouchSdk.isInit) {
            finish();
        } else {

            setContentView(R.layout.offer_wall_rate_offer);

            TextView headTitle = (TextView)findViewById(R.id.OfferWallHeadTitle);
            headTitle.setText(RateOffer.getTypeName());

            ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            this.scrollLayout = (ScrollView)findViewById(R.id.OfferWallRateOfferLayout);
            this.scrollLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A failed offer fetch is final: the alert cannot be cancelled, and its only button closes the
     * activity. The isFinishing check keeps the alert off a window that is already closing.
     */
    private void refreshErrorHandle() {
        if(!isFinishing()){
            new AlertDialog.Builder(this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error))
                    .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishOfferWallRate();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Shows a blocking spinner, posts an empty body to offerwall_list, and either builds the first
     * rate offer or falls back to refreshErrorHandle.
     */
    private void fetchOffer(){
        if(!OfferWallRateOfferActivity.this.isFetchingOffer) {
            OfferWallRateOfferActivity.this.isFetchingOffer = true;

            // The old dialog is dismissed before the field is replaced, because later code can
            // only dismiss the dialog the field holds.
            if(progressDialog != null)
                progressDialog.dismiss();
            progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);

            final JSONObject json = new JSONObject();

            API api = new API();
            api.request("offerwall_list", json, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    // Cleared before parsing, so the JSONException path also leaves the next fetch
                    // free to run.
                    OfferWallRateOfferActivity.this.isFetchingOffer = false;

                    JSONObject json = (JSONObject) object[0];

                    try {
                        boolean result = json.getBoolean("result");
                        // The value is unused. A missing resultCode or data field throws, which
                        // sends the response to the same error path as result false.
                        json.getString("resultCode");
                        JSONObject data = json.getJSONObject("data");

                        if(result) {
                            progressDialog.dismiss();

                            JSONArray wallList = data.getJSONArray("wall");

                            // The loop returns after the first "rate" entry. If no entry matches,
                            // the spinner is already gone, no alert appears, and the layout stays
                            // invisible.
                            for (int i = 0; i < wallList.length(); i++) {
                                JSONObject wall = wallList.getJSONObject(i);

                                // compareTo == 0 is an exact, case-sensitive match. An entry
                                // without "type" throws and fails the whole fetch.
                                if(wall.getString("type").compareTo("rate") == 0){
                                    OfferWallRateOfferActivity.this.offer = new RateOffer(wall);
                                    buildOffer();
                                    return;
                                }
                            }

                        } else {
                            progressDialog.dismiss();
                            refreshErrorHandle();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        refreshErrorHandle();
                    }
                }
            });
        }
    }

    /**
     * Posts offerwall_rate_accept with an empty body. Unlike fetch failures, a failure here shows
     * a dismissable alert and leaves the current screen in place.
     */
    private void acceptAction(){

        progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_processing), true, false);

        JSONObject json = new JSONObject();

        API api = new API();
        api.request("offerwall_rate_accept", json, new APICallback() {
            @Override
            public void onFinished(Object... object) {
                JSONObject json = (JSONObject) object[0];

                try {
                    boolean result = json.getBoolean("result");
                    json.getString("resultCode");
                    json.getJSONObject("data");

                    if(result) {
                        progressDialog.dismiss();

                        // This only changes the local copy; the fetchOffer started from the alert
                        // replaces offer with the server's data.
                        offer.setStatus("accept");

                        if(!isFinishing()){
                            new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_rate_please_go_to_complete)).setTitle(Language.show(R.string.alert_title_tips))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the refetch, buildOffer shows the rate button,
                                            // and since that button is visible it opens the rate
                                            // prompt at once.
                                            fetchOffer();
                                        }
                                    }).setCancelable(false).show();
                        }

                    } else {
                        progressDialog.dismiss();

                        if(!isFinishing()){
                            new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error))
                                    .setPositiveButton(Language.show(R.string.btn_confirm), null).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();

                    if(!isFinishing()){
                        new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error))
                                .setPositiveButton(Language.show(R.string.btn_confirm), null).show();
                    }
                }
            }
        });

    }

    /**
     * The prompt cannot be cancelled; confirming opens the store page for the offer's package.
     */
    private void rateAction(){
        new AlertDialog.Builder(this).setMessage(Language.show(R.string.alert_message_rate_go_to_rate)).setTitle(Language.show(R.string.alert_title_tips))
                .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set when the user confirms, not when a rating is verified.
                        // As a static field it outlives this activity instance, so on return the
                        // onResume refetch lets buildOffer show the redeem button.
                        RateOffer.isDone = true;
                        Util.openAppStore(OfferWallRateOfferActivity.this, offer.getPackageName());
                    }
                }).setCancelable(false).show();
    }

    private void buildOffer(){
        ImageView logoImage = (ImageView)findViewById(R.id.OfferWallRateOfferImage);
        TextView titleText = (TextView)findViewById(R.id.OfferWallRateOfferTitle);
        TextView subTitle1 = (TextView)findViewById(R.id.OfferWallRateOfferSubTitle1);
        TextView subTitle2 = (TextView)findViewById(R.id.OfferWallRateOfferSubTitle2);
        TextView prizeText = (TextView)findViewById(R.id.OfferWallRateOfferPrize);
        Button acceptButton = (Button)findViewById(R.id.OfferWallRateOfferAcceptButton);
        Button rateButton = (Button)findViewById(R.id.OfferWallRateOfferRateButton);
        Button redeemButton = (Button)findViewById(R.id.OfferWallRateOfferRedeemButton);
        TextView actionDescriptionText = (TextView)findViewById(R.id.OfferWallRateOfferActionDescription);
        TextView actionStepText = (TextView)findViewById(R.id.OfferWallRateOfferActionStep);
        TextView descriptionText = (TextView)findViewById(R.id.OfferWallRateOfferDescription);

        // buildOffer runs again on every refetch with the same views, so all three buttons are
        // hidden first and the later branch makes exactly one visible.
        acceptButton.setVisibility(View.GONE);
        rateButton.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);

        Picasso.with(this).load(offer.getImageUrl()).into(logoImage);
        titleText.setText(offer.getTitle());
        subTitle1.setText(offer.getSubTitle1());
        subTitle2.setText(offer.getSubTitle2());
        prizeText.setText(offer.getPrizeTag());

        // The colour is set in both branches so a redraw cannot keep red from an earlier
        // highlighted offer.
        if(offer.highlight)
            prizeText.setTextColor(Color.RED);
        else
            prizeText.setTextColor(Color.BLACK);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptAction();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateAction();
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A redeem request is sent only when isDone is set; otherwise the screen refetches
                // and redraws.
                if(RateOffer.isDone){
                    progressDialog = ProgressDialog.show(OfferWallRateOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);

                    JSONObject json = new JSONObject();

                    API api = new API();
                    api.request("offerwall_rate_redeem", json, new APICallback() {
                        @Override
                        public void onFinished(Object... object) {
                            JSONObject json = (JSONObject) object[0];

                            try {
                                boolean result = json.getBoolean("result");
                                json.getString("resultCode");
                                JSONObject data = json.getJSONObject("data");

                                if(result) {
                                    // A missing prize throws before the status change or currency
                                    // credit, so a bad response grants nothing and shows the error
                                    // alert.
                                    int prize = data.getInt("prize");

                                    progressDialog.dismiss();
                                    offer.setStatus("complete");

                                    // The server's prize goes to the host listener and into the
                                    // message. For example, prize 50 calls onAddCurrency(50), and
                                    // the alert is formatted with "50" and TouchSdk.getUnit().
                                    TouchSdk.listener.onAddCurrency(prize);

                                    if(!isFinishing()){
                                        new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_rate_complete, new String[]{Integer.toString(prize), TouchSdk.getUnit()})).setTitle(Language.show(R.string.alert_title_congratulations))
                                                .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The offer is finished, so confirming closes the
                                                        // screen instead of refetching.
                                                        finishOfferWallRate();
                                                    }
                                                }).show();
                                    }

                                } else {
                                    progressDialog.dismiss();

                                    if(!isFinishing()){
                                        new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error))
                                                .setPositiveButton(Language.show(R.string.btn_confirm), null).show();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();

                                if(!isFinishing()){
                                    new AlertDialog.Builder(OfferWallRateOfferActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error))
                                            .setPositiveButton(Language.show(R.string.btn_confirm), null).show();
                                }
                            }
                        }
                    });

                } else {
                    fetchOffer();
                }

            }
        });

        // Status "accept" with isDone shows redeem, "accept" without it shows rate, and any other
        // status, including "complete", shows accept.
        if(offer.getStatus().compareTo("accept") == 0){
            if(RateOffer.isDone)
                redeemButton.setVisibility(View.VISIBLE);
            else
                rateButton.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.VISIBLE);
        }

        actionDescriptionText.setText(Language.show(R.string.offer_rate_action_description));
        actionStepText.setText(offer.getActionStep());
        descriptionText.setText(offer.getDescription());

        this.scrollLayout.setVisibility(View.VISIBLE);

        // Opens the rate prompt automatically whenever the rate step is the current one, including
        // on the redraw after a successful accept.
        if(rateButton.getVisibility() == View.VISIBLE)
            rateAction();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on first start and on every return, such as coming back from the store, so the
        // button state follows the server.
        fetchOffer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here stops a spinner from outliving the activity's window when the activity
        // is destroyed mid-request.
        if(progressDialog!= null)
            progressDialog.dismiss();
    }

    /**
     * Used by both the fetch-error alert and the redeem success alert, so the spinner is dismissed
     * before finish().
     */
    private void finishOfferWallRate(){
        if(progressDialog!= null)
            progressDialog.dismiss();
        finish();
    }
}
