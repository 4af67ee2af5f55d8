/*
 * Rebuilds a PendingResolution from tagged parcel fields: id 1 is the version, id 2 the
 * ResolutionInfo, and other ids are skipped. Missing fields leave version 0 and a null resolution.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.auth.ResolutionInfo;
import app.parcel.ParcelReader;

public final class PendingResolutionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        int version = 0;
        ResolutionInfo scope = null;
        // Fields may arrive in any order; the loop ends at the offset from the object header.
        while (in.dataPosition() < end) {
            int f = ParcelReader.readHeader(in);
            int field = ParcelReader.getFieldId(f);
            if (field != 1) {
                if (field != 2) {
                    ParcelReader.skipUnknownField(in, f);
                } else {
                    scope = ParcelReader.createParcelable(in, f, ResolutionInfo.CREATOR);
                }
            } else {
                version = ParcelReader.readInt(in, f);
            }
        }
        // Checks that exactly the declared block length was read.
        ParcelReader.ensureAtEnd(in, end);
        return new PendingResolution(version, scope);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PendingResolution[size];
    }
}
