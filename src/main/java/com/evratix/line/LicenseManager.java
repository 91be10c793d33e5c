/*
 * Decides whether paid features are unlocked and performs online activation. A user is entitled
 * through the build switch, a Play Billing entitlement, or a saved token that LicenseVerifier
 * checks offline against this device's hash and the embedded key. Activation posts the code and
 * device hash as JSON and reads a response of at most 16 KiB. It verifies the returned entitlement
 * before saving it under the same preference key that valid reads.
 */
package com.evratix.line;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Licence activation and entitlement checks. */
public final class LicenseManager {
    private static final String PUBLIC_KEY = "";
    private static final String ENDPOINT = "https://activation.example/api/lite/activate";

    public static boolean allowed(Context context) {
        return BuildMode.PLAY_CLOSED_TEST_FREE || valid(context);
    }

    static byte[] publicKey() {
        return Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
    }

    /**
     * Rejects a missing ID or one shorter than eight characters. Prefixing the app ID and hashing
     * gives the value that must equal a token's device claim, so a token issued to another device
     * fails verification.
     */
    static String device(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < 8 || id.equals(""))
            throw new IllegalStateException("");
        return LicenseVerifier.hash("evratix-lite|" + BuildConfig.APPLICATION_ID + "|" + id);
    }

    /**
     * All exceptions, including device() failing on a missing ID, make the result false. A missing
     * token reads as an empty string.
     */
    public static boolean valid(Context context) {
        try {
            return PlayBilling.entitled(context) || LicenseVerifier.valid(context
                .getSharedPreferences("lite_entitlement", Context.MODE_PRIVATE).getString("token", ""),
                device(context), publicKey());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void activate(Context context, String value) throws Exception {
        String code = value.toUpperCase(Locale.ROOT).replaceAll("", "");
        if (!code.matches(""))
            throw new IllegalArgumentException("กรอกรหัส License ให้ครบและถูกต้อง");
        // The device hash is computed before connecting, so a device without a usable ID fails
        // without any network traffic.
        String device = device(context);
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // With redirects off, a 3xx response takes the error-stream path and is rejected by the
        // status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        try {
            byte[] body = new JSONObject().put("code", code).put("device", device).toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which can be null, hence the check
            // that follows.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream source = input) {
                byte[] chunk = new byte[1024];
                for (int read; (read = source.read(chunk)) != -1; ) {
                    // The size is checked before each write, so the buffer never exceeds 16 KiB.
                    if (response.size() + read > 16 * 1024) throw new IOException("");
                    response.write(chunk, 0, read);
                }
            }
            JSONObject result;
            try {
                result = new JSONObject(response.toString("UTF-8"));
            } catch (Exception ignored) {
                throw new IOException("");
            }
            // Only 200 succeeds; other 2xx codes are rejected, and the server's error field
            // becomes the message.
            if (status != 200) throw new IOException(result.optString("error", ""));
            String entitlement = result.optString("entitlement");
            // Verifying before saving means a token that fails the signature or claim checks is
            // never stored.
            if (!LicenseVerifier.valid(entitlement, device, publicKey())) throw new IOException("");
            // commit writes synchronously and reports failure, so a token that could not be saved
            // makes activation throw.
            if (!context.getSharedPreferences("lite_entitlement", Context.MODE_PRIVATE)
                    .edit().putString("token", entitlement).commit()) throw new IOException("");
        } catch (SocketTimeoutException e) {
            throw new IOException("");
        } catch (UnknownHostException e) {
            throw new IOException("");
        } finally {
            connection.disconnect();
        }
    }

    private LicenseManager() {}
}
