/*
 * Exercises MainActivity's handling of sign-in returns, notification taps, WebView navigation, the
 * splash, the back button and token errors. Intents arrive through launch or controller.newIntent.
 * Navigation decisions are read from the WebViewClient's shouldOverrideUrlLoading. Answers from
 * the page are fed in through the shadow WebView's last evaluation callback. Checks idle the main
 * looper first, so that work posted there has run before the result is read.
 */
package com.renlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends HostTest {

    private static final String SITE = "https://app-site.example";

    /**
     * Builds an ACTION_VIEW intent, as a deep link arrives.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Carries the same extras that a notification tap gives: link, user_id and nid.
     */
    private static Intent tap(String link) {
        return new Intent().putExtra("link", link).putExtra("user_id", "u1").putExtra("nid", "n1");
    }

    @Test
    public void signInReturnLoadsTheCallbackOnce() {
        ActivityController<MainActivity> controller = launch(view("com.renlebex.app://auth-callback?code=abc&state=s1#t=9"));
        WebView webView = controller.get().getBridge().getWebView();
        ShadowLooper.idleMainLooper();
        assertEquals(SITE + "/native-auth-callback?code=abc&state=s1#t=9", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(SITE + "/orders");
        // The same callback URI delivered again does not reload, so the page stays on /orders.
        controller.newIntent(view("com.renlebex.app://auth-callback?code=abc&state=s1#t=9"));
        ShadowLooper.idleMainLooper();
        assertEquals(SITE + "/orders", shadowOf(webView).getLastLoadedUrl());

        // A callback with a different code counts as new and is loaded.
        controller.newIntent(view("com.renlebex.app://auth-callback?code=def"));
        ShadowLooper.idleMainLooper();
        assertEquals(SITE + "/native-auth-callback?code=def", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherLinksAndUnsafeNotificationLinksAreIgnored() {
        ActivityController<MainActivity> controller = launch(null);
        Context context = controller.get();
        // Neither another path on the app scheme nor an https /auth-callback on the site counts as
        // a sign-in return, so the last loaded URL stays the start page.
        for (String other : new String[] {"com.renlebex.app://other?x=1", SITE + "/auth-callback"}) {
            controller.newIntent(view(other));
            ShadowLooper.idleMainLooper();
            assertEquals(other, SITE, page(controller.get()).getLastLoadedUrl());
        }
        // Taps whose link is on another host, is protocol-relative, or contains a backslash leave
        // no pending link.
        for (String unsafe : new String[] {"https://evil.example/x", "//evil.example", "/orders\\7"}) {
            controller.newIntent(tap(unsafe));
            assertFalse(unsafe, RenlebexPushStorage.hasPending(context));
        }
    }

    /**
     * Calls shouldOverrideUrlLoading with a minimal GET request that has a gesture and is not a
     * redirect. A result of true means the client handled the URL instead of the WebView.
     */
    private static boolean opens(WebViewClient client, WebView webView, String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void navigationPolicySendsSignInToCustomTabAndOtherSitesOut() {
        MainActivity activity = launch(null).get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The sign-in start URL on the site goes to a Custom Tab. The started intent carries that
        // URL and the Custom Tabs session extra.
        String signIn = SITE + "/~oauth/initiate?provider=google&redirect_uri=com.renlebex.app://auth-callback";
        assertTrue(opens(client, webView, signIn, true));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(signIn, tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // The site itself, its www host, and a sub-frame load from another host all stay in the
        // WebView and start no activity.
        assertFalse(opens(client, webView, SITE + "/orders", true));
        assertFalse(opens(client, webView, "https://www.app-site.example/help", true));
        assertFalse(opens(client, webView, "https://maps.example/x", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A main-frame load of another host is handed to an external ACTION_VIEW.
        assertTrue(opens(client, webView, "https://maps.example/x", true));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://maps.example/x", external.getDataString());
    }

    /** True while the splash screen holds the first frame back. */
    private static boolean splashHeld(MainActivity activity) {
        // dispatchOnPreDraw returns true when a listener cancels the draw, which is how the held
        // splash shows here.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void pageReadyEndsTheSplash() {
        MainActivity committed = launch(null).get();
        WebView webView = committed.getBridge().getWebView();
        assertTrue(splashHeld(committed));
        // Commit of the http form of the site keeps the splash held. Only the https site URL ends
        // it.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "http://app-site.example");
        assertTrue(splashHeld(committed));
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, SITE);
        assertFalse(splashHeld(committed));

        MainActivity finished = launch(null).get();
        webView = finished.getBridge().getWebView();
        // onPageFinished ends the splash on its own, even for about:blank.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertFalse(splashHeld(finished));
    }

    @Test
    public void backButtonAsksThePageAndExitsOnSecondHomePressWithinTwoSeconds() {
        MainActivity activity = launch(null).get();
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        // Trace: "back" and "dialog" keep the activity open, and the first "home" shows a toast.
        // The 2.5 s wait passes the window, so the next "home" shows a second toast, and the last
        // "home" within two seconds finishes the activity. That makes two toasts. Answers are
        // JSON-quoted, as evaluateJavascript returns strings.
        for (String answer : new String[] {"\"back\"", "\"dialog\"", "\"home\"", "wait", "\"home\"", "\"home\""}) {
            if (answer.equals("wait")) {
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
                continue;
            }
            activity.getOnBackPressedDispatcher().onBackPressed();
            // Each press asks the page through a script that reads location.pathname, and the
            // activity never finishes before the answer comes back.
            assertTrue(page(activity).getLastEvaluatedJavascript().contains("location.pathname"));
            assertFalse(activity.isFinishing());
            page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationTapStoresThePendingLinkAndAnnouncesIt() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // Registers a pendingLink listener, so the tap's announcement shows up as an answer to
        // this callback id.
        String listener = post(activity, "RenlebexNativePush", "addListener", "{\"eventName\":\"pendingLink\"}");

        controller.newIntent(tap("/orders/7"));

        // After handling, the tap's extras are no longer on the activity's intent.
        assertNull(activity.getIntent().getStringExtra("link"));
        assertNull(activity.getIntent().getStringExtra("user_id"));
        assertNull(activity.getIntent().getStringExtra("nid"));
        idleUntil(() -> answered(activity, listener));
        // The pending link is handed out only once u1, the tap's user, is the stored user.
        RenlebexPushStorage.setUser(activity, "u1");
        assertEquals("/orders/7", RenlebexPushStorage.consumePending(activity));
    }

    @Test
    public void resumeStoresTheTokenErrorOfTheSdk() {
        ActivityController<MainActivity> controller = launch(null);
        Context context = controller.get();
        // Before initializeApp, the token request fails and the SDK's message is stored as the
        // last error.
        String uninitialised = RenlebexPushStorage.getLastError(context);
        assertTrue(uninitialised, uninitialised.contains("FirebaseApp is not initialized"));

        FirebaseApp.initializeApp(context);
        // Pause then resume makes a new request. The wait ends when the stored error changes, and
        // it then holds the initialised SDK's API key complaint.
        controller.pause().resume();
        idleUntil(() -> !uninitialised.equals(RenlebexPushStorage.getLastError(context)));
        assertTrue(RenlebexPushStorage.getLastError(context).contains("valid API key"));
    }
}
