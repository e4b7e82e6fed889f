/*
 * Shows incoming push messages as local notifications, but only for the user currently signed in
 * on this device. onNewToken stores each refreshed token through RenlebexPushStorage.
 * onMessageReceived takes a title, body and notification id from the message and passes them to
 * show. show checks the stored login flag and user id against the message's owner field. Tapping a
 * shown notification opens MainActivity with the owner, id and optional link as extras, and
 * ensureChannel creates the single channel that every notification is posted to.
 */
package com.renlebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RenlebexFirebaseService extends MessagingService {

    public static final String CHANNEL_ID = "renlebex_default";
    public static final String EXTRA_OWNER = "user_id";
    public static final String EXTRA_NID = "nid";
    public static final String EXTRA_LINK = "link";

    private static final String TAG = "RenlebexPush";

    @Override
    public void onNewToken(String token) {
        // The token is stored locally before the parent runs, so getToken can fall back to it and
        // getStatus reports hasToken even if a later fetch fails.
        RenlebexPushStorage.saveToken(getApplicationContext(), token);
        Log.i(TAG, "token refreshed and stored");
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // لا payload خارج log. كل التنفيذ محصور هنا ويلتقط أي Throwable.
        Log.i(TAG, "message received (notification=" + (remoteMessage.getNotification() != null) + ")");
        // Catching Throwable means a failure in reading or showing cannot skip the super call
        // below.
        try {
            Map<String, String> data = remoteMessage.getData();
            // A notification payload takes priority; for a data-only message the title and body
            // come from the data map's title and body keys.
            String title = remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getTitle()
                : data.get("title");
            String body = remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody()
                : data.get("body");
            String nid = data.get(EXTRA_NID);
            // Without an nid field the message id is used instead; if that is also null, nid stays
            // null and the request code below falls back to the clock.
            if (nid == null || nid.isEmpty()) nid = remoteMessage.getMessageId();
            show(data, title, body, nid);
        } catch (Throwable t) {
            Log.w(TAG, "show failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        super.onMessageReceived(remoteMessage);
    }

    private void show(Map<String, String> data, String title, String body, String nid) {
        if (data == null) return;

        // Checks run in this order: logged-out flag, stored user present, owner match, then system
        // permission. The first one that fails drops the message with a log line. isLoggedOut
        // defaults to true, so nothing is shown until setUser has run once.
        if (RenlebexPushStorage.isLoggedOut(this)) {
            Log.i(TAG, "dropped: logged out");
            return;
        }
        String currentUser = RenlebexPushStorage.getUserId(this);
        if (currentUser == null || currentUser.isEmpty()) {
            Log.i(TAG, "dropped: no user");
            return;
        }
        String ownerId = data.get(EXTRA_OWNER);
        // A message with no user_id field is dropped as well.
        if (ownerId == null || !currentUser.equals(ownerId)) {
            Log.i(TAG, "dropped: user mismatch");
            return;
        }

        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        if (!nmc.areNotificationsEnabled()) {
            Log.i(TAG, "dropped: notifications disabled");
            return;
        }

        ensureChannel(this);

        // Diagnostic only: logs the channel's current importance, or -1 if no channel with that id
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
            Log.i(TAG, "channel importance=" + (ch != null ? ch.getImportance() : -1));
        }

        if (title == null || title.isEmpty()) title = "Renlebex";
        if (body == null) body = "";

        Intent open = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_OWNER, ownerId)
            .putExtra(EXTRA_NID, nid);
        String link = data.get(EXTRA_LINK);
        if (link != null) open.putExtra(EXTRA_LINK, link);

        // The request code comes from nid so each notification keeps its own PendingIntent; with
        // FLAG_UPDATE_CURRENT a shared code would overwrite another notification's extras. Masking
        // with 0x0FFFFFFF keeps it non-negative, e.g. a hash of -1 (0xFFFFFFFF) becomes 268435455.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            nid != null ? (nid.hashCode() & 0x0FFFFFFF) : (int) (System.currentTimeMillis() & 0x0FFFFFFFL),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_renlebex)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi);

        try {
            // nid is the tag and 0 the id, so a second message with the same nid replaces the
            // shown notification instead of stacking. SecurityException is caught because posting
            // can be refused when notification permission is missing.
            nmc.notify(nid, 0, b.build());
            Log.i(TAG, "notification shown");
        } catch (SecurityException se) {
            Log.w(TAG, "notify denied");
        }
    }

    /**
     * Creates the channel only when it is absent, so repeat calls do nothing and leave an existing
     * channel's settings as they are. Below Android O there are no channels and it returns at
     * once.
     */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        if (ch == null) {
            ch = new NotificationChannel(
                CHANNEL_ID,
                "إشعارات جماميل",
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("تحديثات الطلبات والحساب");
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setShowBadge(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            );
            nm.createNotificationChannel(ch);
        }
    }
}
