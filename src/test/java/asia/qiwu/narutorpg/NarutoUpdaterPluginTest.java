/*
 * Builds a real MainActivity under Robolectric and drives the updater plugin the way the web layer
 * does: it posts JSON messages to the bridge's JavaScript interface and parses the callback script
 * the bridge evaluates. Each test shares a fake installed app signed with 0102, a shadow
 * DownloadManager whose request 0 is the update download, and a shadow PackageManager whose
 * archive info the complete helper fills in. Tests follow the order the plugin expects. They call
 * download first, then call getStatus, cancel or install against that single download.
 */
package asia.qiwu.narutorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NarutoUpdaterPluginTest {
    /**
     * These three bytes are the whole fake update package, and SHA is their lowercase hex digest,
     * which tests pass as the expected hash.
     */
    private static final byte[] APK = "apk".getBytes();
    private static final String SHA = sha256(APK);
    private MainActivity activity;
    private ShadowDownloadManager downloads;
    private ShadowPackageManager packages;
    /**
     * Counts calls so that each callback id is unique within a test and an earlier answer cannot
     * be taken for the current one.
     */
    private int calls;

    @Before public void launch() {
        // Gives the bridge a current WebView package before setup builds the activity and its
        // bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        packages = shadowOf(activity.getPackageManager());
        // The installed signer 0102 is what complete's signer argument is matched against; the
        // last install test shows 0304 being refused.
        installed().signatures = new Signature[] {new Signature("0102")};
    }

    private static String sha256(byte[] data) {
        try {
            // BigInteger(1, ...) reads the digest as positive, and %064x pads it with leading
            // zeros to exactly 64 hex digits.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private PackageInfo installed() {
        // The mutable info lets tests raise the installed version code or change signatures in
        // place.
        return packages.getInternalMutablePackageInfo(activity.getPackageName());
    }

    /** Posts a call as the web code does and returns the answer the bridge hands back to it. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        String id = "test" + ++calls;
        WebView view = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "NarutoUpdater")
            .put("methodName", method).put("options", options).toString());
        // Polls up to 500 times with 10 ms sleeps, about five seconds in total, because the answer
        // may be produced off the main thread. Idling the main looper first runs any posted work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(view).getLastEvaluatedJavascript();
            // Matching the quoted id makes sure the script answers this call and not an earlier
            // one.
            if (script != null && script.contains("\"" + id + "\"")) {
                // The evaluated script wraps the response in a function call, so the text between
                // the first '(' and the last ')' is the JSON answer holding data or error.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    private JSONObject download(long version, String sha256) throws Exception {
        // sizeBytes is 3, the length of APK.
        return call("download", new JSONObject().put("versionCode", version).put("sha256", sha256).put("sizeBytes", APK.length));
    }

    private JSONObject status() throws Exception {
        return call("getStatus", new JSONObject()).getJSONObject("data");
    }

    /** Completes download 0 as the system would: the file at its destination, an archive of version 2. */
    private void complete(byte[] content, String signer) throws Exception {
        // Each test enqueues at most one download, so the update is always request 0.
        DownloadManager.Request request = downloads.getRequest(0);
        File file = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        // Version 2 matches the versionCode that every test downloads.
        archive.setLongVersionCode(2);
        archive.signatures = new Signature[] {new Signature(signer)};
        packages.setPackageArchiveInfo(file.getAbsolutePath(), archive);
    }

    @Test public void appStartsWithUpdaterAndAnswersIdle() throws Exception {
        assertEquals("idle", status().getString("status"));
    }

    @Test public void downloadEnqueuesOnceAndRejectsBadRequests() throws Exception {
        // Leaving out sha256 gives an error answer. The valid call that follows is still request
        // 0, so this call enqueued nothing.
        assertEquals("更新校验信息不完整，请重新检测更新",
            call("download", new JSONObject().put("versionCode", 2).put("sizeBytes", 3))
                .getJSONObject("error").getString("message"));

        // The uppercase hash is accepted, so hashes are compared regardless of case.
        JSONObject answer = download(2, SHA.toUpperCase()).getJSONObject("data");
        assertEquals("downloading", answer.getString("status"));
        assertEquals(2, answer.getLong("versionCode"));
        assertEquals(APK.length, answer.getLong("totalBytes"));
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(AppUpdateSession.APK_URL), shadowOf(request).getUri());
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
        // The destination name is naruto-, the version, a dash, the first 12 hex digits of the
        // hash in uppercase, then .apk.
        assertEquals(new File(folder, "naruto-2-" + SHA.substring(0, 12).toUpperCase() + ".apk").getAbsolutePath(),
            shadowOf(request).getDestination().getPath());

        // Repeating the same download, here with the lowercase hash, returns the current state and
        // leaves exactly one request.
        assertEquals("downloading", download(2, SHA).getJSONObject("data").getString("status"));
        assertEquals(request, downloads.getRequest(0));
        assertEquals(1, downloads.getRequestCount());

        // Once the installed version 3 is above the requested 2, the same request is rejected.
        installed().setLongVersionCode(3);
        assertEquals("更新版本低于当前版本，请重新检测更新",
            download(2, SHA).getJSONObject("error").getString("message"));
    }

    @Test public void getStatusFollowsTheDownloadUntilInstalled() throws Exception {
        download(2, SHA);
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals("paused", status().getString("status"));

        complete(APK, "0102");
        assertEquals("ready", status().getString("status"));

        // When the installed version reaches the downloaded version 2, status falls back to idle.
        installed().setLongVersionCode(2);
        assertEquals("idle", status().getString("status"));
    }

    @Test public void getStatusKeepsAFailedHash() throws Exception {
        download(2, SHA);
        // apx has the same length as APK, so only its digest differs.
        complete("apx".getBytes(), "0102");
        JSONObject failed = status();
        assertEquals("failed", failed.getString("status"));
        assertEquals("更新包校验不一致，请重新检测更新后下载", failed.getString("message"));
        // The failed download is removed from DownloadManager, yet the next getStatus still
        // reports failed.
        assertNull(downloads.getRequest(0));
        assertEquals("failed", status().getString("status"));
    }

    @Test public void cancelRemovesTheDownload() throws Exception {
        download(2, SHA);
        assertEquals("idle", call("cancel", new JSONObject()).getJSONObject("data").getString("status"));
        // Cancel answers idle and leaves no request behind.
        assertEquals(0, downloads.getRequestCount());
        assertEquals("idle", status().getString("status"));
    }

    @Test public void installOpensSettingsOrInstallerForTheSameSigner() throws Exception {
        download(2, SHA);
        complete(APK, "0102");
        // Without install permission, the plugin opens the unknown-sources settings page for this
        // package and reports requiresPermission.
        assertTrue(call("install", new JSONObject()).getJSONObject("data").getBoolean("requiresPermission"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:asia.qiwu.narutorpg", settings.getDataString());

        // With permission granted, the installer opens on a FileProvider content URI with read
        // access granted.
        packages.setCanRequestPackageInstalls(true);
        assertEquals(false, call("install", new JSONObject()).getJSONObject("data").getBoolean("requiresPermission"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().startsWith("content://asia.qiwu.narutorpg.fileprovider/"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Completing again with signer 0304 differs from the installed 0102, so install answers
        // with an error and starts no activity.
        complete(APK, "0304");
        assertEquals("安装包签名不匹配，已停止安装，当前 App 与存档保留",
            call("install", new JSONObject()).getJSONObject("error").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
