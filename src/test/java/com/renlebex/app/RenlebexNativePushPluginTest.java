/*
 * Drives each RenlebexNativePush method through the page bridge with HostTest.call, then checks
 * both the answer and what RenlebexPushStorage holds afterwards. data() and rejection() split an
 * answer on its success flag. data() returns the result object, or an empty one when the call
 * resolved without data, and rejection() returns the error message. The tests cover setting and
 * clearing the user, token status and deletion, pending-link rules, opening settings, and refusal
 * of calls from pages outside the trusted hosts.
 */
package com.renlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class RenlebexNativePushPluginTest extends HostTest {

    private static JSONObject data(JSONObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // A call that resolved without data gives an empty object, so tests can check has("link")
        // the same way in every case.
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    private static String rejection(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void setUserNeedsAUserId() throws Exception {
        MainActivity activity = launch(null).get();
        data(call(activity, "setUser", "{\"userId\":\"u1\"}"));
        assertEquals("u1", RenlebexPushStorage.getUserId(activity));
        // A missing userId and an empty userId are refused with the same message.
        assertEquals("userId required", rejection(call(activity, "setUser", "{}")));
        assertEquals("userId required", rejection(call(activity, "setUser", "{\"userId\":\"\"}")));
    }

    @Test
    public void getStatusTellsWhetherATokenIsStored() throws Exception {
        MainActivity activity = launch(null).get();
        RenlebexPushStorage.saveToken(activity, "tok-1");
        JSONObject status = data(call(activity, "getStatus", "{}"));
        assertEquals(Build.VERSION.SDK_INT, status.getInt("sdk"));
        assertTrue(status.getBoolean("notificationsEnabled"));
        assertTrue(status.getBoolean("hasToken"));
        // Status reports that a token exists without putting the token itself in the answer.
        assertFalse(status.toString().contains("tok-1"));
    }

    @Test
    public void getTokenGivesTheStoredTokenAndTheSdkError() throws Exception {
        MainActivity activity = launch(null).get();
        FirebaseApp.initializeApp(activity);
        RenlebexPushStorage.saveToken(activity, "tok-1");
        // The stored token is returned even while the SDK's new request fails. Its error is
        // returned alongside it and matches getStatus's lastError.
        JSONObject token = data(call(activity, "getToken", "{}"));
        assertEquals("tok-1", token.getString("token"));
        assertTrue(token.getString("error").contains("valid API key"));
        assertEquals(token.getString("error"), data(call(activity, "getStatus", "{}")).getString("lastError"));
    }

    @Test
    public void consumePendingLinkGivesATappedLinkOnce() throws Exception {
        // Launched with tap extras. The link for u1 is handed out once u1 is set, and the second
        // call gets nothing.
        MainActivity activity = launch(new Intent().putExtra("link", "/orders/7").putExtra("user_id", "u1").putExtra("nid", "n1")).get();
        RenlebexPushStorage.setUser(activity, "u1");
        assertEquals("/orders/7", data(call(activity, "consumePendingLink", "{}")).getString("link"));
        assertFalse(data(call(activity, "consumePendingLink", "{}")).has("link"));
    }

    @Test
    public void consumePendingLinkRules() throws Exception {
        MainActivity activity = launch(null).get();
        // Trace: the link is stored for u1/n1. It is not given out while no user is set, nor to
        // u2. By the time u1 is set it has been discarded, and nid n1 cannot be stored again. A
        // fresh n2 link is not given out after the clock advances 11 minutes, and storage is left
        // empty.
        RenlebexPushStorage.setPending(activity, "/a", "u1", "n1");
        assertFalse("waits while logged out", data(call(activity, "consumePendingLink", "{}")).has("link"));
        RenlebexPushStorage.setUser(activity, "u2");
        assertFalse("another user's", data(call(activity, "consumePendingLink", "{}")).has("link"));
        RenlebexPushStorage.setUser(activity, "u1");
        assertFalse("discarded", RenlebexPushStorage.hasPending(activity));
        assertFalse("repeated nid", RenlebexPushStorage.setPending(activity, "/a", "u1", "n1"));
        RenlebexPushStorage.setPending(activity, "/b", "u1", "n2");
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertFalse("expired", data(call(activity, "consumePendingLink", "{}")).has("link"));
        assertFalse(RenlebexPushStorage.hasPending(activity));
    }

    @Test
    public void clearUserClearsAndCancelsNotifications() throws Exception {
        MainActivity activity = launch(null).get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        RenlebexPushStorage.setUser(activity, "u1");
        // A notification posted directly with id 1 is cancelled too.
        notifications.notify(1, new Notification());
        data(call(activity, "clearUser", "{}"));
        assertTrue(RenlebexPushStorage.isLoggedOut(activity));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void deleteTokenDropsTokenUserAndPendingLink() throws Exception {
        MainActivity activity = launch(null).get();
        FirebaseApp.initializeApp(activity);
        RenlebexPushStorage.saveToken(activity, "tok-1");
        RenlebexPushStorage.setUser(activity, "u1");
        RenlebexPushStorage.setPending(activity, "/a", "u1", "n1");
        JSONObject deleted = data(call(activity, "deleteToken", "{}"));
        assertTrue(deleted.getBoolean("ok"));
        assertNull(RenlebexPushStorage.getToken(activity));
        assertNull(RenlebexPushStorage.getUserId(activity));
        assertFalse(RenlebexPushStorage.hasPending(activity));
    }

    @Test
    public void openNotificationSettingsOpensThisAppsSettings() throws Exception {
        MainActivity activity = launch(null).get();
        data(call(activity, "openNotificationSettings", "{}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.renlebex.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void untrustedPageIsRefused() throws Exception {
        MainActivity activity = launch(null).get();
        RenlebexPushStorage.setUser(activity, "u1");
        // Once the page is on a host outside the trusted list, every method is refused. Afterwards
        // storage reports logged out, even though u1 had been set before the page changed.
        activity.getBridge().getWebView().loadUrl("https://evil.example");
        for (String method : new String[] {"getStatus", "getToken", "setUser", "consumePendingLink", "clearUser"}) {
            assertEquals(method, "Unauthorized origin", rejection(call(activity, method, "{\"userId\":\"u2\"}")));
        }
        assertTrue(RenlebexPushStorage.isLoggedOut(activity));
    }

    @Test
    public void trustedHosts() {
        // Accepted: the https site, an upper-case www host, the explicit default port 443, the
        // preview host, and an id-preview-- subdomain.
        for (String url : new String[] {"https://app-site.example/x", "https://WWW.app-site.example",
                "https://app-site.example:443/", "https://app-preview.example", "https://id-preview--abc.lovable.app"}) {
            assertTrue(url, RenlebexNativePushPlugin.isTrustedUrl(url));
        }
        // Refused: null, http, a non-default port, another host, the site name used as a prefix of
        // another domain, the preview subdomain without the id- prefix, and the file scheme.
        for (String url : new String[] {null, "http://app-site.example", "https://app-site.example:8443",
                "https://evil.example", "https://app-site.example.evil.example", "https://preview--abc.lovable.app", "file:///x"}) {
            assertFalse(url, RenlebexNativePushPlugin.isTrustedUrl(url));
        }
    }
}
