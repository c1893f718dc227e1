/*
 * Carries one SIM's verification support answer across a Parcel as a SafeParcelable with field ids
 * 1 to 3, and compares by value. writeToParcel writes each field under its id inside a
 * length-prefixed header block, which the creator named in the annotation reads back by the same
 * ids. equals and hashCode both cover all three fields, so two results with equal contents match
 * in hashed collections.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.common.internal.safeparcel.SafeParcelable

@SafeParcelable.Class(creator = "VerificationSupportResultCreator")
class VerificationSupportResult @SafeParcelable.Constructor constructor(
    @param:SafeParcelable.Param(id = 1) val simSlot: Int,
    @param:SafeParcelable.Param(id = 2) val carrierId: String,
    @param:SafeParcelable.Param(id = 3) val reason: Int,
) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // finishObjectHeader must run after the last field because it writes the block length back
        // into this header.
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 1, simSlot)
        // With false, a null string would simply be omitted; carrierId is non-null here.
        SafeParcelWriter.writeString(dest, 2, carrierId, false)
        SafeParcelWriter.writeInt(dest, 3, reason)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    /**
     * Only reason code 1 means supported, so 0, 2 or any other value returns false.
     */
    fun isSupported(): Boolean = reason == 1

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VerificationSupportResult> = VerificationSupportResultCreator()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerificationSupportResult) return false

        if (simSlot != other.simSlot) return false
        if (carrierId != other.carrierId) return false
        if (reason != other.reason) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier fold over the same three fields that equals checks, so
        // equal objects hash alike.
        var result = simSlot
        result = 31 * result + carrierId.hashCode()
        result = 31 * result + reason
        return result
    }
}
