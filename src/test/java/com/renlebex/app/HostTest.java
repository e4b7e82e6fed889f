/*
 * Shared setup and helpers for the Robolectric tests of MainActivity. Before each test a WebView
 * package is installed, and after each test Firebase instances are cleared. Tests launch the
 * activity, reach its WebView's shadow, and call Capacitor plugins by posting a JSON message into
 * the page's androidBridge interface. They then idle the main looper until the bridge has taken
 * the call and the answer has been evaluated in the page. The static callbackIds counter is shared
 * by every test class in the run.
 */
package com.renlebex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: the WebView package that Robolectric lacks, the activity as Android
 * starts it, the page's calls through Capacitor's androidBridge, and waiting for other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /**
     * Static, so ids keep growing across tests in one run. answered() matches the id together with
     * its quotes, so "cb1" never matches an answer for "cb10".
     */
    private static int callbackIds = 0;

    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Done in @Before so that every activity launched in a test finds a current WebView
        // package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @After
    public void clearFirebase() {
        // Firebase keeps its apps in static state. Clearing them after each test means a test that
        // never calls initializeApp starts with no FirebaseApp.
        FirebaseApp.clearInstancesForTest();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the returned controller
        // holds a running activity whose bridge is already built.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ShadowWebView page(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /** Runs the main looper while other threads work, until done holds; fails after 10 s. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The looper is idled on every pass, so work that other threads posted to the main
            // thread runs before done is checked again.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // A short sleep lets the other threads make progress without a busy spin between
                // checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends the page's call to a plugin and returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) {
        // The pre-increment makes the first id "cb1".
        String callbackId = "cb" + (++callbackIds);
        ((MessageHandler) page(activity).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin + "\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // This latch task is handed to the bridge's execute after the message was posted. Waiting
        // for it to count down means the bridge has got as far as running work queued after the
        // call.
        CountDownLatch handled = new CountDownLatch(1);
        activity.getBridge().execute(handled::countDown);
        idleUntil(() -> handled.getCount() == 0);
        return callbackId;
    }

    /** The page's call to RenlebexNativePush, and the answer that Capacitor evaluates in the page. */
    static JSONObject call(MainActivity activity, String method, String options) {
        String callbackId = post(activity, "RenlebexNativePush", method, options);
        idleUntil(() -> answered(activity, callbackId));
        String js = page(activity).getLastEvaluatedJavascript();
        try {
            // The evaluated script passes the result as a call argument. The text between the
            // first '(' and the last ')' is parsed, so "f({...})" yields the "{...}" object.
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /**
     * Returns false before any script has been evaluated, when the last script is null.
     */
    static boolean answered(MainActivity activity, String callbackId) {
        String js = page(activity).getLastEvaluatedJavascript();
        return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"");
    }
}
