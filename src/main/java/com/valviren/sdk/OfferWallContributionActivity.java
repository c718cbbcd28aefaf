/*
 * Shows the user's daily contribution totals and ranks, and lets them claim a once-per-period
 * sign-in prize. Each onResume calls fetchContribution, which requests "contribution_info", copies
 * the response into fields and calls buildContribution to fill the views and start a countdown.
 * Each countdown tick redraws the time-left label, and when it ends the data is fetched again. The
 * redeem button posts "contribution_redeem", reports the prize through TouchSdk.listener and
 * refetches once the success alert is confirmed. Any failed or malformed response shows an alert
 * whose confirm button closes the screen.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer wall contribution activity
 */
public class OfferWallContributionActivity extends TouchSdkBaseActivity {

    /**
     * Shared by the fetch and redeem requests; replaced on each request and dismissed on success,
     * error, destroy or close.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Only one timer runs at a time: buildContribution cancels the previous one before starting a
     * new one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Guards against overlapping info requests, for example a resume arriving while a fetch is
     * still pending; cleared when the response arrives.
     */
    private boolean isFetchingContribution = false;
    /**
     * Set in onDestroy so that a late response does not rebuild views or start a timer on a dead
     * screen.
     */
    private boolean isActivityDestroyed = false;
    private int todayContribution = 0;
    private int todayRank = 0;
    private int yesterdayContribution = 0;
    private int yesterdayRank = 0;
    private int prize = 0;
    private boolean canRedeem = false;
    private ArrayList<ContributionRankUser> rankUser = new ArrayList<ContributionRankUser>();
    /**
     * Seconds until the current period ends; the countdown decrements it once per tick.
     */
    private int dayTimeLeft = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without SDK initialisation the screen closes at once, before any layout is set.
        if (!TouchSdk.isInit) {
            this.finish();
        }else {

            setContentView(R.layout.offer_wall_contribution);

            ImageView backButton = (ImageView) this.findViewById(R.id.OfferWallHeadBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferWallContributionActivity.this.onBackPressed();
                }
            });
            TextView headTitle = (TextView) this.findViewById(R.id.OfferWallHeadTitle);
            headTitle.setText(Language.show(R.string.offer_contribution_head_title));
        }
    }

    /**
     * Loads the contribution state from the server; buildContribution renders it.
     */
    private void fetchContribution() {
        if (!isFetchingContribution){
            isFetchingContribution = true;
            // Dismisses any earlier dialog before a new one replaces the reference, so the old one
            // is not left on screen.
            if (progressDialog != null) progressDialog.dismiss();
            // Indeterminate and not cancelable, so the user cannot back out while the request is
            // pending.
            progressDialog = ProgressDialog.show(this, "", Language.show(R.string.dialog_message_loading), true, false);
            // Any error alert offers only this button, and it closes the whole screen rather than
            // retrying.
            final DialogInterface.OnClickListener errorAlertClickListener =new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    finishOfferWallContribution();
                }
            };

            API api = new API();
            api.request("contribution_info", new JSONObject(), new APICallback() {
                @Override
                public void onFinished(Object... response) {

                    isFetchingContribution = false;
                    JSONObject json = (JSONObject)response[0];

                    try {
                        boolean result = json.getBoolean("result");
                        // The value is discarded, but getString throws if the key is absent, so a
                        // response without "resultCode" goes to the error alert.
                        json.getString("resultCode");
                        JSONObject data = json.getJSONObject("data");

                        if (result) {

                            todayContribution = data.getInt("today_contribution");
                            todayRank = data.getInt("today_rank");
                            yesterdayContribution = data.getInt("yesterday_contribution");
                            yesterdayRank = data.getInt("yesterday_rank");
                            prize = data.getInt("prize");
                            // The server sends this flag as a string; only the exact text "true"
                            // enables redeeming.
                            canRedeem = data.getString("can_redeem").equals("true");
                            dayTimeLeft = data.getInt("day_time_left");

                            // A fresh list is built on each fetch, so a list already passed to the
                            // leaderboard screen is not changed.
                            rankUser = new ArrayList<ContributionRankUser>();
                            JSONArray jsonArray = data.getJSONArray("rank_list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                rankUser.add(new ContributionRankUser(jsonObject.getInt("rank"), jsonObject.getString("name"), jsonObject.getInt("contribution")));
                            }

                            // When the prize has already been claimed, the time it becomes
                            // available again is saved for other code to read.
                            if (!canRedeem) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext);
                                SharedPreferences.Editor editor = settings.edit();
                                // Stored as the current timestamp plus the seconds left: with a
                                // timestamp of 1000 and 3600 seconds left, it stores 4600.
                                editor.putInt("nextSignAvailableTime", Util.getCurrentTimeStamp() + dayTimeLeft);
                                editor.commit();
                            }

                            // Views are filled before the dialog is dismissed, so stale values are
                            // never shown unblocked. A destroyed screen gets no new countdown.
                            if (!isActivityDestroyed) buildContribution();

                            progressDialog.dismiss();

                        } else {
                            // The dialog is dismissed before the alert appears; the isFinishing
                            // check avoids opening a dialog on a closing activity.
                            progressDialog.dismiss();
                            if (!OfferWallContributionActivity.this.isFinishing()) {
                                new AlertDialog.Builder(OfferWallContributionActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
                            }
                        }
                    }catch(JSONException e) {
                        progressDialog.dismiss();
                        if (!OfferWallContributionActivity.this.isFinishing()) {
                            new AlertDialog.Builder(OfferWallContributionActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes the fetched fields into the views, wires the click handlers and starts the countdown
     * to the end of the period.
     */
    private void buildContribution() {

        // Without this cancel, each refetch would leave an older timer ticking and decrementing
        // dayTimeLeft.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        TextView todayInfoText = (TextView) this.findViewById(R.id.OfferWallContributionMyInfoToday);
        TextView yesterdayInfoText = (TextView) this.findViewById(R.id.OfferWallContributionMyInfoYesterday);
        TextView redeemButton = (TextView) this.findViewById(R.id.OfferWallContributionSignButton);
        TextView descriptionText = (TextView) this.findViewById(R.id.OfferWallContributionDescription);
        TextView prizeText = (TextView) this.findViewById(R.id.OfferWallContributionPrizeText);
        ImageView prizeExplainIcon = (ImageView) this.findViewById(R.id.OfferWallContributionPrizeExplainIcon);
        TextView leaderboardText = (TextView) this.findViewById(R.id.OfferWallContributionMyInfoLeaderboardButton);

        // A rank of 0 or less is shown as "--"; for example, a contribution of 12 with rank 0
        // shows "12" and "--".
        todayInfoText.setText(Language.show(R.string.offer_contribution_today_info, new String[]{String.valueOf(todayContribution), todayRank > 0 ? String.valueOf(todayRank) : "--"}));
        yesterdayInfoText.setText(Language.show(R.string.offer_contribution_yesterday_info, new String[]{String.valueOf(yesterdayContribution), yesterdayRank > 0 ? String.valueOf(yesterdayRank) : "--"}));
        descriptionText.setText(Language.show(R.string.offer_contribution_description));
        prizeText.setText(Language.show(R.string.offer_contribution_prize_text, new String[]{String.valueOf(prize), TouchSdk.getUnit()}));

        // Both states keep the button clickable; the grey state only leads to the already-signed
        // alert.
        if (canRedeem) {
            redeemButton.setText(Language.show(R.string.offer_contribution_redeem_button_sign));
            redeemButton.setBackgroundColor(0xff11ba00);
        } else {
            redeemButton.setText(Language.show(R.string.offer_contribution_redeem_button_signed));
            redeemButton.setBackgroundColor(0xffaaaaaa);
        }

        redeemButton.setVisibility(View.VISIBLE);

        prizeExplainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each figure is floor(share / prizeRatio); with a prizeRatio of 0.25 the first
                // two are 4 and 2, and the 0.1, 0.05 and 0.01 shares give 0.
                new AlertDialog.Builder(OfferWallContributionActivity.this)
                        .setMessage(Language.show(R.string.alert_message_offer_contribution_today_bonus_explain, new String[]{
                                String.valueOf((int) Math.floor(1d / TouchSdk.prizeRatio)), String.valueOf((int) Math.floor(0.5d / TouchSdk.prizeRatio)), String.valueOf((int) Math.floor(0.1d / TouchSdk.prizeRatio)), String.valueOf((int) Math.floor(0.05d / TouchSdk.prizeRatio)), String.valueOf((int) Math.floor(0.01d / TouchSdk.prizeRatio)), TouchSdk.getUnit()
                        }))
                        .setTitle(Language.show(R.string.alert_title_tips))
                        .setPositiveButton(Language.show(R.string.btn_confirm), null)
                        .show();
            }
        });

        leaderboardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OfferWallContributionActivity.this, OfferWallContributionLeaderboardActivity.class);
                // The leaderboard screen reads this list back with getSerializableExtra under the
                // same "rankUser" key.
                intent.putExtra("rankUser", rankUser);
                OfferWallContributionActivity.this.startActivity(intent);
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the flag from the last fetch; it is not refreshed until the next
                // fetchContribution.
                if (!canRedeem) {
                    new AlertDialog.Builder(OfferWallContributionActivity.this)
                            .setMessage(Language.show(R.string.alert_message_offer_contribution_already_signed))
                            .setTitle(Language.show(R.string.alert_title_tips))
                            .setPositiveButton(Language.show(R.string.btn_confirm), null).setCancelable(false).show();
                } else {

                    // This replaces the shared progressDialog field, so a later dismiss call in
                    // either callback acts on this dialog.
                    progressDialog = ProgressDialog.show(OfferWallContributionActivity.this, "", Language.show(R.string.dialog_message_loading), true, false);
                    final DialogInterface.OnClickListener errorAlertClickListener =new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            finishOfferWallContribution();
                        }
                    };

                    API api = new API();
                    api.request("contribution_redeem", new JSONObject(), new APICallback() {
                        @Override
                        public void onFinished(Object... response) {

                            isFetchingContribution = false;
                            JSONObject json = (JSONObject)response[0];

                            try {
                                boolean result = json.getBoolean("result");
                                json.getString("resultCode");
                                JSONObject data = json.getJSONObject("data");

                                if (result) {

                                    // This local prize shadows the field and holds only the amount
                                    // just redeemed.
                                    int prize = data.getInt("prize");
                                    int signContribution = data.getInt("sign_contribution");
                                    int todayEndSecond = data.getInt("today_end_second");

                                    // Overwrites the value saved by fetchContribution with the
                                    // server's end-of-period offset, counted in seconds from now.
                                    int nextSignAvailableTime = Util.getCurrentTimeStamp() + todayEndSecond;
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putInt("nextSignAvailableTime", nextSignAvailableTime);
                                    editor.commit();

                                    // The host app is told the amount so it can credit the user;
                                    // this runs even if the activity is finishing.
                                    TouchSdk.listener.onAddCurrency(prize);

                                    // The alert is only shown on a live screen; confirming it
                                    // triggers a refetch, which turns the button grey once the
                                    // server reports the prize as claimed.
                                    if (!OfferWallContributionActivity.this.isFinishing()) {
                                        new AlertDialog.Builder(OfferWallContributionActivity.this)
                                                .setMessage(Language.show(R.string.alert_message_offer_contribution_redeem_success, new String[]{Integer.toString(prize), TouchSdk.getUnit(), String.valueOf(signContribution)}))
                                                .setTitle(Language.show(R.string.alert_title_congratulations))
                                                .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // The refetch is posted to the UI thread because it
                                                        // creates dialogs and touches views.
                                                        OfferWallContributionActivity.this.runOnUiThread(new Runnable() {
                                                            public void run() { fetchContribution(); }
                                                        });
                                                    }
                                                }).setCancelable(false).show();
                                    }
                                    progressDialog.dismiss();

                                } else {

                                    progressDialog.dismiss();
                                    if (!OfferWallContributionActivity.this.isFinishing()) {
                                        new AlertDialog.Builder(OfferWallContributionActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
                                    }
                                }
                            } catch(Exception e) {
                                progressDialog.dismiss();
                                if (!OfferWallContributionActivity.this.isFinishing()) {
                                    new AlertDialog.Builder(OfferWallContributionActivity.this).setMessage(Language.show(R.string.alert_message_connection_error)).setTitle(Language.show(R.string.alert_title_error)).setPositiveButton(Language.show(R.string.btn_confirm), errorAlertClickListener).setCancelable(false).show();
                                }
                            }
                        }
                    });
                }
            }
        });

        // The duration is in milliseconds (seconds × 1000) with one-second ticks; when it
        // finishes, fetchContribution loads the next period.
        countDownTimer = new CountDownTimer(dayTimeLeft * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The field is the displayed value, so the label counts down locally between
                // fetches without asking the server.
                dayTimeLeft--;
                updateTimeLeftTime();
            }
            public void onFinish() {
                fetchContribution();
            }
        }.start();
        // Draws the label once straight away, so it is not empty before the first tick.
        updateTimeLeftTime();
    }

    /**
     * Formats dayTimeLeft as hours, minutes and seconds, leaving out any larger unit that is zero.
     */
    private void updateTimeLeftTime() {

        TextView timeLeftText = (TextView) this.findViewById(R.id.OfferWallContributionMyInfoTimeLeft);
        int timeLeft = dayTimeLeft;
        String timeLeftString = "";

        // Example: 3725 seconds gives 1 hour, leaving 125; that gives 2 minutes, leaving 5
        // seconds.
        if (timeLeft >= 3600) {
            timeLeftString += Integer.toString(timeLeft / 3600) + Language.show(R.string.unit_hour);
            timeLeft %= 3600;
        }

        if (timeLeft >= 60) {
            timeLeftString += Integer.toString(timeLeft / 60) + Language.show(R.string.unit_mintue);
            timeLeft %= 60;
        }

        // Seconds are always appended, so 0 shows a zero-seconds value rather than an empty
        // string.
        timeLeftString += Integer.toString(timeLeft) + Language.show(R.string.unit_second);

        timeLeftText.setText(Language.show(R.string.offer_contribution_time_left, new String[]{timeLeftString}));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after the leaderboard closes, so the
        // data is refreshed each time.
        fetchContribution();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Flagged before cleanup so that a request still in flight skips buildContribution when it
        // returns.
        isActivityDestroyed = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Used by error-alert buttons: clears the dialog and timer before finishing, so no tick or
     * refetch runs afterwards.
     */
    private void finishOfferWallContribution(){

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        this.finish();
    }
}
