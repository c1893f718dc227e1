/*
 * Holds a phone number JWT and exposes the claims from its payload. The constructor checks the
 * token at once: it splits on dots, requires exactly three parts, base64url-decodes the middle
 * part as UTF-8 JSON and copies every top-level key into a sorted map. An empty token, a wrong
 * part count or a decoding or JSON error raises FirebasePhoneNumberVerificationException with code
 * 55502. The first and third parts are not examined. Only the raw token is written to a Parcel.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.util.Base64Utils

import java.nio.charset.StandardCharsets
import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

@SafeParcelable.Class(creator = "VerifiedPhoneNumberTokenResultCreator")
class VerifiedPhoneNumberTokenResult : AbstractSafeParcelable {
    val token: String

    /**
     * TreeMap keeps the claims ordered by key name.
     */
    private val claimsMap: TreeMap<String, Any> = TreeMap<String, Any>()

    @SafeParcelable.Constructor
    constructor(@SafeParcelable.Param(id = 1) token: String) : super() {
        this.token = token


        if (token.isEmpty()) {
            throw FirebasePhoneNumberVerificationException(
                55502,
                "Token is null or empty",
                null
            )
        }
        try {
            val tokenParts: List<String> =
                token.split(".")
            // For example "a.b" gives 2 parts and "a.b.c.d" gives 4, so both are rejected; "a..c"
            // gives 3 parts and passes this check.
            if (tokenParts.size != 3) {
                throw FirebasePhoneNumberVerificationException(
                    55502,
                    "Invalid JWT format",
                    null
                )
            }
            // Malformed base64 surfaces as IllegalArgumentException, which the first catch below
            // converts.
            val decodedJson = String(
                Base64Utils.decodeUrlSafeNoPadding(tokenParts.get(1)),
                StandardCharsets.UTF_8
            )
            // Fails with JSONException unless the decoded text is a JSON object.
            val jsonObject = JSONObject(decodedJson)
            val keys: MutableIterator<*> = jsonObject.keys()
            while (keys.hasNext()) {
                val key: String = keys.next() as String
                // Values keep their org.json types, so nested objects stay JSONObject and numbers
                // stay boxed numerics.
                val value = jsonObject.get(key)
                claimsMap.put(key, value)
            }
        } catch (e: IllegalArgumentException) {
            throw FirebasePhoneNumberVerificationException(
                55502,
                "Invalid JWT or parsing error",
                e
            )
        } catch (e: JSONException) {
            throw FirebasePhoneNumberVerificationException(
                55502,
                "Invalid JWT or parsing error",
                e
            )
        }
    }

    fun getPhoneNumber(): String {
        // The cast throws if "sub" is missing or is not a string.
        return claimsMap.get("sub") as String
    }


    val issuedAtTimestamp: Long
        get() = ((claimsMap.get("iat") as? Number) ?: 0).toLong()


    val expirationTimestamp: Long
        get() = ((claimsMap.get("exp") as? Number) ?: 0).toLong()


    /**
     * Like getPhoneNumber, this throws when the claim is absent or not a string.
     */
    val nonce: String
        get() = claimsMap.get("nonce") as String

    /**
     * Hands out the live map under a read-only type, not a copy.
     */
    val claims: Map<String, Any>
        get() = claimsMap


    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        // The claims map is not written, only the token string.
        SafeParcelWriter.writeString(dest, 1, token, false)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VerifiedPhoneNumberTokenResult> = VerifiedPhoneNumberTokenResultCreator()
    }
}
