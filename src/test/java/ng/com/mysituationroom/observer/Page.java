/*
 * Gives a test one MainActivity with its Capacitor bridge and speaks to it as the page's
 * JavaScript would. Messages go in through the androidBridge interface, and replies come back as
 * the last script the shadow WebView evaluated. A reply is found by polling that script for a
 * fragment while running the main looper, which is where plugin results and events are delivered.
 */
package ng.com.mysituationroom.observer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web page's part on one phone: posts Capacitor messages to its bridge and reads the replies. */
class Page {
    final ActivityController<MainActivity> app;
    final WebView web;
    /**
     * Counter that keeps callback ids unique within this page: the first call to start gets
     * start1, and a following discover gets discover2.
     */
    private int calls;

    Page() {
        // Set before setup(), which creates the bridge and its WebView.
        PackageInfo webView = new PackageInfo(); // the phone's system WebView
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        web = app.get().getBridge().getWebView();
    }

    void post(String callbackId, String plugin, String method, String options) {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    /** Calls a plugin method and returns the script that carried its reply. */
    String call(String plugin, String method, String options) {
        String id = method + ++calls;
        post(id, plugin, method, options);
        return await("\"callbackId\":\"" + id + "\"");
    }

    /**
     * Only the latest evaluated script is checked, so the one awaited must be the newest when
     * looked at. It waits about five seconds (500 × 10 ms) before failing.
     */
    String await(String part) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (last() != null && last().contains(part)) return last();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no script with " + part + ", last: " + last());
    }

    String last() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** Runs the main looper's clock on. */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
