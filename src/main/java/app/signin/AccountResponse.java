/*
 * Parcelable carrying a version number, an account and extra details. writeToParcel writes them as
 * fields 1 to 3 inside a length-marked object block. AccountResponseCreator reads the block back
 * by the same field ids, so both sides must keep those numbers in step.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountInfo;
import app.auth.ExtraInfo;
import app.parcel.ParcelWriter;
import app.parcel.SafeParcelableBase;

public final class AccountResponse extends SafeParcelableBase {
    public static final Parcelable.Creator<AccountResponse> CREATOR =
            new AccountResponseCreator();
    final int version;
    final private AccountInfo account;
    final private ExtraInfo details;

    AccountResponse(int version, AccountInfo account, ExtraInfo details) {
        this.version = version;
        this.account = account;
        this.details = details;
    }

    public final AccountInfo getAccount() {
        return this.account;
    }

    public final ExtraInfo getDetails() {
        return this.details;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Returns the start position so finishObjectHeader can write the block's length once all
        // fields are written.
        int pos = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeInt(out, 1, this.version);
        // The trailing false is passed for both parcelables; the reader leaves a field null if it
        // never arrives.
        ParcelWriter.writeParcelable(out, 2, this.account, flags, false);
        ParcelWriter.writeParcelable(out, 3, this.details, flags, false);
        ParcelWriter.finishObjectHeader(out, pos);
    }
}
