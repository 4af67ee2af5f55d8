/*
 * Sign-in result with a version, a result code and optional result data. getStatus maps result
 * code 0 to Status.p and any other code to Status.t. Fields are written as ids 1 to 3 and read
 * back by SignInResponseCreator.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.SafeParcelableBase;
import app.status.Result;

import com.google.android.gms.common.api.Status;

public final class SignInResponse extends SafeParcelableBase implements Result {
    public static final Parcelable.Creator<SignInResponse> CREATOR =
            new SignInResponseCreator();
    final int version;
    private int resultCode;
    private Intent resultData;

    public SignInResponse() {
        // The default has version 2, result code 0 and no data, so it reports Status.p.
        this(2, 0, null);
    }

    SignInResponse(int version, int resultCode, Intent resultData) {
        this.version = version;
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    @Override
    public final Status getStatus() {
        // Only 0 counts. For example, resultCode 1 or -1 both give Status.t.
        if (this.resultCode == 0) {
            return Status.p;
        }
        return Status.t;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeInt(out, 1, this.version);
        ParcelWriter.writeInt(out, 2, this.resultCode);
        // A null Intent is passed as is, with false as the last argument.
        ParcelWriter.writeParcelable(out, 3, this.resultData, flags, false);
        ParcelWriter.finishObjectHeader(out, pos);
    }
}
