// Part of the sign-in stand-in (Firebase Auth and Google sign-in): issues the ID tokens that it hands
// to the app. They are JWTs signed with HMAC-SHA256 under a key the backend stand-in shares, so the
// backend stand-in can check them as the real backend checks Google's signatures.
package com.prilara.stubs.signin;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdTokens {
    /** Shared with the backend stand-in (stubs/server/.../BackendStandIn.ID_TOKEN_KEY). */
    public static final String KEY = "sign-in-stand-in-key";
    public static final String FIREBASE_ISSUER = "https://securetoken.google.com/stand-in";
    public static final String GOOGLE_ISSUER = "https://accounts.google.com";
    private static final long LIFETIME_SECONDS = 3600;

    private IdTokens() {}

    public static String issue(String issuer, String audience, String subject, String email,
                               boolean emailVerified, String name) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("iss", issuer)
                    .put("aud", audience)
                    .put("sub", subject)
                    .put("email", email)
                    .put("email_verified", emailVerified)
                    .put("iat", now)
                    .put("exp", now + LIFETIME_SECONDS);
            if (name != null) claims.put("name", name);
            String signingInput = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signingInput + "." + encode(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
