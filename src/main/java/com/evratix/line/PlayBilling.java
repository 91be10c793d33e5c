/*
 * Sells one lifetime in-app product through Google Play Billing and turns an owned purchase into a
 * server-issued entitlement token stored in the "lite_play" preferences. refresh connects the
 * client, and query then runs three requests without waiting between them: a server status call on
 * the worker thread, Play's product-details lookup, and restore. Purchases from restore or
 * onPurchasesUpdated go to process, which hands each purchased item to verify. Callbacks come back
 * through ui, and each state change ends by running changed. The generation counter makes late
 * verification results from superseded runs do nothing.
 */
package com.evratix.line;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PlayBilling implements PurchasesUpdatedListener {
    public static final String PRODUCT = "evratix_lite_lifetime";
    /**
     * The single-thread worker runs the network calls one at a time, in the order they were
     * queued. close shuts it down.
     */
    private final Activity activity; private final Runnable changed; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * connecting stops a second startConnection while setup is pending. serverReady mirrors the
     * status endpoint. buying blocks a second billing flow.
     */
    private final BillingClient client; private ProductDetails product; private boolean connecting, closed, serverReady, buying;
    private int generation; private String offer = "", price = "", status = "กำลังเชื่อมต่อ Google Play…";
    public PlayBilling(Activity activity, Runnable changed) {
        this.activity = activity; this.changed = changed;
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
    }
    /**
     * Any exception thrown while reading or checking the stored token counts as not entitled.
     */
    public static boolean entitled(Context context) {
        try {
            return LicenseVerifier.valid(context.getSharedPreferences("lite_play", 0).getString("entitlement", ""), LicenseManager.device(context), LicenseManager.publicKey());
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * All five conditions must hold. product is set only by a details query that found a usable
     * offer, and serverReady only by a matching status reply.
     */
    public boolean canBuy() {
        return !closed && !buying && client.isReady() && serverReady && product != null;
    }
    public String buyLabel() {
        return price.isEmpty() ? "ซื้อขาดผ่าน Google Play" : "ซื้อขาด " + price + " ผ่าน Google Play";
    }
    public String status() {
        return status;
    }

    /**
     * Closed and activity state are checked when the task runs, not when it is posted. Callbacks
     * arriving after close or destroy are therefore dropped.
     */
    private void ui(Runnable work) {
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) work.run(); });
    }
    /**
     * Even on the UI thread this is posted, so the new status shows in a later UI task.
     */
    private void tell(String message) { ui(() -> { status = message; changed.run(); }); }
    public void refresh() {
        if (closed) return;
        if (client.isReady()) { query(); return; }
        // connecting is cleared in both listener callbacks, so a failed or lost setup allows a new
        // attempt.
        if (connecting) return; connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                ui(() -> { connecting = false; if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) query(); else tell("เชื่อมต่อ Google Play ไม่สำเร็จ กรุณาลองใหม่"); });
            }
            @Override public void onBillingServiceDisconnected() { ui(() -> { connecting = false; tell("Google Play ขาดการเชื่อมต่อ กรุณาลองใหม่"); }); }
        });
    }
    private void query() {
        worker.execute(() -> {
            try {
                JSONObject json = http("https://shop.example/api/lite/play/status", null);
                // When the server is ready, status is left for the product-details handler to set.
                // Either reply may arrive first.
                ui(() -> { serverReady = json.optBoolean("ready", false) && PRODUCT.equals(json.optString("productId")); if (!serverReady) status = "ยังไม่เปิดขายผ่าน Google Play · ทดลองได้ 30 บิล"; changed.run(); });
            } catch (Exception e) { ui(() -> { serverReady = false; status = "เชื่อมต่อระบบซื้อไม่ได้ กรุณาลองใหม่"; changed.run(); }); }
        });
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP).build())).build();
        client.queryProductDetailsAsync(params, (result, details) -> ui(() -> {
            // Clearing first means a failed or empty query leaves canBuy false.
            product = null; price = ""; offer = "";
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails item : details.getProductDetailsList()) {
                    if (!PRODUCT.equals(item.getProductId())) continue;
                    List<ProductDetails.OneTimePurchaseOfferDetails> offers = item.getOneTimePurchaseOfferDetailsList();
                    // Takes the first one-time offer that is neither a rental nor a preorder. The
                    // break leaves only the inner loop.
                    if (offers != null) for (ProductDetails.OneTimePurchaseOfferDetails option : offers) if (option.getRentalDetails() == null && option.getPreorderDetails() == null) { product = item; price = option.getFormattedPrice(); offer = option.getOfferToken(); break; }
                }
            }
            // If a product is found but the server is not ready, the status from the server
            // handler or an earlier run stays.
            if (product == null) status = "ยังไม่พบรายการซื้อใน Google Play · ทดลองได้ 30 บิล";
            else if (serverReady) status = "ซื้อครั้งเดียวสำหรับเครื่องนี้ · ชำระผ่าน Google Play";
            changed.run();
        }));
        // Starts at once, without waiting for either query above.
        restore();
    }
    public void restore() {
        // When the client is not ready, refresh connects and runs query, which calls restore
        // again.
        if (closed) return; if (!client.isReady()) { refresh(); return; }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> ui(() -> {
            // A failed query leaves the saved entitlement untouched.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { tell("กู้คืนการซื้อไม่ได้ขณะนี้ สิทธิ์ที่บันทึกไว้ยังใช้งานได้"); return; }
            process(purchases, true);
        }));
    }
    public void buy() {
        // The refresh retry lets a later tap succeed once the client connects and both queries
        // have answered.
        if (!canBuy()) { tell("ระบบซื้อยังไม่พร้อม กรุณาลองใหม่"); refresh(); return; }
        try {
            BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offer).build();
            // The same device value is sent as both the account and the profile id.
            BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item)).setObfuscatedAccountId(LicenseManager.device(activity)).setObfuscatedProfileId(LicenseManager.device(activity)).build();
            // Setting buying before the launch makes canBuy false while the flow is open.
            // onPurchasesUpdated or a failed launch clears it.
            buying = true; changed.run(); BillingResult launched = client.launchBillingFlow(activity, params);
            // ITEM_ALREADY_OWNED goes to restore so the owned purchase is verified again.
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) { buying = false; if (launched.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(); else tell("เปิดหน้าชำระเงินไม่สำเร็จ กรุณาลองใหม่"); }
        } catch (Exception e) { buying = false; tell("เปิดหน้าชำระเงินไม่สำเร็จ กรุณาลองใหม่"); }
    }
    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        ui(() -> {
            // buying is cleared for every response code, including errors.
            buying = false; int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) process(purchases, false);
            else if (code == BillingClient.BillingResponseCode.USER_CANCELED) tell("ยกเลิกการซื้อแล้ว");
            else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore();
            else tell("ซื้อไม่สำเร็จ หากชำระแล้วให้กดกู้คืนการซื้อ");
            changed.run();
        });
    }
    private void process(List<Purchase> purchases, boolean restoring) {
        // Each run gets a new generation so results of older verifications are ignored
        int request = ++generation; boolean verifying = false, pending = false;
        for (Purchase purchase : purchases) {
            // Purchases without this product id are ignored.
            if (!purchase.getProducts().contains(PRODUCT)) continue;
            // Each purchased item starts its own verify with the same request number, and
            // whichever finishes last sets the status.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { verifying = true; status = "กำลังยืนยันการซื้อ…"; verify(purchase, request); }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
        }
        // A restore that finds no purchased item removes the saved entitlement. A purchase update
        // never removes it here.
        if (restoring && !verifying) activity.getSharedPreferences("lite_play", 0).edit().remove("entitlement").apply();
        // The pending message shows only when nothing is being verified.
        if (pending && !verifying) status = "รอ Google Play ยืนยันการชำระเงิน ยังไม่ปลดล็อก";
        changed.run();
    }
    private void verify(Purchase purchase, int request) {
        worker.execute(() -> {
            try {
                String device = LicenseManager.device(activity);
                JSONObject json = http("https://shop.example/api/lite/play/verify", new JSONObject().put("productId", PRODUCT).put("purchaseToken", purchase.getPurchaseToken()).put("device", device));
                String token = json.optString("entitlement");
                // The server token is checked locally against this device before it is saved. A
                // failure reaches the catch, and its message becomes the status.
                if (!LicenseVerifier.valid(token, device, LicenseManager.publicKey())) throw new IOException("ตรวจสอบสิทธิ์ไม่ผ่าน กรุณากดกู้คืนการซื้อ");
                // A request number that differs from generation means a newer process or close
                // happened, so the result is dropped. commit is synchronous, so saved reports
                // whether the write succeeded.
                ui(() -> { if (request != generation) return; boolean saved = activity.getSharedPreferences("lite_play", 0).edit().putString("entitlement", token).commit(); status = saved ? "เปิดใช้งานแล้ว · ขายได้ไม่จำกัดบิล" : "บันทึกสิทธิ์ไม่สำเร็จ กรุณากดกู้คืนการซื้อ"; changed.run(); });
            } catch (Exception e) { ui(() -> { if (request != generation) return; if (e instanceof ApiError apiError && apiError.code == 410) activity.getSharedPreferences("lite_play", 0).edit().remove("entitlement").apply(); status = e.getMessage() == null ? "ยืนยันการซื้อไม่ได้ กรุณากดกู้คืนการซื้อ" : e.getMessage(); changed.run(); });
            }
        });
    }
    /**
     * Carries the HTTP status code so callers can react to specific codes, such as 410 in verify.
     */
    static final class ApiError extends IOException { final int code; ApiError(int code, String message) { super(message); this.code = code; } }
    /**
     * Sends a GET when body is null and a JSON POST otherwise, and redirects are not followed. Any
     * status other than 200, including 201, is thrown as ApiError once the body has been parsed.
     */
    private static JSONObject http(String address, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            // Non-2xx bodies come from the error stream so the server's error JSON can still be
            // read.
            int code = connection.getResponseCode(); InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream(); if (input == null) throw new IOException("เชื่อมต่อระบบซื้อไม่ได้ กรุณาลองใหม่");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The size check runs before each write. A body of exactly 16,384 bytes passes, and
            // one more byte fails.
            try (InputStream source = input) { byte[] buffer = new byte[1024]; int count; while ((count = source.read(buffer)) != -1) { if (output.size() + count > 16_384) throw new IOException("ข้อมูลตอบกลับไม่ถูกต้อง"); output.write(buffer, 0, count); } }
            // Error responses must be JSON too. A body that does not parse throws JSONException
            // instead of ApiError.
            JSONObject json = new JSONObject(output.toString("UTF-8")); if (code != 200) throw new ApiError(code, json.optString("error", "เชื่อมต่อระบบซื้อไม่ได้ กรุณาลองใหม่")); return json;
        } finally { connection.disconnect(); }
    }
    public void close() {
        // Raising generation voids in-flight verifications, and shutdownNow interrupts the worker.
        // The instance is not reusable after this, since ui drops all queued callbacks once
        // closed.
        closed = true; generation++; client.endConnection(); worker.shutdownNow();
    }
}
