/*
 * Receives Firebase data messages, shows the "message" field as a notification that opens
 * NCSMainActivity, and tracks token refreshes. Notification ids rotate through 1 to 3. Both the
 * counter and the token state live in the "ncsGCM" preferences that
 * NCSGcmRegistrationIntentService also reads. A changed token is saved with registration marked
 * undone, and the registration service is started to report it.
 */
package com.evlenex.android.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NCSGcmListenerService extends FirebaseMessagingService {

    boolean initialized = false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages whose data map has a "message" key produce a notification; the sandbox
        // flag below is set either way.
        String message = remoteMessage.getData().get("message");

        if (message != null) {
            Intent intent = new Intent(this, NCSMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "007")
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("AutoGallery.example")
                    .setContentText(message)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = nextNotificationId();
            try {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            catch (Exception e) {
            }
        }
        try {
            NCSApp.setSandboxMode(true);
        }
        catch (Exception ignored) {
        }
    }
    /**
     * Advances the stored counter and wraps it, e.g. 3 becomes 4 then 1, so at most three
     * notifications stand apart and the fourth replaces the first. It also rewrites "ln", the
     * timestamp the registration service compares against its 21-day limit.
     */
    private int nextNotificationId() {
        SharedPreferences sp = getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
        int myNo = 1;
        if (sp != null) {
            myNo = sp.getInt("no", 0);
            myNo++;
            if (myNo > 3)
                myNo = 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("no", myNo);
            editor.putLong("ln", System.currentTimeMillis());
            editor.apply();
        }
        return myNo;
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences sp = getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            // String literals are interned, so this lock is the same object that onHandleIntent in
            // the registration service locks, keeping the two read-and-write sequences apart
            // within the process.
            synchronized ("NCSGCMRegService") {
                String myToken = sp.getString("gcmToken", "");
                if (!token.equals(myToken)) {
                    long currentTime = System.currentTimeMillis();
                    editor.putString("gcmToken", token);
                    editor.putString("appVer", NCSApp.getInstance().getVersionName());
                    editor.putLong("ln", currentTime);
                    editor.putBoolean("GCMRegDone", false);
                    // commit writes synchronously, so the service started next reads the new token
                    // and the cleared flag.
                    editor.commit();
                    Intent intService = new Intent(this, NCSGcmRegistrationIntentService.class);
                    startService(intService);
                }
            }
        }
        catch (Exception ee) {
            editor.putBoolean("GCMRegDone", false);
            editor.commit();
        }
    }
}
