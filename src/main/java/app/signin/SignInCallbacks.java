/*
 * Binder callback interface with one method, receiving a decoded account response.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onAccountResponse(AccountResponse accountResponse);
}
