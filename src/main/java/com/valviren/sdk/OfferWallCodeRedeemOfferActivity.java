/*
 * Shows one code-redeem offer and lets the user submit a code to claim its prize. After the SDK
 * check, the scroll layout is hidden and fetchOffer requests the offer. On a valid reply,
 * buildOffer fills the views, wires the upper-casing watcher and the redeem button, and only then
 * reveals the layout. A successful redeem reports the prize through TouchSdk.listener and fetches
 * the offer again once the user confirms, while failed redeems map result codes to messages. Both
 * flows share one progressDialog field, and isFetchingOffer makes fetchOffer do nothing while a
 * fetch is still pending.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class OfferWallCodeRedeemOfferActivity extends TouchSdkBaseActivity {

    /**
     * Replaced on every successful fetch; buildOffer reads only this field, so it must be set
     * before buildOffer runs.
     */
    private CodeRedeemOffer offer;
    /**
     * Shared by the loading and redeeming flows; each show replaces the reference, and onDestroy
     * and finishOfferWallDetail dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    private ScrollView layout;
    /**
     * Set when a fetch starts and cleared first thing in its callback, so overlapping calls from
     * onCreate, onResume or the dialog buttons start at most one request at a time.
     */
    private boolean isFetchingOffer = false;
    /**
     * Kept in a field so the next buildOffer can remove the previous watcher before adding a new
     * one.
     */
    private TextWatcher codeTextWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without SDK initialization the activity closes before inflating its layout; the return
        // keeps the view lookups below from running.
        if (!TouchSdk.isInit) {
            finish();
            return;
        }
        setContentView(R.layout.offer_wall_code_redeem_offer);
        TextView headTitle = (TextView)findViewById(R.id.OfferWallHeadTitle);
        headTitle.setText(CodeRedeemOffer.getTypeName());
        ImageView backButton = (ImageView)findViewById(R.id.OfferWallHeadBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        layout = (ScrollView)findViewById(R.id.OfferWallCodeRedeemOfferLayout);
        // Stays hidden until buildOffer has filled every view, so half-empty content never shows.
        layout.setVisibility(View.INVISIBLE);
        fetchOffer();
    }

    private void fetchOffer() {
        if (!isFetchingOffer) {
            isFetchingOffer = true;
            // Drops any dialog still referenced before showing the loading one, so only one dialog
            // is tracked.
            if (progressDialog != null) progressDialog.dismiss();
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs.
            progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
            JSONObject json = new JSONObject();
            // Every fetch failure uses this listener, which closes the page instead of retrying.
            DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishOfferWallDetail();
                }
            };
            new API().request("offerwall_code_redeem_get",
                    json,
                    new APICallback() {
                        @Override
                        public void onFinished(Object... object) {
                            // The dialog is dismissed and the flag cleared before parsing, so a
                            // later fetch can still start even if parsing throws.
                            progressDialog.dismiss();
                            isFetchingOffer = false;
                            JSONObject json = (JSONObject) object[0];
                            try {
                                boolean result = json.getBoolean("result");
                                // The value is discarded, but a missing resultCode still throws
                                // and sends the reply to the connection-error alert.
                                json.getString("resultCode");
                                JSONObject data = json.getJSONObject("data");
                                JSONObject wallInfo = data.getJSONObject("code_redeem_info");
                                // Both the result flag and an exact type match of "code_redeem"
                                // are needed. For example, result true with type "video" still
                                // shows the offer-not-exists alert.
                                if (result && wallInfo.getString("type").compareTo("code_redeem") == 0) {
                                    // Rebuilding after each fetch means the views, watcher and
                                    // button listener are set again, for example after a redeem
                                    // succeeds.
                                    offer = new CodeRedeemOffer(wallInfo);
                                    buildOffer();
                                } else {
                                    // Showing a dialog on a finishing activity would fail to
                                    // attach a window, so the alert is skipped in that case.
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                                .setMessage(Language.show(R.string.alert_message_offer_not_exists))
                                                .setTitle(Language.show(R.string.alert_title_tips))
                                                .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                                .setCancelable(false)
                                                .show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (!isFinishing()) {
                                    new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                            .setMessage(Language.show(R.string.alert_message_connection_error))
                                            .setTitle(Language.show(R.string.alert_title_tips))
                                            .setPositiveButton(Language.show(R.string.btn_confirm),
                                                    errorAlertClickListener)
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Binds every offer field to its view and installs the input handlers. It can run many times
     * per activity, so each step either overwrites state or first removes what the previous run
     * added.
     */
    private void buildOffer() {
        ImageView logoImage = (ImageView) findViewById(R.id.OfferWallCodeRedeemOfferImage);
        TextView titleText = (TextView) findViewById(R.id.OfferWallCodeRedeemOfferTitle);
        TextView subTitle1 = (TextView) findViewById(R.id.OfferWallCodeRedeemOfferSubTitle1);
        TextView subTitle2 = (TextView) findViewById(R.id.OfferWallCodeRedeemOfferSubTitle2);
        TextView prizeText = (TextView) findViewById(R.id.OfferWallCodeRedeemOfferPrize);
        Button redeemButton = (Button) findViewById(R.id.OfferWallCodeRedeemOfferRedeemButton);
        TextView actionDescriptionText = (TextView)findViewById(R.id.OfferWallCodeRedeemOfferActionDescription);
        TextView actionStepText = (TextView)findViewById(R.id.OfferWallCodeRedeemOfferActionStep);
        TextView descriptionText = (TextView)findViewById(R.id.OfferWallCodeRedeemOfferDescription);
        final EditText codeEditText = (EditText) findViewById(R.id.OfferWallCodeRedeemOfferRedeemCodeEditText);

        redeemButton.setVisibility(View.VISIBLE);
        // Picasso loads the image asynchronously, so the logo may appear after the layout is
        // already visible.
        Picasso.with(this).load(offer.getImageUrl()).into(logoImage);
        titleText.setText(offer.getTitle());
        subTitle1.setText(offer.getSubTitle1());
        subTitle2.setText(offer.getSubTitle2());
        // A positive prize shows the abbreviated coin amount followed by the SDK unit. A prize of
        // zero or below shows the offer's prize tag text instead.
        if (offer.getPrize() > 0) {
            prizeText.setText(Util.coinAbbreviation(offer.getPrize()) + " " + TouchSdk.getUnit());
            prizeText.setVisibility(View.VISIBLE);
        } else {
            prizeText.setText(offer.getPrizeTag());
            prizeText.setVisibility(View.VISIBLE);
        }
        // The colour is set on both branches, so a rebuild never keeps a stale highlight.
        if (offer.highlight) {
            prizeText.setTextColor(Color.RED);
        } else {
            prizeText.setTextColor(Color.BLACK);
        }

        // Keep the entered code in upper case, with one watcher however often this runs
        codeEditText.removeTextChangedListener(codeTextWatcher);
        codeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Calling setText inside this callback fires the watcher again. On that second
                // pass the text already equals its upper-case form, so the recursion stops after
                // one extra call.
                String s = editable.toString();
                // Locale.ROOT keeps the case mapping independent of the device language, for
                // instance avoiding the Turkish dotless-i rules.
                if (!s.equals(s.toUpperCase(Locale.ROOT))) {
                    int start = codeEditText.getSelectionStart();
                    codeEditText.setText(s.toUpperCase(Locale.ROOT));
                    // The cursor position is saved before the text is replaced and restored after.
                    // Typing "ab" with the cursor at 2 gives "AB" with the cursor still at 2.
                    codeEditText.setSelection(start);
                }
            }
        };
        codeEditText.addTextChangedListener(codeTextWatcher);

        // A view holds only one click listener, so each rebuild replaces the previous handler
        // instead of adding another.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeEditText.getText().toString();
                // Only the exact empty string is rejected here; whitespace is not trimmed, so a
                // blank-looking code is still sent to the server.
                if (code.equals("")) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                .setMessage(Language.show(R.string.alert_message_code_redeem_input_error))
                                .setTitle(Language.show(R.string.alert_title_tips))
                                .setPositiveButton(Language.show(R.string.btn_confirm), null)
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    // Not cancelable, so the user cannot tap redeem again until this request
                    // finishes.
                    progressDialog = ProgressDialog.show(OfferWallCodeRedeemOfferActivity.this, "", Language.show(R.string.dialog_message_processing), true, false);
                    JSONObject json;

                    // Used only when the redeem reply cannot be parsed; confirming it reloads the
                    // offer instead of closing the page.
                    final DialogInterface.OnClickListener errorAlertClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchOffer();
                        }
                    };

                    try {
                        // The request body carries the upper-cased text exactly as it sits in the
                        // field.
                        json = new JSONObject().put("code", code);
                        new API().request("offerwall_code_redeem_redeem",
                                json,
                                new APICallback() {
                                    @Override
                                    public void onFinished(Object... object) {
                                        JSONObject json = (JSONObject) object[0];
                                        try {
                                            boolean result = json.getBoolean("result");
                                            String resultCode = json.getString("resultCode");
                                            JSONObject data = json.getJSONObject("data");
                                            if (result) {
                                                // Read before anything is reported. A success reply
                                                // without an integer prize throws here and lands in
                                                // the catch below, so no currency is added.
                                                final int prize = data.getInt("prize");
                                                progressDialog.dismiss();
                                                // The host is credited before the isFinishing check,
                                                // so the prize is reported even when no alert can be
                                                // shown.
                                                TouchSdk.listener.onAddCurrency(prize);
                                                if (!isFinishing()) {
                                                    // Clearing the field fires the watcher, which leaves
                                                    // the empty text unchanged.
                                                    codeEditText.setText("");
                                                    new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                                            .setMessage(Language.show(R.string.alert_message_code_redeem_complete, new String[]{Integer.toString(prize), TouchSdk.getUnit()}))
                                                            .setTitle(Language.show(R.string.alert_title_congratulations))
                                                            .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Reloading after confirmation refreshes the page
                                                                    // with the offer's current state.
                                                                    fetchOffer();
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .show();
                                                }
                                            } else {
                                                String errorMsg;
                                                // Eight known server codes each map to their own
                                                // message; any other code falls back to the
                                                // connection-error text.
                                                if (resultCode.equals("offerwall_code_redeem_redeem_1")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_1);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_2")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_2);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_3")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_3);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_4")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_4);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_5")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_5);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_6")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_6);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_7")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_7);
                                                } else if (resultCode.equals("offerwall_code_redeem_redeem_8")) {
                                                    errorMsg = Language.show(R.string.alert_message_code_redeem_redeem_error_8);
                                                } else {
                                                    errorMsg = Language.show(R.string.alert_message_connection_error);
                                                }
                                                // The progress dialog is dismissed here only while
                                                // the activity is still alive; otherwise onDestroy
                                                // dismisses it.
                                                if (!isFinishing()) {
                                                    progressDialog.dismiss();
                                                    new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                                            .setMessage(errorMsg)
                                                            .setTitle(Language.show(R.string.alert_title_error))
                                                            .setPositiveButton(Language.show(R.string.btn_confirm), null)
                                                            .setCancelable(false)
                                                            .show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // Parse failures get the retry listener, so confirming
                                            // fetches the offer again rather than leaving the
                                            // page.
                                            progressDialog.dismiss();

                                            if (!isFinishing()) {
                                                new AlertDialog.Builder(OfferWallCodeRedeemOfferActivity.this)
                                                        .setMessage(Language.show(R.string.alert_message_connection_error))
                                                        .setTitle(Language.show(R.string.alert_title_tips))
                                                        .setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener)
                                                        .setCancelable(false)
                                                        .show();
                                            }
                                        }
                                    }
                                });
                    } catch (JSONException e1) {
                    }
                }
            }
        });
        actionDescriptionText.setText(Language.show(R.string.offer_code_redeem_action_description));
        actionStepText.setText(offer.getActionStep());
        descriptionText.setText(offer.getDescription());
        // The layout is revealed only after every view, including the listeners, is set.
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is dismissed before finishing so no dialog window outlives the activity.
     */
    private void finishOfferWallDetail() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume follows onCreate's fetch. If that fetch is still pending, the
        // isFetchingOffer guard makes this call do nothing; later resumes reload the offer.
        fetchOffer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing avoids leaking its window when the activity
        // goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
