/*
 * Client-side proxy to the ISignInService binder. Each method writes its arguments into a request
 * parcel from obtainRequest, in the order the service reads them, then sends it with a fixed
 * transaction code: 7, 9 or 12. Failures of the binder call surface as RemoteException.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.auth.ClientInfo;
import app.binder.BinderProxy;
import app.binder.ParcelHelper;

public final class SignInServiceProxy extends BinderProxy {
    SignInServiceProxy(IBinder impl) {
        // The descriptor names the remote interface these transaction codes belong to.
        super(impl, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void setSessionMode(int mode) throws RemoteException {
        Parcel parcel = obtainRequest();
        // Transaction 7 carries the mode as a single int.
        parcel.writeInt(mode);
        sendRequest(7, parcel);
    }

    public final void authenticate(ClientInfo request, int sessionId, boolean skipCallbacks) throws RemoteException {
        Parcel parcel = obtainRequest();
        // Argument order for transaction 9 is client info, session id, then the flag; reordering
        // breaks the service's reads.
        ParcelHelper.writeInterface(parcel, request);
        parcel.writeInt(sessionId);
        ParcelHelper.writeBoolean(parcel, skipCallbacks);
        sendRequest(9, parcel);
    }

    public final void connectWithCallbacks(PendingResolution pendingResolution, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainRequest();
        // The callbacks binder is written after the PendingResolution, and the service later calls
        // back through it.
        ParcelHelper.writeParcelable(parcel, pendingResolution);
        ParcelHelper.writeInterface(parcel, callbacks);
        sendRequest(12, parcel);
    }
}
