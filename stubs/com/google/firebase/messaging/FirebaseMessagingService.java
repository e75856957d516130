// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not served by any
// registry here). A plain Service with the two callbacks the app overrides; messages are delivered by calling
// onMessageReceived(new RemoteMessage(bundle)) on the service, in place of the FCM connection.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each message received (the real SDK calls it on a background thread). */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is made for this app. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
