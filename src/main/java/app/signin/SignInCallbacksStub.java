/*
 * Receives sign-in callback transactions under the ISignInCallbacks descriptor.
 * dispatchTransaction switches on the transaction code and reads the parcelables each code
 * carries. Only code 8 is forwarded, to onAccountResponse. Codes it recognizes get a no-exception
 * reply and return true. Any other code returns false.
 */
package app.signin;

import android.os.Parcel;

import app.account.AccountInfo;
import app.binder.BinderStub;
import app.binder.ParcelHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        // The descriptor string must match the one the remote side uses, or its transactions are
        // not matched to this stub.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        // Each case reads its arguments in the order the sender wrote them.
        switch (code) {
            case 3:
                AccountInfo account = ParcelHelper.readParcelable(in, AccountInfo.CREATOR);
                SignInResponse signInResponse = ParcelHelper.readParcelable(in, SignInResponse.CREATOR);
                break;
            case 4:
            case 6:
                Status status = ParcelHelper.readParcelable(in, Status.CREATOR);
                break;
            case 7:
                status = ParcelHelper.readParcelable(in, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = ParcelHelper.readParcelable(in, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                // The AccountResponse is decoded through AccountResponse.CREATOR and passed
                // straight to the subclass.
                onAccountResponse(ParcelHelper.readParcelable(in, AccountResponse.CREATOR));
                break;
            case 9:
                ConsentResponse resolveAccountResponse = ParcelHelper.readParcelable(in, ConsentResponse.CREATOR);
                break;
            // Returning false for an unknown code leaves it unhandled, and no reply header is
            // written.
            default:
                return false;
        }
        // Marks a normal reply in the out parcel for every recognized code.
        out.writeNoException();
        return true;
    }
}
