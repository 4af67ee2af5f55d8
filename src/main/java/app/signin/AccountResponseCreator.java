/*
 * Rebuilds an AccountResponse by reading tagged fields until the object block's end, in any order.
 * Ids 1, 2 and 3 fill version, account and details. Other ids are skipped, so data with extra
 * fields still parses.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountInfo;
import app.auth.ExtraInfo;
import app.parcel.ParcelReader;

public final class AccountResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        // Defaults stay in place when a field is absent: version 0, account and details null.
        int version = 0;
        AccountInfo intent = null;
        ExtraInfo info = null;
        // The end offset comes from the block header, so the loop stops at this object even if
        // more data follows.
        while (in.dataPosition() < end) {
            int f = ParcelReader.readHeader(in);
            int field = ParcelReader.getFieldId(f);
            if (field != 1) {
                if (field != 2) {
                    if (field != 3) {
                        // Skipping uses the length in the field header, keeping the read position
                        // aligned for the next field.
                        ParcelReader.skipUnknownField(in, f);
                    } else {
                        info = ParcelReader.createParcelable(in, f, ExtraInfo.CREATOR);
                    }
                } else {
                    intent = ParcelReader.createParcelable(in, f, AccountInfo.CREATOR);
                }
            } else {
                version = ParcelReader.readInt(in, f);
            }
        }
        // Checks that reading stopped exactly at the block's end.
        ParcelReader.ensureAtEnd(in, end);
        return new AccountResponse(version, intent, info);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResponse[size];
    }
}
