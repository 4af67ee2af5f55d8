/*
 * Reads a ConsentResponse from a parcel by walking tagged fields up to the block's end. Field 1
 * becomes the scope list and field 2 the token. Unknown ids are skipped.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import java.util.ArrayList;

public final class ConsentResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        // Both stay null if their field is absent, so a response with no field 2 reports Status.t.
        ArrayList<String> accounts = null;
        String str = null;
        while (in.dataPosition() < end) {
            int f = ParcelReader.readHeader(in);
            int field = ParcelReader.getFieldId(f);
            if (field != 1) {
                if (field != 2) {
                    ParcelReader.skipUnknownField(in, f);
                } else {
                    str = ParcelReader.createString(in, f);
                }
            } else {
                accounts = ParcelReader.createStringList(in, f);
            }
        }
        // Checks that the read position landed exactly on the block's end.
        ParcelReader.ensureAtEnd(in, end);
        return new ConsentResponse(accounts, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConsentResponse[size];
    }
}
