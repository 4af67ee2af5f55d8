// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (not
// served; the real token comes from Google Play services). Keeps this app instance's registration
// token in the app's SharedPreferences: getToken() returns it, minting a random one the first time,
// and deleteToken() forgets it, so the next getToken() mints a new one, as the real instance token does.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging.standin";
    private static final String KEY = "token";
    private static FirebaseMessaging instance;

    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            Context context = android.app.ActivityThread.currentApplication();
            instance = new FirebaseMessaging(context);
        }
        return instance;
    }

    /**
     * Returns a Task already completed by Tasks.forResult, with no network call and no failure
     * path; the real getToken completes later, once Google Play services answers, and can fail.
     */
    public Task<String> getToken() {
        synchronized (prefs) {
            String token = prefs.getString(KEY, null);
            if (token == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                token = sb.toString();
                prefs.edit().putString(KEY, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> deleteToken() {
        synchronized (prefs) {
            prefs.edit().remove(KEY).commit();
        }
        return Tasks.forResult(null);
    }
}
