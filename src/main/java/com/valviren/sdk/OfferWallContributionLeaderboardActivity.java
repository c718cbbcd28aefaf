/*
 * Shows the ranked user list handed over by the contribution screen. onCreate reads the list from
 * the intent, and buildLeaderboard puts it in a ListView under a bold column-title row.
 */
package com.valviren.sdk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Offer wall contribution leaderboard activity
 */
public class OfferWallContributionLeaderboardActivity extends TouchSdkBaseActivity {

    private OfferWallContributionLeaderboardListAdapter listAdapter;
    private ListView list;
    private ArrayList<ContributionRankUser> rankUser = new ArrayList<ContributionRankUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As on the contribution screen, the screen closes without a layout when the SDK is not
        // initialised.
        if (!TouchSdk.isInit) {
            this.finish();
        }else {

            setContentView(R.layout.offer_wall_contribution_leaderboard);

            ImageView backButton = (ImageView) this.findViewById(R.id.OfferWallHeadBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfferWallContributionLeaderboardActivity.this.onBackPressed();
                }
            });
            TextView headTitle = (TextView) this.findViewById(R.id.OfferWallHeadTitle);
            headTitle.setText(Language.show(R.string.offer_contribution_leaderboard));

            list = (ListView) this.findViewById(R.id.OfferWallContributionLeaderboardList);
            // The cast is unchecked; the list comes from the "rankUser" extra that the
            // contribution screen puts on the intent.
            rankUser = (ArrayList<ContributionRankUser>)getIntent().getSerializableExtra("rankUser");

            buildLeaderboard();
        }
    }

    private void buildLeaderboard() {

        // The header reuses the row layout so its columns line up with the rows; passing the list
        // with false gives it layout params without attaching it.
        View header = getLayoutInflater().inflate(R.layout.offer_wall_contribution_leaderboard_item, list, false);
        TextView itemRank = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemRank);
        TextView itemName = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemName);
        TextView itemContribution = (TextView) header.findViewById(R.id.OfferWallContributionLeaderboardItemContribution);

        itemRank.setText(Language.show(R.string.offer_contribution_leaderboard_rank));
        itemName.setText(Language.show(R.string.offer_contribution_leaderboard_name));
        itemContribution.setText(Language.show(R.string.offer_contribution_leaderboard_point));

        itemRank.setTypeface(null, Typeface.BOLD);
        itemName.setTypeface(null, Typeface.BOLD);
        itemContribution.setTypeface(null, Typeface.BOLD);

        listAdapter = new OfferWallContributionLeaderboardListAdapter(this, rankUser);

        // The header is not selectable and is added before setAdapter, an order that older
        // ListView versions require.
        list.addHeaderView(header, null, false);
        list.setAdapter(listAdapter);
    }
}
