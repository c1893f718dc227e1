/*
 * Holds one SIM slot's verification support outcome: slot index, carrier ID and a reason code,
 * where only reason 1 counts as supported. Instances travel between processes as SafeParcelables:
 * writeToParcel emits fields 1 to 3, and the generated creator rebuilds them through the annotated
 * constructor using the same IDs. equals and hashCode both use all three fields, so results can
 * act as map keys or be compared after a round trip through a parcel.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import unnamed.HashUtils;
import unnamed.StringFormat;

@SafeParcelable.Class(creator = "VerificationSupportResultCreator")
public final class VerificationSupportResult extends AbstractSafeParcelable {
    public static final Companion Companion = new Companion(0);
    public static final Parcelable.Creator<VerificationSupportResult> CREATOR = new VerificationSupportResultCreator();
    private final String carrierId;
    /**
     * Reason code from the support check; isSupported reads it.
     */
    private final int reason;
    private final int simSlot;

    @SafeParcelable.Constructor
    public VerificationSupportResult(@SafeParcelable.Param(id = 1) int simSlot, @SafeParcelable.Param(id = 2) String carrierId, @SafeParcelable.Param(id = 3) int reason) {
        this.simSlot = simSlot;
        this.carrierId = carrierId;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerificationSupportResult)) {
            return false;
        }
        VerificationSupportResult verificationSupportResult = (VerificationSupportResult) obj;
        // Value equality over all three fields; a subclass can't exist because the class is final,
        // so instanceof is enough.
        return this.simSlot == verificationSupportResult.simSlot && StringFormat.areEqual(this.carrierId, verificationSupportResult.carrierId) && this.reason == verificationSupportResult.reason;
    }

    public final String getCarrierId() {
        return this.carrierId;
    }

    public final int getReason() {
        return this.reason;
    }

    public final int getSimSlot() {
        return this.simSlot;
    }

    @Override
    public int hashCode() {
        // Mixes simSlot and carrierId through HashUtils, then adds reason unscaled, so two results
        // that differ only by reason also get different hashes.
        return HashUtils.hash(this.simSlot * 31, 31, this.carrierId) + this.reason;
    }

    public final boolean isSupported() {
        // Any value other than 1, including 0 or negatives, reads as unsupported.
        return this.reason == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The IDs written here must match the @Param IDs in the constructor, or the creator will
        // put values into the wrong fields.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, getSimSlot());
        // Because writeNull is false, a null carrierId is left out of the parcel, and it reads
        // back as null.
        SafeParcelWriter.writeString(parcel, 2, getCarrierId(), false);
        SafeParcelWriter.writeInt(parcel, 3, getReason());
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    public static final class Companion {
        public Companion(int i) {
            this();
        }

        private Companion() {
        }
    }
}
