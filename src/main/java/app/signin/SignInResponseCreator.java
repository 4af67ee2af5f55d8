/*
 * Reads a SignInResponse from tagged parcel fields: version from id 1, result code from id 2 and
 * Intent from id 3. Unknown ids are skipped. A parcel with no field 2 leaves result code 0, so the
 * rebuilt response reports Status.p.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        int version = 0;
        Intent intent = null;
        // Defaults: version 0, result code 0 and a null Intent when a field is missing.
        int resultCode = 0;
        while (in.dataPosition() < end) {
            int f = ParcelReader.readHeader(in);
            int field = ParcelReader.getFieldId(f);
            if (field != 1) {
                if (field != 2) {
                    if (field != 3) {
                        ParcelReader.skipUnknownField(in, f);
                    } else {
                        // The Intent is rebuilt through the platform's Intent.CREATOR.
                        intent = ParcelReader.createParcelable(in, f, Intent.CREATOR);
                    }
                } else {
                    resultCode = ParcelReader.readInt(in, f);
                }
            } else {
                version = ParcelReader.readInt(in, f);
            }
        }
        // Checks that the read stopped exactly at the block's end.
        ParcelReader.ensureAtEnd(in, end);
        return new SignInResponse(version, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
