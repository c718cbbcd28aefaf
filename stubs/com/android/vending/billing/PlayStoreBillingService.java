// Stand-in for the Play Store's billing service on the device: an unpaid store over the backend seed's products.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's side of in-app billing. Its catalogue is the "products" of the classpath resource
 * backend/seed.json; it holds no purchases and its purchase screen always cancels.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    protected static final int RESULT_OK = 0;
    protected static final int RESULT_USER_CANCELED = 1;
    protected static final int RESULT_ITEM_UNAVAILABLE = 4;
    protected static final int RESULT_ITEM_NOT_OWNED = 8;

    protected final Context context;
    private final JSONArray products;

    public PlayStoreBillingService(Context context) {
        this.context = context;
        InputStream in = PlayStoreBillingService.class.getClassLoader().getResourceAsStream("backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("backend/seed.json not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            products = new JSONObject(out.toString("UTF-8")).getJSONArray("products");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend/seed.json unreadable", e);
        }
    }

    /**
     * The catalogue entry of that id and type ("inapp" or "subs"), or null.
     */
    protected JSONObject findProduct(String productId, String type) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optString("product_id").equals(productId)
                    && product.optString("type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = findProduct(productId, type);
            if (product == null) {
                continue;
            }
            try {
                JSONObject detail = new JSONObject();
                detail.put("productId", productId);
                detail.put("type", type);
                detail.put("price", product.getString("price"));
                detail.put("price_amount_micros", product.getLong("price_amount_micros"));
                detail.put("price_currency_code", product.getString("price_currency_code"));
                detail.put("title", product.getString("title"));
                detail.put("description", product.getString("description"));
                details.add(detail.toString());
            } catch (JSONException e) {
                throw new IllegalStateException("seed product " + productId + " incomplete", e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * The screen that sells a product; the unpaid store's screen cancels.
     */
    protected Intent purchaseScreenIntent(String sku, String type, String developerPayload) {
        // The sku, type and payload are ignored in this stub, and the screen it opens cancels
        // every purchase, unlike the Play Store's purchase screen, which can charge the user.
        return new Intent(context, PlayStorePurchaseActivity.class);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (findProduct(sku, type) == null) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                purchaseScreenIntent(sku, type, developerPayload), flags));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // In this stub the lists are always empty and no continuation token is given, unlike the
        // Play Store, which lists the purchases of that type the user owns.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // In this stub every token gives ITEM_NOT_OWNED, unlike the Play Store, which consumes an
        // owned purchase and answers RESULT_OK.
        return RESULT_ITEM_NOT_OWNED;
    }
}
