package asia.qiwu.narutorpg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NarutoUpdaterPluginTest {
    private MainActivity activity;
    private int calls;

    @Before public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the web code does and returns the answer the bridge hands back to it. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        String id = "test" + ++calls;
        WebView view = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "NarutoUpdater")
            .put("methodName", method).put("options", options).toString());
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(view).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    @Test public void appStartsWithUpdaterAndAnswersIdle() throws Exception {
        JSONObject answer = call("getStatus", new JSONObject());
        assertEquals("idle", answer.getJSONObject("data").getString("status"));
    }
}
