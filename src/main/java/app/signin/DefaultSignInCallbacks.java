/*
 * Sign-in callbacks stub that receives account responses and ignores them.
 */
package app.signin;

public class DefaultSignInCallbacks extends SignInCallbacksStub {
    @Override
    public void onAccountResponse(AccountResponse accountResponse) {
    }
}
