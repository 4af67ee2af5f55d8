/*
 * Parcelable result holding a list of scope strings and an optional token. The token's presence
 * decides the reported status. The list and token are written as fields 1 and 2, and
 * ConsentResponseCreator reads them by those ids.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.SafeParcelableBase;
import app.status.Result;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ConsentResponse extends SafeParcelableBase implements Result {
    public static final Parcelable.Creator<ConsentResponse> CREATOR =
            new ConsentResponseCreator();
    final private List<String> scopes;
    final private String token;

    public ConsentResponse(List<String> list, String str) {
        this.scopes = list;
        this.token = str;
    }

    @Override
    public final Status getStatus() {
        // A null token yields Status.t; any non-null token, even an empty one, yields Status.p.
        if (token != null) {
            return Status.p;
        }
        return Status.t;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = ParcelWriter.beginObjectHeader(out);
        // Field ids here must match the ones ConsentResponseCreator switches on.
        ParcelWriter.writeStringList(out, 1, this.scopes, false);
        ParcelWriter.writeString(out, 2, token, false);
        ParcelWriter.finishObjectHeader(out, pos);
    }
}
