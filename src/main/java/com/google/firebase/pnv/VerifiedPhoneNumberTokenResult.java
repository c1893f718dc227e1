/*
 * Wraps a JWT-style token string and exposes the claims from its payload. The constructor does all
 * the parsing at once: it splits on dots, needs exactly three segments, decodes the middle one as
 * unpadded URL-safe Base64, reads it as UTF-8 JSON and copies the top-level keys into a key-sorted
 * TreeMap. Every failure becomes a FirebasePhoneNumberVerificationException with code 55502. The
 * exception is thrown out of the constructor unchecked through rethrow. The getters read fixed
 * claim names from that map, and parcelling writes only the raw token, so unparcelling runs the
 * parse again.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.util.Base64Utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Strings;

@SafeParcelable.Class(creator = "VerifiedPhoneNumberTokenResultCreator")
public final class VerifiedPhoneNumberTokenResult extends AbstractSafeParcelable {
    public static final Companion Companion = new Companion(0);
    public static final Parcelable.Creator<VerifiedPhoneNumberTokenResult> CREATOR = new VerifiedPhoneNumberTokenResultCreator();
    /**
     * Filled once by the constructor; nested JSON values stay JSONObject or JSONArray instances.
     */
    private final TreeMap claims;
    private final String token;

    @SafeParcelable.Constructor
    public VerifiedPhoneNumberTokenResult(@SafeParcelable.Param(id = 1) String token) {
        this.token = token;
        // An empty string fails here, before any splitting.
        if (token.length() != 0) {
            try {
                List parts = Strings.split(token, new String[]{"."});
                // Only the count is checked; "a.b.c" passes, while "a.b" or "a.b.c.d" gets
                // "Invalid JWT format".
                if (parts.size() == 3) {
                    String payload = (String) parts.get(1);
                    // Only the middle segment is decoded; the first and third are never read.
                    byte[] decodeUrlSafeNoPadding = Base64Utils.decodeUrlSafeNoPadding(payload);
                    Charset charset = StandardCharsets.UTF_8;
                    String json = new String(decodeUrlSafeNoPadding, charset);
                    JSONObject jsonObject = new JSONObject(json);
                    TreeMap treeMap = new TreeMap();
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        Object value = jsonObject.get(next);
                        treeMap.put(next, value);
                    }
                    this.claims = treeMap;
                    return;
                }
                // rethrow always throws, so this throw only satisfies the compiler's flow
                // analysis.
                throw rethrow(new FirebasePhoneNumberVerificationException(55502, "Invalid JWT format", null));
            } catch (IllegalArgumentException e) {
                // A malformed Base64 payload ends up here, with the original exception kept as the
                // cause.
                throw rethrow(new FirebasePhoneNumberVerificationException(55502, "Invalid JWT or parsing error", e));
            } catch (JSONException e) {
                throw rethrow(new FirebasePhoneNumberVerificationException(55502, "Invalid JWT or parsing error", e));
            }
        } else {
            throw rethrow(new FirebasePhoneNumberVerificationException(55502, "Token is null or empty", null));
        }
    }

    public final Map<String, Object> getClaims() {
        // Returns the stored map itself, so changing it also changes what the other getters
        // return.
        return this.claims;
    }

    public final long getExpirationTimestamp() {
        // A missing or non-numeric claim gives 0; a fractional value is cut down by longValue, for
        // example 12.9 becomes 12.
        Object obj = this.claims.get("exp");
        Number number = null;
        if (obj instanceof Number) {
            number = (Number) obj;
        }
        if (number != null) {
            return number.longValue();
        }
        return 0;
    }

    public final long getIssuedAtTimestamp() {
        // Uses the same rules as the expiration timestamp: absent or non-numeric gives 0.
        Object obj = this.claims.get("iat");
        Number number = null;
        if (obj instanceof Number) {
            number = (Number) obj;
        }
        if (number != null) {
            return number.longValue();
        }
        return 0;
    }

    public final String getNonce() {
        Object obj = this.claims.get("nonce");
        // Returns null when the claim is absent; a non-string value throws ClassCastException.
        return (String) obj;
    }

    public final String getPhoneNumber() {
        // The phone number comes from the subject claim.
        Object obj = this.claims.get("sub");
        return (String) obj;
    }

    public final String getToken() {
        return this.token;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        // Claims aren't written; the creator passes the token back through the constructor, which
        // parses it again.
        SafeParcelWriter.writeString(parcel, 1, getToken(), false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    // Throws a checked exception without declaring it in the constructor's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(int i) {
            this();
        }

        private Companion() {
        }
    }
}
