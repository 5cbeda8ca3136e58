/*
 * Checks that once consent is stored, the launcher path reaches MainActivity and its WebView
 * serves the bundled start page. It reuses the preference and launch helpers from
 * SplashActivityTest. The stored flag makes the splash start MainActivity at once, and that
 * started intent is what builds MainActivity here. The page is read through the WebView client's
 * request interception, not over a network.
 */
package vip.jintuan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.*;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenServesTheAppPageThroughCapacitor() throws Exception {
        // Gives Robolectric's WebView shadow a current package before MainActivity builds its
        // WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Committing the flag before launch makes the splash start MainActivity directly. Without
        // it a consent dialog shows instead, and getNextStartedActivity would return null.
        SplashActivityTest.prefs().edit().putBoolean("privacy_agreed", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(SplashActivityTest.launch()).getNextStartedActivity()).setup().get();
        WebView webView = main.getBridge().getWebView();
        // The shadow only records the loaded URL and fetches nothing, so the page content is read
        // through interception below.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // A main-frame GET for the root path. Asking the client for it yields the response the
        // bridge serves for the start page.
        WebResourceResponse response = webView.getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        String page = new String(response.getData().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<h1>示例应用</h1>") && page.contains("var nativeBridge"));
        // Fails if anything logged at ERROR or above during startup or serving.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.type >= Log.ERROR));
    }
}
