/*
 * Reads the default Google sign-in account from private shared preferences through one
 * process-wide instance. getInstance creates that instance once, under instanceLock, from the
 * application context. getDefaultSignInAccount then looks up the default account's email, builds
 * the per-account key from it and parses the stored JSON, and every preference read goes through
 * prefsLock.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import com.google.android.gms.common.internal.Preconditions;

public class GoogleSignInCache {

    private static final Lock instanceLock = new ReentrantLock();

    @GuardedBy("sLk")
    private static GoogleSignInCache instance;

    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    private final Lock prefsLock = new ReentrantLock();

    GoogleSignInCache(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static GoogleSignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            GoogleSignInCache apiSettings2 = instance;
            return apiSettings2;
        } finally {
            instanceLock.unlock();
        }
    }

    public GoogleSignInAccount getDefaultSignInAccount() {
        String email = getString("defaultGoogleSignInAccount");
        String json;
        // Null is returned when no default email is stored, when its account entry is missing, or
        // when the JSON fails to parse.
        if (!TextUtils.isEmpty(email) && (json = getString(makeKey("googleSignInAccount", email))) != null) {
            try {
                return GoogleSignInAccount.zab(json);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }

    }


    protected final String getString(String key) {
        this.prefsLock.lock();
        try {
            return prefs.getString(key, null);
        } finally {
            prefsLock.unlock();
        }
    }

    private static final String makeKey(String keyPrefix, String value) {
        String length = String.valueOf(value);
        StringBuilder sb  = new StringBuilder(keyPrefix.length() + 1 + length.length());
        // For prefix googleSignInAccount and value x the key is googleSignInAccount:x, and the
        // builder is sized to fit it exactly.
        sb.append(keyPrefix).append(":").append(length);
        String key = sb.toString();

        return key;
    }
}
