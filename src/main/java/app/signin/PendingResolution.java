/*
 * Parcelable pairing a version with resolution info. It is written as fields 1 and 2 and is sent
 * to the service through SignInServiceProxy.connectWithCallbacks.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.auth.ResolutionInfo;
import app.parcel.ParcelWriter;
import app.parcel.SafeParcelableBase;

public final class PendingResolution extends SafeParcelableBase {

    public static final Parcelable.Creator<PendingResolution> CREATOR = new PendingResolutionCreator();

    final int version;
    final ResolutionInfo resolution;

    PendingResolution(int version, ResolutionInfo request) {
        this.version = version;
        this.resolution = request;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Marks the block start so the total length can be written after both fields.
        int pos = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeInt(out, 1, this.version);
        ParcelWriter.writeParcelable(out, 2, resolution, flags, false);
        ParcelWriter.finishObjectHeader(out, pos);
    }

}
