package com.renlebex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {

    private long lastBackPress = 0;
    private static final long EXIT_WINDOW_MS = 2000;

    private static final String SITE_HOST = "app-site.example";
    private static final String CALLBACK_SCHEME = "com.renlebex.app";
    private static final String CALLBACK_HOST = "auth-callback";

    // يُبقي صفحة البداية (splash) حتى تصبح واجهة الويب جاهزة، مع حدّ زمني أقصى ثابت
    // لمنع التعليق حتى لو فشل تحميل الويب.
    private volatile boolean pageReady = false;

    // لمنع معالجة رابط المصادقة نفسه مرتين.
    private String lastHandledCallback = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAuthCallback(intent);
        handleNotificationTap(intent);
    }

    /**
     * يحوّل رابط العودة من تسجيل الدخول (scheme مخصّص) إلى نقطة native-auth-callback في الموقع
     * مع الإبقاء على الـ query والـ fragment، ثم يحمّلها داخل الـ WebView.
     */
    private void handleAuthCallback(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null) return;
        if (!CALLBACK_SCHEME.equals(data.getScheme()) || !CALLBACK_HOST.equals(data.getHost())) return;

        // احترس من تكرار معالجة نفس الـ callback.
        String cbDedupe = data.toString();
        if (cbDedupe.equals(lastHandledCallback)) return;
        lastHandledCallback = cbDedupe;
        // Clearing the data, together with setIntent in handleNotificationTap, keeps a recreated
        // activity from replaying the callback through getIntent(). lastHandledCallback does not
        // survive recreation.
        intent.setData(null);

        StringBuilder url = new StringBuilder("https://app-site.example/native-auth-callback");
        if (data.getEncodedQuery() != null) url.append('?').append(data.getEncodedQuery());
        if (data.getEncodedFragment() != null) url.append('#').append(data.getEncodedFragment());

        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            final String target = url.toString();
            // Posting queues the load on the WebView's own thread instead of loading mid-callback.
            webView.post(() -> webView.loadUrl(target));
        }
    }

    /**
     * نقرة على إشعار دفع تصل كـ intent يحمل extras من الـ payload: link/user_id.
     * نُخزّنها أولاً ثم نُعلن للجسر إن وُجد.
     * الـ route يُؤكَّد أنه مسار نسبي قبل التخزين.
     */
    private void handleNotificationTap(Intent intent) {
        if (intent == null) return;
        String link = intent.getStringExtra("link");
        String userId = intent.getStringExtra("user_id");
        String msgId = intent.getStringExtra("nid");
        if (msgId == null) msgId = intent.getStringExtra("google.message_id");

        // أزل الـ extras بعد قراءتها حتى لا يُعاد الـ deep-link إن أُعيد تسليم نفس الـ intent.
        intent.removeExtra("link");
        intent.removeExtra("user_id");
        intent.removeExtra("nid");
        // The stripped intent becomes the activity's intent, so a later getIntent() sees no link.
        setIntent(intent);

        if (link == null || userId == null) return;
        if (!link.startsWith("/") || link.startsWith("//") || link.contains("\\")) return;

        // Announcing happens only after the pending tap is stored. If storing fails, nothing is
        // announced.
        if (!RenlebexPushStorage.setPending(getApplicationContext(), link, userId, msgId)) return;
        try {
            PluginHandle h = getBridge() != null ? getBridge().getPlugin("RenlebexNativePush") : null;
            if (h != null && h.getInstance() instanceof RenlebexNativePushPlugin) {
                ((RenlebexNativePushPlugin) h.getInstance()).announcePending();
            }
        } catch (Throwable ignored) {
            // تبقى pending محفوظة في الـ storage إن فشل الإعلان.
        }
    }

    /**
     * يُحضر توكن FCM الحالي ويخزّنه محلياً، أو يخزّن آخر خطأ عند الفشل.
     * يُستدعى في onResume.
     */
    private void refreshPushToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    RenlebexPushStorage.saveToken(getApplicationContext(), task.getResult());
                } else {
                    Exception e = task.getException();
                    // String.valueOf turns a null message into the text "null", not "unknown".
                    RenlebexPushStorage.setLastError(getApplicationContext(), e != null ? String.valueOf(e.getMessage()) : "unknown");
                }
            });
        } catch (Exception e) {
            RenlebexPushStorage.setLastError(getApplicationContext(), String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is fetched on every resume, so a rotated token is stored without a restart.
        refreshPushToken();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final long startedAt = System.currentTimeMillis();
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The splash stays up only while the page is not ready and less than 3000 ms have passed
        // since onCreate began. If the page never loads, the splash still drops at 3000 ms.
        splashScreen.setKeepOnScreenCondition(() -> !pageReady && (System.currentTimeMillis() - startedAt) < 3000L);

        // Plugins must be registered before super.onCreate, because the Capacitor bridge is built
        // there.
        registerPlugin(RenlebexNativePushPlugin.class);
        super.onCreate(savedInstanceState);

        // تبقى الواجهة داخل حدود أشرطة النظام.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // اضمن وجود قناة الإشعارات قبل وصول أي push.
        RenlebexFirebaseService.ensureChannel(this);

        // WebViewClient يُعلِم بجاهزية الصفحة لإخفاء الـ splash، ويفتح تسجيل الدخول في Custom Tab
        // والروابط الخارجية خارج التطبيق.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Only an https commit counts as ready here. onPageFinished below marks ready for
                // any URL, including failed loads, so the splash is not held by an error page.
                if (url != null && url.startsWith("https://")) {
                    pageReady = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageReady = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // getQueryParameter قد يرمي استثناءً مع الروابط غير الهرمية.
                String redirect = null;
                try { redirect = url.getQueryParameter("redirect_uri"); } catch (Exception ignored) {}

                // نقطة بدء OAuth مع redirect إلى الـ scheme المخصّص تُفتح في Custom Tab.
                if ("https".equals(url.getScheme())
                        && SITE_HOST.equals(url.getHost())
                        && url.getPath() != null && url.getPath().startsWith("/~oauth/initiate")
                        && redirect != null && redirect.startsWith(CALLBACK_SCHEME + "://" + CALLBACK_HOST)) {
                    try {
                        openSignInTab(url);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "تعذّر فتح المتصفح", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // روابط الموقع والإطارات الفرعية تبقى في الـ WebView،
                // وروابط الإطار الرئيسي الخارجية تُفتح في تطبيق خارجي.
                String host = url.getHost();
                boolean onSite = "https".equalsIgnoreCase(url.getScheme())
                        && (SITE_HOST.equalsIgnoreCase(host) || "www.app-site.example".equalsIgnoreCase(host));
                // Subframe navigations never leave the app, even to other hosts; Capacitor's own
                // client would send an off-site one out.
                if (!request.isForMainFrame()) return false;
                if (onSite) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) { /* لا يوجد تطبيق يفتح هذا الرابط */ }
                // Returning true stops the WebView from loading the external URL itself, even when
                // no app could open it.
                return true;
            }
        });

        // رابط المصادقة إن فُتح التطبيق به مباشرة.
        handleAuthCallback(getIntent());
        // حالة "التطبيق مغلق": يصل الـ intent المُوجَّه بمجرد فتح التطبيق بضغطة.
        handleNotificationTap(getIntent());

        // زر الرجوع يُغلق الحوارات ويرجع في سجل الصفحة، ويخرج بتأكيد على الرئيسية فقط.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) {
                    exitWithConfirmation();
                    return;
                }
                wv.evaluateJavascript(DECIDE_JS, value -> {
                    // evaluateJavascript delivers a JSON string, so "\"home\"" becomes home. A
                    // null result gives "", which is treated as not home, so the app does not
                    // exit.
                    String raw = value != null ? value.replace("\"", "") : "";
                    if (!"home".equals(raw)) return; // dialog أُغلق أو back تم داخل الصفحة
                    exitWithConfirmation();          // على الصفحة الرئيسية
                });
            }
        });
    }

    /**
     * يفتح صفحة تسجيل الدخول داخل Custom Tab، ويلجأ إلى متصفح النظام إن تعذّر ذلك.
     */
    private void openSignInTab(Uri url) {
        try {
            CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xFF16325C)
                    .setNavigationBarColor(0xFF16325C)
                    .build();
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(colorParams)
                    .setShowTitle(true)
                    .setUrlBarHidingEnabled(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .setInitialActivityHeightPx((int) (getResources().getDisplayMetrics().heightPixels * 0.9))
                    .build();
            intent.launchUrl(this, url);
        } catch (Exception e) {
            // If this fallback also throws, the exception reaches the caller, which shows the
            // toast.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
    }

    private void exitWithConfirmation() {
        long now = System.currentTimeMillis();
        // A second press within 2000 ms of the first exits. A press at 0 ms then one at 1500 ms
        // finishes the activity, while a press at 2500 ms only re-arms the window. Since
        // lastBackPress starts at 0, the first press always only shows the toast.
        if (now - lastBackPress < EXIT_WINDOW_MS) {
            finish();
        } else {
            lastBackPress = now;
            Toast.makeText(this, "اضغط مرة أخرى للخروج", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * تُنفّذ عند الضغط على الرجوع. أولاً تُغلق أي حوار أو قائمة مفتوحة بإرسال Esc وترجع "dialog"؛
     * على الرئيسية (pathname === "/" أو "") ترجع "home" ليقرّر Java الخروج التأكيدي؛
     * وإلا ترجع في السجلّ أو إلى "/" وترجع "back". عند أي خطأ ترجع "home".
     */
    private static final String DECIDE_JS = "(function(){try{" +
        "var open=document.querySelector('[role=dialog][data-state=open],[role=alertdialog][data-state=open],[role=menu][data-state=open],[data-radix-popper-content-wrapper]');" +
        "if(open){document.activeElement&&document.activeElement.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,bubbles:true}));document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,bubbles:true}));return 'dialog';}" +
        "var p=location.pathname;if(p==='/'||p===''){return 'home';}" +
        "if(window.history.length>1){window.history.back();return 'back';}" +
        "location.replace('/');return 'back';" +
        "}catch(e){return 'home';}})()";
}
