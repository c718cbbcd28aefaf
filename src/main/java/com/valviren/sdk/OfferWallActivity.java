/*
 * Shows the offer wall, a pull-to-refresh list of offers fetched with the offerwall_list request.
 * Each onResume and each pull calls refreshOfferWall, which clears the list, shows a blocking
 * progress dialog and sends the request. The callback builds Offer objects from their type field,
 * keeps those that canShowInList allows and fills the shared offerList the adapter displays.
 * isFetchingOffer stops requests from overlapping, and a failure ends in an alert whose button
 * closes the activity.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallActivity extends TouchSdkBaseActivity {

    /**
     * The adapter holds this same list instance, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Offer> offerList;
    private ListView list;
    private OfferWallListAdapter offerWallListAdapter;
    private ProgressDialog progressDialog = null;
    /**
     * Set before a request is sent and cleared first thing in its callback; while it is true,
     * further refreshes are ignored.
     */
    private boolean isFetchingOffer = false;
    private SwipeRefreshLayout swipeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without SDK initialisation the activity closes before any layout is set.
        if( !TouchSdk.isInit ) {
            finish();
            return;
        }

        setContentView(R.layout.offer_wall);

        // Set title
        TextView headTitle = (TextView) this.findViewById(R.id.OfferWallHeadTitle);
        // Interim title until a response arrives; it is then set again with the unit filled in.
        headTitle.setText( Language.show(R.string.offer_wall_title_default) );

        // Set head back button
        ImageView backButton = (ImageView) this.findViewById(R.id.OfferWallHeadBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Set head sign button
        ImageView signButton = (ImageView) this.findViewById(R.id.OfferWallSignButton);
        signButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the contribution screen pauses this one; coming back runs onResume and a
                // fresh fetch.
                Intent intent = new Intent(OfferWallActivity.this, OfferWallContributionActivity.class);
                startActivity(intent);
            }
        });

        // Set Cards
        list = (ListView) this.findViewById(R.id.OfferWallList);
        offerList = new ArrayList<Offer>();

        // Pull to refresh is only enabled while the list is scrolled to the top
        swipeView = (SwipeRefreshLayout) findViewById(R.id.OfferWallSwipeLayout);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0)
                    swipeView.setEnabled(true);
                else
                    swipeView.setEnabled(false);
            }
        });

        offerWallListAdapter = new OfferWallListAdapter(this, offerList);
        list.setAdapter(offerWallListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes offerList directly, which matches the rows because the adapter
                // shares the same list.
                Offer offer = offerList.get(position);
                offer.onClickInList(OfferWallActivity.this);
            }
        });

        // Set refresh listener
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner keeps running until a callback stops it. If a fetch is already under
                // way, the call below does nothing, and that request's callback ends the spinner.
                swipeView.setRefreshing(true);
                refreshOfferWall();
            }
        });
    }

    private void refreshErrorHandle() {

        // Skips the dialog when the activity is already finishing, so no window is attached to an
        // activity that is going away.
        if(!isFinishing()) {

            AlertDialog alertDialog = new AlertDialog.Builder(OfferWallActivity.this)
                    .setMessage( Language.show(R.string.alert_message_connection_error) ).setTitle( Language.show(R.string.alert_title_error) )
                    .setPositiveButton( Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The alert cannot be cancelled, so this button is the only way out,
                            // and it closes the wall.
                            finishOfferWall();
                        }
                    }).setCancelable(false).show();
        }

    }

    private void refreshOfferWall() {

        if (!isFetchingOffer) {

            isFetchingOffer = true;

            // Show progress dialog
            progressDialog = ProgressDialog.show(
                    OfferWallActivity.this,
                    "",
                    Language.show(R.string.dialog_message_processing),
                    true,
                    false);

            // The request is sent with an empty JSON body.
            JSONObject body = new JSONObject();

            // Old offers are cleared before loading, so the list is empty while the dialog is
            // shown.
            offerList.clear();
            offerWallListAdapter.notifyDataSetChanged();

            APICallback callback = new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    isFetchingOffer = false;
                    // The first callback argument is taken as the JSON response. result,
                    // resultCode and data must all be present, or the JSONException leads to the
                    // error alert.
                    JSONObject response = (JSONObject) object[0];

                    try {
                        boolean result = response.getBoolean("result");
                        String resultCode = response.getString("resultCode");
                        JSONObject data = response.getJSONObject("data");

                        // Reached only after all three reads succeed; after a parse error, the
                        // spinner stops when finishOfferWall runs.
                        swipeView.setRefreshing(false);

                        // Check business error
                        if (result) {

                            progressDialog.dismiss();

                            // Set title
                            TextView headTitle = (TextView) findViewById(R.id.OfferWallHeadTitle);
                            headTitle.setText( Language.show(R.string.offer_wall_title_default, new String[]{TouchSdk.getUnit()}) );

                            // Set reminder
                            String reminderText = data.getString("reminder");
                            TextView reminder = (TextView) findViewById(R.id.OfferWallReminder);
                            // An empty reminder hides the reminder view; any other text shows it.
                            if (reminderText.compareTo("") != 0) {
                                reminder.setVisibility(View.VISIBLE);
                                reminder.setText(reminderText);
                            } else {
                                reminder.setVisibility(View.GONE);
                            }

                            // wall
                            JSONArray wallList = data.getJSONArray("wall");

                            for (int i=0; i<wallList.length(); i++) {
                                JSONObject wall = wallList.getJSONObject(i);

                                Offer offer = null;

                                // Each known type string maps to one Offer subclass built from its
                                // JSON. A missing type key throws and ends the whole response in
                                // the error alert.
                                if (wall.getString("type").compareTo("download") == 0) {
                                    offer = new DownloadOffer(wall);
                                } else if (wall.getString("type").compareTo("rate") == 0) {
                                    offer = new RateOffer(wall);
                                } else if (wall.getString("type").compareTo("code_redeem") == 0) {
                                    offer = new CodeRedeemOffer(wall);
                                } else if (wall.getString("type").compareTo("facebook_invite_friend") == 0) {
                                    offer = new FacebookInviteFriendOffer(wall);
                                } else if (wall.getString("type").compareTo("retention") == 0) {
                                    offer = new RetentionOffer(wall);
                                }

                                // Unknown types leave offer null, so the entry is skipped.
                                if(offer!=null) {
                                    // Offers the subclass reports as not showable are left out, so
                                    // the list can be shorter than the server's.
                                    if(offer.canShowInList(OfferWallActivity.this)) {
                                        offerList.add(offer);
                                    }
                                }
                            }

                            offerWallListAdapter.notifyDataSetChanged();

                            TextView noListText = (TextView) findViewById(R.id.OfferWallNoListText);

                            // An empty result shows the no-offers text instead of the list.
                            if (offerList.size() > 0) {
                                list.setVisibility(View.VISIBLE);
                                noListText.setVisibility(View.GONE);
                            } else {
                                list.setVisibility(View.GONE);
                                noListText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // A response with result false is handled the same way as a connection
                            // error.
                            progressDialog.dismiss();
                            refreshErrorHandle();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        refreshErrorHandle();
                    }
                }
            };

            API api = new API();
            api.request("offerwall_list", body, callback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the activity comes to the foreground, including its first start
        // after onCreate.
        refreshOfferWall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the activity's window.
        if(progressDialog!=null) progressDialog.dismiss();
    }

    private void finishOfferWall() {

        if(progressDialog!=null) progressDialog.dismiss();

        // Stops the pull-to-refresh spinner in case a refresh was running.
        swipeView.setRefreshing(false);

        this.finish();

    }

}
