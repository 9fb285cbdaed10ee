/*
 * Stand-in for the store's billing library, which no registry serves here. It answers at once on
 * the calling thread and keeps the store in the app's own preferences: nothing is for sale and
 * nothing is owned, so every user is unpaid, unless a test's own call puts an item on sale or
 * makes the setup fail.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;
    private int setupResponse = BillingResponse.SERVICE_DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = storeOf(context);
        this.listener = listener;
    }

    private static SharedPreferences storeOf(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    private static Set<String> skus(SharedPreferences store, String key) {
        return store.getStringSet(key, Collections.<String>emptySet());
    }

    private static void addSku(SharedPreferences store, String key, String sku) {
        Set<String> skus = new HashSet<>(skus(store, key));
        skus.add(sku);
        store.edit().putStringSet(key, skus).commit();
    }

    /** For tests only: the store sells this item from now on. */
    public static void sellForTest(Context context, String sku) {
        addSku(storeOf(context), "forSale", sku);
    }

    /** For tests only: every setup from now on answers this response code. */
    public static void failSetupForTest(Context context, int responseCode) {
        storeOf(context).edit().putInt("setupResponse", responseCode).commit();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        setupResponse = store.getInt("setupResponse", BillingResponse.OK);
        stateListener.onBillingSetupFinished(setupResponse);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        if (setupResponse != BillingResponse.OK) {
            historyListener.onPurchaseHistoryResponse(setupResponse, null);
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : skus(store, "owned")) {
            purchases.add(new Purchase(sku));
        }
        historyListener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (setupResponse != BillingResponse.OK) {
            return setupResponse;
        }
        if (!skus(store, "forSale").contains(params.sku)) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.OK;
        }
        addSku(store, "owned", params.sku);
        listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(params.sku)));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
