package moj.taxi.touchngo;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push's "message" to Home as a DISPLAY_MESSAGE broadcast and keeps the push token as
 * "deviceID", which the login sends to the backend.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        if (message == null) return;
        Intent intent = new Intent("moj.taxi.touchngo.DISPLAY_MESSAGE");
        intent.setPackage(getPackageName());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("moj.taxi.touchngo", Context.MODE_PRIVATE).edit().putString("deviceID", token).apply();
    }
}
