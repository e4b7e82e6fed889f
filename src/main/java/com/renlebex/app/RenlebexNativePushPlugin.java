/*
 * Exposes push controls to the web layer as a Capacitor plugin named RenlebexNativePush. Most
 * methods first call guard, which reads the WebView's current URL and rejects the call unless
 * isTrustedUrl accepts it. clearUser does its work before that check, and deleteToken and
 * openNotificationSettings do not call it at all. Token, user, pending-link and error state all
 * live in RenlebexPushStorage, which this plugin shares with the messaging service. Firebase token
 * calls resolve the plugin call from their completion listeners, not right away.
 */
package com.renlebex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(name = "RenlebexNativePush")
public class RenlebexNativePushPlugin extends Plugin {

    static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        int port = uri.getPort();
        if (port != -1 && port != 443) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        if ("app-site.example".equals(host)) return true;
        if ("www.app-site.example".equals(host)) return true;
        if ("app-preview.example".equals(host)) return true;
        if (host.startsWith("id-preview--") && host.endsWith(".lovable.app")) return true;
        return false;
    }

    private String readCurrentUrl() {
        try {
            // With no bridge or WebView there is no page to check, so the result is null and guard
            // rejects.
            final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return null;
            // WebView methods must be called on the main thread. Off the main thread, the read is
            // posted there and this thread waits up to 2 seconds; a timeout, an interrupt or any
            // error yields null, which guard rejects.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return wv.getUrl();
            }
            final AtomicReference<String> ref = new AtomicReference<>(null);
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try { ref.set(wv.getUrl()); } catch (Throwable ignore) {}
                latch.countDown();
            });
            if (!latch.await(2, TimeUnit.SECONDS)) return null;
            return ref.get();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean guard(PluginCall call) {
        String url = readCurrentUrl();
        if (!isTrustedUrl(url)) {
            call.reject("Unauthorized origin");
            return false;
        }
        return true;
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        if (!guard(call)) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                JSObject ret = new JSObject();
                // On success the fresh token is stored, which also clears the stored last error.
                // On failure the error is recorded and the previously stored token, possibly null,
                // is returned with it, so the call resolves instead of rejecting.
                if (task.isSuccessful() && task.getResult() != null) {
                    RenlebexPushStorage.saveToken(getContext(), task.getResult());
                    ret.put("token", task.getResult());
                } else {
                    String err = task.getException() != null
                        ? String.valueOf(task.getException().getMessage())
                        : "unknown";
                    RenlebexPushStorage.setLastError(getContext(), err);
                    ret.put("token", RenlebexPushStorage.getToken(getContext()));
                    ret.put("error", err);
                }
                call.resolve(ret);
            });
        } catch (Exception ex) {
            RenlebexPushStorage.setLastError(getContext(), String.valueOf(ex.getMessage()));
            JSObject ret = new JSObject();
            ret.put("token", RenlebexPushStorage.getToken(getContext()));
            ret.put("error", String.valueOf(ex.getMessage()));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void setUser(PluginCall call) {
        if (!guard(call)) return;
        String userId = call.getString("userId");
        // Storing a user also clears the logged-out flag, which lets the messaging service show
        // notifications again.
        if (userId == null || userId.isEmpty()) { call.reject("userId required"); return; }
        try {
            RenlebexPushStorage.setUser(getContext(), userId);
            call.resolve();
        } catch (Throwable t) {
            call.reject("setUser failed");
        }
    }

    @PluginMethod
    public void clearUser(PluginCall call) {
        // Clearing the user and cancelling every shown notification happen before the origin
        // check, so the logout takes effect even if the call is then rejected.
        try { RenlebexPushStorage.clearUser(getContext()); } catch (Throwable t) {}
        try { NotificationManagerCompat.from(getContext()).cancelAll(); } catch (Throwable t) {}
        if (!guard(call)) return;
        call.resolve();
    }

    void announcePending() {
        try {
            notifyListeners("pendingLink", new JSObject());
        } catch (Throwable t) {}
    }

    @PluginMethod
    public void consumePendingLink(PluginCall call) {
        if (!guard(call)) return;
        try {
            JSObject ret = new JSObject();
            // consumePending returns null unless a fresh link owned by the current user is
            // waiting.
            ret.put("link", RenlebexPushStorage.consumePending(getContext()));
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("consume failed");
        }
    }

    @PluginMethod
    public void deleteToken(PluginCall call) {
        // User and pending link are cleared first; clearPending with a null nid leaves the last
        // consumed id as it is.
        try {
            RenlebexPushStorage.clearUser(getContext());
            RenlebexPushStorage.clearPending(getContext(), null);
        } catch (Throwable t) {}
        try {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                // The local token is removed whether or not Firebase managed to delete it; ok
                // reports only the Firebase result.
                RenlebexPushStorage.clearToken(getContext());
                JSObject ret = new JSObject();
                ret.put("ok", task.isSuccessful());
                if (!task.isSuccessful() && task.getException() != null) {
                    ret.put("error", String.valueOf(task.getException().getMessage()));
                }
                call.resolve(ret);
            });
        } catch (Throwable t) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", String.valueOf(t.getMessage()));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            Intent intent = new Intent();
            // Android O and later open the app's notification settings screen directly; older
            // versions open the app details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            }
            // NEW_TASK lets startActivity work from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Throwable t) {
            call.reject("settings failed");
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        if (!guard(call)) return;
        try {
            JSObject ret = new JSObject();
            ret.put("sdk", Build.VERSION.SDK_INT);
            ret.put("notificationsEnabled",
                NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
            // hasToken reflects only the locally stored token; lastError is cleared whenever a
            // token is saved.
            ret.put("hasToken", RenlebexPushStorage.getToken(getContext()) != null);
            ret.put("lastError", RenlebexPushStorage.getLastError(getContext()));
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("getStatus failed");
        }
    }
}
