// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (firebase-messaging is not served, and delivery needs Google Play services): an android.app.Service
// whose onMessageReceived/onNewToken the app overrides. Nothing delivers pushes here; a test hands a
// RemoteMessage to onMessageReceived the way the real service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each data message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is generated for this app instance. */
    public void onNewToken(String token) {
    }

    /**
     * Binding yields null here, while the real service hands back its own binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
