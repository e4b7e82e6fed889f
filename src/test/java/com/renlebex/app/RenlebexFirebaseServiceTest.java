/*
 * Tests RenlebexFirebaseService as the service Android resolves for FCM's MESSAGING_EVENT. A
 * message for the signed-in user becomes a notification tagged with its nid, whose tap intent
 * reopens MainActivity with the link. Messages without a matching signed-in user, or arriving
 * while notifications are off, are dropped. New tokens are stored and passed on to Capacitor's
 * PushNotifications plugin. The plugin's static bridge and last message are reset before each
 * test, since static fields would otherwise carry over between tests.
 */
package com.renlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class RenlebexFirebaseServiceTest extends HostTest {

    private Context context;
    /**
     * Shadow of the app's NotificationManager, used to read posted notifications by tag and id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void noCapacitorBridge() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    /** The app's service as Android finds it for FCM's MESSAGING_EVENT and creates it. */
    private RenlebexFirebaseService service() throws ClassNotFoundException {
        // Resolving by the action checks that the manifest declares a service for it in this
        // package. The cast fails if some other class answers.
        ResolveInfo info = context.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // create() runs onCreate, so the service is set up the way Android would start it.
        return (RenlebexFirebaseService) Robolectric.buildService(type).create().get();
    }

    /**
     * Builds a data-only message. A null userId leaves the user_id key out altogether.
     */
    private static RemoteMessage message(String userId, String title) {
        Bundle bundle = new Bundle();
        if (userId != null) bundle.putString("user_id", userId);
        bundle.putString("nid", "n1");
        bundle.putString("link", "/orders/7");
        bundle.putString("title", title);
        bundle.putString("body", "On its way");
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageForTheSignedInUserIsShownAndOpensItsLink() throws Exception {
        // Exactly one receiver in this package handles the c2dm RECEIVE action.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(
            new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()), 0).size());
        RenlebexPushStorage.setUser(context, "u1");
        RemoteMessage message = message("u1", "Order shipped");
        service().onMessageReceived(message);

        // Posted with tag n1 and id 0, so a later message with the same nid replaces this one.
        Notification shown = notifications.getNotification("n1", 0);
        assertEquals(RenlebexFirebaseService.CHANNEL_ID, shown.getChannelId());
        assertEquals("Order shipped", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On its way", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ic_stat_renlebex", context.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        // The very same RemoteMessage object is handed to the PushNotifications plugin.
        assertSame(message, PushNotificationsPlugin.lastMessage);

        // The content PendingIntent's saved intent is launched as-is, and it leaves /orders/7
        // pending for u1.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity tapped = launch(open).get();
        assertEquals("/orders/7", RenlebexPushStorage.consumePending(tapped));

        // This message also carries notification fields under gcm.n. keys. The notification body
        // is used, and the empty notification title falls back to "Renlebex" rather than to the
        // data title. The same nid replaces the earlier notification, so the count stays at 1.
        Bundle withNotification = new Bundle();
        withNotification.putString("user_id", "u1");
        withNotification.putString("nid", "n1");
        withNotification.putString("title", "Data title");
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "");
        withNotification.putString("gcm.n.body", "Notification body");
        service().onMessageReceived(new RemoteMessage(withNotification));
        assertEquals(1, notifications.size());
        shown = notifications.getNotification("n1", 0);
        assertEquals("Renlebex", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notification body", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void otherMessagesAreDropped() throws Exception {
        // Drop cases in order: no user set, no user_id, another user's id, after clearUser, and
        // notifications disabled. None of them posts anything.
        RenlebexFirebaseService service = service();
        service.onMessageReceived(message("u1", "never signed in"));
        RenlebexPushStorage.setUser(context, "u1");
        service.onMessageReceived(message(null, "no user_id"));
        service.onMessageReceived(message("u2", "another user"));
        RenlebexPushStorage.clearUser(context);
        service.onMessageReceived(message("u1", "signed out"));
        RenlebexPushStorage.setUser(context, "u1");
        notifications.setNotificationsEnabled(false);
        service.onMessageReceived(message("u1", "notifications off"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIsStoredAndHandedToCapacitor() throws Exception {
        // The activity is launched, and the registration listener added first, so the token has a
        // page to reach.
        MainActivity activity = launch(null).get();
        String listener = post(activity, "PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
        service().onNewToken("tok-1");
        assertEquals("tok-1", RenlebexPushStorage.getToken(context));
        idleUntil(() -> answered(activity, listener));
        // The token arrives in the page inside the registration event.
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("tok-1"));
    }
}
