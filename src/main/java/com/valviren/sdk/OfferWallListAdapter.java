/*
 * Binds a list of Offer objects to offer_wall_item rows, reusing recycled rows and filling the
 * title, subtitles, prize tag, image and status for each position. The list is kept by reference,
 * so changes to it appear after the owner calls notifyDataSetChanged.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OfferWallListAdapter extends BaseAdapter {

    private ArrayList<Offer> offerList;
    private LayoutInflater inflater;

    /**
     * Rows are inflated from this context, and getView casts each row's context to Activity, so
     * callers must pass an Activity here.
     */
    public OfferWallListAdapter(Context context, ArrayList<Offer> offerList) {
        this.offerList = offerList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return offerList.size();
    }

    @Override
    public Object getItem(int position) {
        return offerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered or
        // items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is passed in; every child view is still looked up again
        // on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.offer_wall_item, null);
        }

        ImageView offerImage = (ImageView) convertView.findViewById(R.id.ItemImage);
        TextView offerTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
        TextView subTitle1 = (TextView) convertView.findViewById(R.id.ItemSubTitle1);
        TextView offerStatus = (TextView) convertView.findViewById(R.id.ItemStatus);
        TextView offerPrize = (TextView) convertView.findViewById(R.id.ItemPrize);
        TextView subTitle2 = (TextView) convertView.findViewById(R.id.ItemSubTitle2);

        Offer offer = offerList.get(position);

        offerTitle.setText(offer.getTitle());
        subTitle2.setText(offer.getSubTitle2());
        subTitle1.setText(offer.getSubTitle1());

        // Each visibility and color is set both ways because a recycled row keeps the state of the
        // offer it showed last. An empty subtitle collapses its view.
        if (offer.getSubTitle1().compareTo("") == 0) {
            subTitle1.setVisibility(View.GONE);
        } else {
            subTitle1.setVisibility(View.VISIBLE);
        }

        if (offer.getSubTitle2().compareTo("") == 0) {
            subTitle2.setVisibility(View.GONE);
        } else {
            subTitle2.setVisibility(View.VISIBLE);
        }

        offerPrize.setText(offer.getPrizeTag());
        if (offer.highlight) {
            offerPrize.setTextColor(Color.RED);
        } else {
            offerPrize.setTextColor(Color.BLACK);
        }
        offerPrize.setVisibility(View.VISIBLE);

        Picasso.with(convertView.getContext()).load(offer.getImageUrl()).into(offerImage);
        // Status text and background color both come from the offer, which is given the row's
        // context as an Activity.
        offerStatus.setText(offer.getStatusText((Activity)convertView.getContext()));
        offerStatus.setBackgroundColor(offer.getStatusBackgroundColor((Activity)convertView.getContext()));
        return convertView;
    }
}
