/*
 * Checks offline that a licence token belongs to this device. A token has two dot-separated
 * base64url parts: a JSON claims payload and an RSA signature over the payload's ASCII text,
 * verified with an X.509-encoded public key. Once the signature holds, the claims must name the
 * product and this device, carry lifetime true and have a non-empty licence. Any failure or
 * exception yields false. hash builds the SHA-256 value used for device identifiers.
 */
package com.evratix.line;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

/** Offline verifier for NP POS signed licence tokens. */
public final class LicenseVerifier {
    public static boolean valid(String token, String device, byte[] key) {
        try {
            if (token == null || token.length() > 8192 || device == null
                    || !device.matches("")) return false;
            // The limit of -1 keeps trailing empty strings, so "a." splits into two parts and is
            // judged by its signature, while "a.b.c" gives three and is refused.
            String[] parts = token.split("\\.", -1);
            if (parts.length != 2) return false;
            Signature signature = Signature.getInstance("");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            // The signature is checked before the payload is decoded, so claims from an unsigned
            // payload are never parsed.
            if (!signature.verify(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP))) return false;
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[0],
                Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
            // The getX calls throw on missing or mistyped claims, and the catch turns that into
            // false.
            return claims.getInt("") == 1 && claims.getString("product").equals("evratix-lite")
                && claims.getString("device").equals(device) && claims.getBoolean("lifetime")
                && !claims.getString("license").isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String hash(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xFF turns a signed byte such as -1 into 255 before formatting.
                result.append(String.format(Locale.ROOT, "", item & 0xFF));
            }
            return result.toString();
        } catch (Exception e) {
            // A missing SHA-256 provider surfaces as an unchecked exception rather than a silent
            // empty hash.
            throw new IllegalStateException(e);
        }
    }

    private LicenseVerifier() {}
}
