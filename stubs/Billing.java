// Stands in for the Play billing service: the IInAppBillingService binder behind the intent
// com.android.vending.billing.InAppBillingService.BIND of package com.android.vending (PROJECT.md D7).
package stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing is supported; SKU details come from a JSON file (an array of Play's SKU detail objects,
 * path in stubs.skus); nothing is owned until a test calls {@link #addPurchase}; every buy intent
 * is answered "user canceled" and its product id recorded.
 */
public final class Billing extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JsonObject> mSkus = new LinkedHashMap<>();
    private final Map<String, Long> mPurchases = new LinkedHashMap<>(); // product id -> purchase time
    private final List<String> mBuyIntents = new ArrayList<>(); // product ids asked to buy, in order

    public Billing() {
        try {
            final String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.skus", "stubs/skus.json"))),
                    StandardCharsets.UTF_8);
            for (JsonElement sku : JsonParser.parseString(json).getAsJsonArray()) {
                mSkus.put(sku.getAsJsonObject().get("productId").getAsString(), sku.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Gives the user an active purchase of the product (a test's own call: nothing else grants one). */
    public synchronized void addPurchase(String productId) {
        mPurchases.put(productId, System.currentTimeMillis());
    }

    /** The product ids of the buy intents asked for so far, in order. */
    public synchronized List<String> getBuyIntents() {
        return new ArrayList<>(mBuyIntents);
    }

    private String typeOf(String productId) {
        final JsonObject sku = mSkus.get(productId);
        return sku == null ? "inapp" : sku.get("type").getAsString();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always OK, whatever the API version or type, unlike the Play service, which answers
        // BILLING_UNAVAILABLE for a version it does not support.
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<>();
        final List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            if (mSkus.containsKey(id) && typeOf(id).equals(type)) {
                details.add(mSkus.get(id).toString());
            }
        }
        final Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        // Every purchase comes back in one page with no continuation token, whatever token is
        // passed in.
        for (Map.Entry<String, Long> purchase : mPurchases.entrySet()) {
            if (typeOf(purchase.getKey()).equals(type)) {
                final JsonObject json = new JsonObject();
                json.addProperty("orderId", "GPA.0000-0000-0000-" + purchase.getValue());
                json.addProperty("packageName", packageName);
                json.addProperty("productId", purchase.getKey());
                json.addProperty("purchaseTime", purchase.getValue());
                json.addProperty("purchaseState", 0);
                json.addProperty("purchaseToken", "token." + purchase.getKey() + "." + purchase.getValue());
                json.addProperty("autoRenewing", "subs".equals(type));
                items.add(purchase.getKey());
                data.add(json.toString());
                // Each signature is an empty string, unlike the Play service, which returns a
                // Base64 signature of each purchase's data.
                signatures.add("");
            }
        }
        final Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        // Only purchases still owned are returned, so a consumed purchase vanishes from the
        // history, unlike Play, which also lists consumed, cancelled and expired purchases.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mBuyIntents.add(sku);
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                                       String developerPayload, Bundle extraParams) {
        mBuyIntents.add(sku);
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, Long> purchase : mPurchases.entrySet()) {
            if (purchaseToken.equals("token." + purchase.getKey() + "." + purchase.getValue())) {
                mPurchases.remove(purchase.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    private static Bundle response(int code) {
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
