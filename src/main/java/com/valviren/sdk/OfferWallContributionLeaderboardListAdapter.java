/*
 * Binds a list of ranked users to leaderboard rows, showing each user's rank, name and
 * contribution as text.
 */
package com.valviren.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the contribution leaderboard: rank, name and contribution of each user.
 */
public class OfferWallContributionLeaderboardListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference and read on every call, so the count and rows follow
     * whatever that list holds when the view redraws.
     */
    private ArrayList<ContributionRankUser> rankUser;
    private LayoutInflater inflater;

    public OfferWallContributionLeaderboardListAdapter(Context context, ArrayList<ContributionRankUser> rankUser) {
        this.rankUser = rankUser;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return rankUser.size();
    }

    @Override
    public Object getItem(int position) {
        return rankUser.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow a user if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. All three texts are set again below, so nothing from
        // its previous user remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.offer_wall_contribution_leaderboard_item, parent, false);
        }

        TextView itemRank = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemRank);
        TextView itemName = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemName);
        TextView itemContribution = (TextView) convertView.findViewById(R.id.OfferWallContributionLeaderboardItemContribution);

        ContributionRankUser user = rankUser.get(position);
        // Rank and contribution go through Integer.toString because setText with an int would be
        // taken as a string resource id.
        itemRank.setText(Integer.toString(user.getRank()));
        itemName.setText(user.getName());
        itemContribution.setText(Integer.toString(user.getContribution()));
        return convertView;
    }
}
