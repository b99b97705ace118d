// Stand-in for the Google Play store behind Play Billing: products, purchases and the test's answer, in memory.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class StoreStandIn {

    public static final int UNPAID = 0, PAY = 1, PENDING = 2;

    /**
     * The catalog is fixed in code, with prices in USD, rather than read from the Play Console as
     * in Google Play.
     */
    static final List<ProductDetails> PRODUCTS = List.of(
            product("gem_1", 990_000L), product("gem_2", 4_990_000L),
            product("pack_1", 1_990_000L), product("ad_free", 9_990_000L));

    static final List<BillingClient> clients = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> pending = new ArrayList<>();
    static int answer = UNPAID;

    private StoreStandIn() {
    }

    /** The store's answer to the next billing flow: UNPAID (cancelled), PAY or PENDING. */
    public static synchronized void answerNext(int next) {
        System.out.println("[Store] answerNext " + next);
        answer = next;
    }

    /** Each pending purchase becomes purchased and owned; every client's listener is told. */
    public static void completePending() {
        List<Purchase> done = new ArrayList<>();
        List<BillingClient> targets;
        synchronized (StoreStandIn.class) {
            for (Purchase purchase : pending) {
                done.add(purchased(purchase));
            }
            pending.clear();
            owned.addAll(done);
            targets = new ArrayList<>(clients);
        }
        System.out.println("[Store] completePending -> " + done.size() + " purchased");
        if (done.isEmpty()) {
            return;
        }
        for (BillingClient client : targets) {
            post(() -> client.listener.onPurchasesUpdated(
                    new BillingResult(BillingClient.BillingResponseCode.OK, ""), new ArrayList<>(done)));
        }
    }

    public static synchronized void reset() {
        System.out.println("[Store] reset");
        owned.clear();
        pending.clear();
        answer = UNPAID;
    }

    static synchronized void addClient(BillingClient client) {
        clients.add(client);
    }

    static synchronized boolean ownedProduct(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static Purchase newPurchase(String packageName, String productId, String accountId, String profileId,
            boolean purchased) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA." + ThreadLocalRandom.current().nextLong(1_000_000_000L, 10_000_000_000L));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", purchased ? 0 : 4);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", accountId);
            json.put("obfuscatedProfileId", profileId);
            json.put("quantity", 1);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(json.toString(), sign(json.toString()));
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static Purchase purchased(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("purchaseState", 0);
            return new Purchase(json.toString(), sign(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature is a Base64 SHA-256 digest of the JSON, not an RSA signature from Google Play,
     * so checking it against an app's license public key fails.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ProductDetails product(String productId, long micros) {
        return new ProductDetails(productId, String.format(Locale.US, "$%.2f", micros / 1_000_000.0), micros, "USD");
    }
}
