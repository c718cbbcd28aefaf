/*
 * Checks the offer wall list: opening it through TouchSdk.showOfferWall, what each row shows,
 * tapping a row, pull-to-refresh, the empty state, the cached offers the SDK exposes, and refusal
 * when logged out or disabled. openWall is the shared entry point. It builds the wall from the
 * intent the SDK started and waits until the header title has loaded. Some tests change the
 * server's seed data through reflection, or change static SDK flags, and restore them in finally
 * blocks because that state outlives a single test. Installs are faked through Robolectric's
 * package manager to show that downloads for installed apps drop out.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferWallListTest extends SdkTestBase {

    /** Opens the wall through TouchSdk.showOfferWall and waits for the first load. */
    private OfferWallActivity openWall() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        assertTrue(TouchSdk.showOfferWall(activity));
        // The SDK only starts the wall, so the test builds the activity itself from the started
        // intent and keeps the extras the SDK set.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), intent.getComponent().getClassName());
        final OfferWallActivity wall = Robolectric.buildActivity(OfferWallActivity.class, intent).setup().get();
        final TextView title = wall.findViewById(R.id.OfferWallHeadTitle);
        // The header shows the served title once the first load is done.
        waitFor(() -> title.getText().toString().equals("Free coins"));
        return wall;
    }

    /**
     * Inflates each adapter position fresh, with no convertView, and matches on the title text. It
     * returns null when no row has that title, which tests use to assert that a row is gone.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.ItemTitle)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // object's runtime class itself.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void wallListsOffersAndATapOpensTheOffer() throws Exception {
        OfferWallActivity wall = openWall();
        assertEquals("New offers every week. Prizes are added to your coins at once.",
                ((TextView) wall.findViewById(R.id.OfferWallReminder)).getText().toString());
        assertEquals(View.GONE, wall.findViewById(R.id.OfferWallNoListText).getVisibility());
        ListView list = wall.findViewById(R.id.OfferWallList);
        View download = row(list, "Puzzle Garden");
        waitForImage((ImageView) download.findViewById(R.id.ItemImage), 0xff1e88e5);
        assertEquals("Install and open Puzzle Garden", text(download, R.id.ItemSubTitle1));
        // A download row has no second subtitle, so that view is GONE.
        assertEquals(View.GONE, download.findViewById(R.id.ItemSubTitle2).getVisibility());
        assertEquals("300 coins", text(download, R.id.ItemPrize));
        // The prize text color and the status background are compared as exact ARGB values.
        assertEquals(0xffff0000, ((TextView) download.findViewById(R.id.ItemPrize)).getCurrentTextColor());
        assertEquals("Go", text(download, R.id.ItemStatus));
        assertEquals(0xff11BA00, ((ColorDrawable) download.findViewById(R.id.ItemStatus).getBackground()).getColor());
        // The code redeem row shows a prize range rather than a single amount.
        assertEquals("100-500 coins", text(row(list, "Redeem a code"), R.id.ItemPrize));
        assertEquals("Go", text(row(list, "Rate this game"), R.id.ItemStatus));

        // Taps the first download offer found. The started intent must target the download screen
        // and carry that offer's id as wall_id. Reaching the end of the loop means no download row
        // was listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DownloadOffer) {
                shadowOf(list).performItemClick(i);
                Intent next = shadowOf(wall).getNextStartedActivity();
                assertEquals(OfferWallDownloadOfferActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(((DownloadOffer) list.getAdapter().getItem(i)).getId(), next.getIntExtra("wall_id", 0));
                return;
            }
        }
        throw new AssertionError("no download offer listed");
    }

    @Test
    public void pullToRefreshLoadsAgainAndDropsInstalledDownloads() throws Exception {
        OfferWallActivity wall = openWall();
        final ListView list = wall.findViewById(R.id.OfferWallList);
        assertTrue(row(list, "Puzzle Garden") != null);
        // Loads are counted first, so the wait below can tell the refresh's load from earlier
        // ones.
        final int loads = server.received("offerwall_list").size();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.puzzlegarden";
        // Installing the download's package makes the next load leave that row out.
        shadowOf(activity.getPackageManager()).installPackage(info);

        SwipeRefreshLayout swipe = wall.findViewById(R.id.OfferWallSwipeLayout);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // Waits for exactly one more list load and a non-empty adapter.
        waitFor(() -> server.received("offerwall_list").size() == loads + 1 && list.getAdapter().getCount() > 0);
        assertNull(row(list, "Puzzle Garden"));
        assertTrue(row(list, "Space Miner") != null);
        // The refresh spinner is cleared once the load finishes.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyWallShowsTheNoOfferText() throws Exception {
        // Reaches the server's seed data by reflection. Emptying the offers and the reminder makes
        // the next list load empty, and the finally block puts the originals back for later tests.
        JSONObject seed = (JSONObject) field(field(server, "state"), "seed");
        JSONArray offers = seed.getJSONArray("offers");
        String reminder = seed.getString("reminder");
        seed.put("offers", new JSONArray()).put("reminder", "");
        try {
            OfferWallActivity wall = openWall();
            assertEquals(View.VISIBLE, wall.findViewById(R.id.OfferWallNoListText).getVisibility());
            assertEquals(View.GONE, wall.findViewById(R.id.OfferWallList).getVisibility());
            assertEquals(View.GONE, wall.findViewById(R.id.OfferWallReminder).getVisibility());
        } finally {
            seed.put("offers", offers).put("reminder", reminder);
        }
    }

    /**
     * Titles of the offers the SDK holds for this context, kept in their order.
     */
    private static List<String> cachedTitles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (Offer offer : TouchSdk.getOffers(activity)) titles.add(offer.getTitle());
        return titles;
    }

    @Test
    public void cachedOffersAreTheWallsRowsLessInstalledDownloads() throws Exception {
        ListView list = openWall().findViewById(R.id.OfferWallList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((Offer) list.getAdapter().getItem(i)).getTitle());
        assertTrue(rows.contains("Daily Puzzle Garden"));
        // The cached offers match the wall's rows in the same order, and the count agrees.
        assertEquals(rows, cachedTitles(activity));
        assertEquals(rows.size(), TouchSdk.getOfferCount(activity));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.spaceminer";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Installing a listed download's package lowers the count by one and removes that offer
        // from the cached list, with no reload run by the test.
        assertEquals(rows.size() - 1, TouchSdk.getOfferCount(activity));
        assertFalse(cachedTitles(activity).contains("Space Miner"));
    }

    @Test
    public void redeemedRetentionLeavesTheCachedOffersUntilItsCoolDownPasses() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        // A cool-down of 2 s, left so: it is over and the offer cached again when this test ends.
        JSONArray offers = ((JSONObject) field(field(server, "state"), "seed")).getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            // Only retention entries get the 2 s cool-down.
            if (offers.getJSONObject(i).getString("type").equals("retention")) offers.getJSONObject(i).put("cd_seconds", 2);
        }
        // Redeems retention offer 5 straight on the server, without the screen.
        assertTrue(request("offerwall_retention_redeem", new JSONObject().put("retention_id", 5)).getBoolean("result"));

        // Logging out and back in reloads the cached offers. While the cool-down runs, the
        // redeemed retention offer is left out.
        TouchSdk.logout(activity);
        login(activity);
        assertFalse(cachedTitles(activity).contains("Daily Puzzle Garden"));

        // 3 s is past the 2 s cool-down, so the next login caches the offer again.
        Thread.sleep(3000);
        TouchSdk.logout(activity);
        login(activity);
        assertTrue(cachedTitles(activity).contains("Daily Puzzle Garden"));
    }

    @Test
    public void showOfferWallRefusesWhenLoggedOutOrDisabled() throws Exception {
        // Refusal must hold both when logged out and when the wall is disabled. The flag is
        // static, so it is restored in finally.
        if (TouchSdk.isLoggedIn) TouchSdk.logout(activity);
        assertRefused();
        login(activity);
        TouchSdk.isOfferWallEnable = false;
        try {
            assertRefused();
        } finally {
            TouchSdk.isOfferWallEnable = true;
        }
    }

    /**
     * A refusal returns false, starts no activity and shows the connection-failure alert. That
     * alert is dismissed so it does not stay on screen after the check.
     */
    private void assertRefused() {
        assertFalse(TouchSdk.showOfferWall(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection failed. Please check your network and try again.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }
}
