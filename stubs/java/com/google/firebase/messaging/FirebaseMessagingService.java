// Stand-in for Firebase Cloud Messaging's service (a push service: its messages come from Google's servers,
// which cannot be reached here). The app's subclass hears a new token and each message; the Unity host
// runner hands it a message as the push service would (its `fcm` line).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
