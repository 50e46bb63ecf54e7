/*
 * Tracks one APK update download through the system DownloadManager and keeps the task's id,
 * expected version, hash, size and file path in SharedPreferences, so progress survives process
 * restarts. start validates the request, reuses a matching live task or cancels the old one, then
 * enqueues a new download. status is polled to map the download's state to idle, downloading,
 * paused, ready or failed, and it runs verify once the download succeeds. verify checks the file's
 * location, size, SHA-256, package name, version and signers, and caches a pass in memory. cancel
 * removes the download and wipes the stored state.
 */
package asia.qiwu.narutorpg;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdateSession {
    static final String APK_URL = "https://downloads.example/app/android/naruto-rpg.apk";

    private final Context context;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * In-memory record of the last download that passed verify, keyed by task id and file
     * modification time; -1 means none, and cancel resets both.
     */
    private long verifiedId = -1L;
    private long verifiedModified = -1L;

    AppUpdateSession(Context context) {
        this.context = context;
        this.downloads = (DownloadManager)
            context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.prefs = context.getSharedPreferences("naruto_app_update", Context.MODE_PRIVATE);
    }

    /**
     * Rejects a version or size of zero or below, and any hash that is not exactly 64 hex
     * characters; uppercase hex passes here and is lowercased when start stores it.
     */
    static void validateSpec(long version, String sha256, long bytes) {
        if (version <= 0
                || bytes <= 0
                || sha256 == null
                || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("更新校验信息不完整，请重新检测更新");
        }
    }

    long installedVersion() throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        return versionOf(info);
    }

    /**
     * On API 28 and later this reads the full long version code; older releases only expose the
     * int versionCode.
     */
    private static long versionOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    JSONObject start(
        long version,
        String sha256,
        long bytes,
        Uri url
    ) throws Exception {
        validateSpec(version, sha256, bytes);
        long installed = installedVersion();
        // An equal version is allowed through, so only a strictly older package is refused.
        if (version < installed) {
            throw new IOException("更新版本低于当前版本，请重新检测更新");
        }
        if (downloads == null) {
            throw new IOException("系统下载服务不可用，请启用下载管理器后重试");
        }
        // If the same version and hash (case-insensitive) already have a task that is not idle or
        // failed, that task's status is returned, so repeated calls do not enqueue duplicates.
        if (prefs.getLong("version", -1L) == version
                && sha256.equalsIgnoreCase(prefs.getString("sha256", ""))) {
            JSONObject current = status();
            if (!Arrays.asList("idle", "failed")
                    .contains(current.optString("status"))) {
                return current;
            }
        }
        // Removes any earlier download and clears every stored key, including a sticky failure
        // message, before the new task is set up.
        cancel();

        File directory = new File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "updates"
        );
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建更新目录，请检查可用空间");
        }
        // For example, version 42 with a hash starting "abcdef012345" gives
        // naruto-42-abcdef012345.apk.
        File apk = new File(
            directory,
            "naruto-" + version + "-" + sha256.substring(0, 12) + ".apk"
        );
        // A leftover file with the same name is removed before enqueueing; if it cannot be
        // deleted, nothing is enqueued.
        if (apk.exists() && !apk.delete()) {
            throw new IOException("无法清理上次未完成的更新");
        }

        DownloadManager.Request request = new DownloadManager.Request(url)
            .setTitle("忍者手记 · 下载更新")
            .setDescription("下载后返回 App 完成安装，本地存档保留")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setDestinationUri(Uri.fromFile(apk));
        long id = downloads.enqueue(request);
        // commit writes synchronously, so the result can be checked; sourceVersion keeps the
        // version installed at start so status can later tell that the update has been installed.
        boolean saved = prefs.edit()
            .putLong("id", id)
            .putLong("version", version)
            .putLong("sourceVersion", installed)
            .putString("sha256", sha256.toLowerCase(Locale.ROOT))
            .putLong("bytes", bytes)
            .putString("file", apk.getAbsolutePath())
            .commit();
        // Without saved state the task could not be tracked, so the download that was just
        // enqueued is removed again.
        if (!saved) {
            downloads.remove(id);
            throw new IOException("无法记录更新任务，请检查可用空间");
        }
        return status();
    }

    JSONObject status() throws Exception {
        long id = prefs.getLong("id", -1L);
        if (id < 0) {
            return new JSONObject().put("status", "idle");
        }
        // Example: sourceVersion 10 and target 12; once 12 is installed, 12 > 10 and 12 >= 12, so
        // the task is cancelled and idle is reported. Missing keys default to Long.MAX_VALUE,
        // which keeps this false.
        if (installedVersion() > prefs.getLong("sourceVersion", Long.MAX_VALUE)
                && installedVersion() >= prefs.getLong("version", Long.MAX_VALUE)) {
            cancel();
            return new JSONObject().put("status", "idle");
        }
        JSONObject result = new JSONObject()
            .put("versionCode", prefs.getLong("version", 0L))
            .put("totalBytes", prefs.getLong("bytes", 0L));
        // A failure is only stored by the verification branch below and stays until cancel or a
        // new start clears the preferences.
        String failure = prefs.getString("failure", "");
        if (!failure.isEmpty()) {
            return result.put("status", "failed").put("message", failure);
        }
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // An empty or missing row means the system no longer knows this download id.
            if (cursor == null || !cursor.moveToFirst()) {
                return result.put("status", "failed")
                    .put("message", "下载任务已被系统清理，请重试");
            }
            long received = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            result.put("receivedBytes", received);
            int state = cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (state == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    // Passing false lets repeated polls reuse the cached verification instead of
                    // rehashing the whole file each time.
                    verify(false);
                    return result.put("status", "ready");
                } catch (Exception error) {
                    String message = error.getMessage() != null
                        ? error.getMessage()
                        : "更新包校验失败，请重新下载";
                    // The message is persisted and the download removed, so later polls return
                    // failed from the stored message without querying DownloadManager.
                    prefs.edit().putString("failure", message).commit();
                    downloads.remove(id);
                    return result.put("status", "failed").put("message", message);
                }
            }
            // System download failures are not persisted and are recomputed on every poll from the
            // reported reason code.
            if (state == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                String message = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                    ? "空间不足，请腾出空间后重试；本地存档未修改"
                    : "下载失败（" + reason + "），请检查网络后重试";
                return result.put("status", "failed").put("message", message);
            }
            // Every state other than successful, failed or paused, such as pending or running, is
            // reported as downloading.
            return result.put("status",
                state == DownloadManager.STATUS_PAUSED ? "paused" : "downloading")
                .put("message", state == DownloadManager.STATUS_PAUSED
                    ? "等待网络恢复，下载会自动继续"
                    : "正在下载更新");
        }
    }

    /**
     * Returns the checked file; force bypasses the in-memory cache and reruns every check.
     */
    File verify(boolean force) throws Exception {
        long id = prefs.getLong("id", -1L);
        long expected = prefs.getLong("bytes", -1L);
        File file = new File(prefs.getString("file", ""));
        File directory = new File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "updates"
        );
        // The stored path must resolve to a file directly inside the updates directory, and its
        // length must equal the expected byte count exactly.
        if (id < 0
                || !file.getCanonicalFile().getParentFile()
                    .equals(directory.getCanonicalFile())
                || !file.isFile()
                || file.length() != expected) {
            throw new IOException("更新包不完整，请重新下载");
        }
        // The cache applies only when the id matches and the file's timestamp is unchanged, so a
        // rewritten file is hashed again.
        if (!force
                && id == verifiedId
                && file.lastModified() == verifiedModified) {
            return file;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Builds lowercase two-digit hex per byte to match the lowercased hash that start stored.
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        if (!hex.toString().equals(prefs.getString("sha256", ""))) {
            throw new IOException("更新包校验不一致，请重新检测更新后下载");
        }

        PackageManager manager = context.getPackageManager();
        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), signatureFlag);
        // The archive must parse, carry this app's package name, match the expected version
        // exactly and not be older than the installed app.
        if (candidate == null
                || !context.getPackageName().equals(candidate.packageName)
                || versionOf(candidate) != prefs.getLong("version", -1L)
                || versionOf(candidate) < versionOf(installed)) {
            throw new IOException("更新包版本不匹配，请重新检测更新");
        }
        // Signers come from signingInfo on API 28 and later when present, and otherwise from the
        // legacy signatures array.
        Signature[] next = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && candidate.signingInfo != null
            ? candidate.signingInfo.getApkContentsSigners()
            : candidate.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installed.signingInfo != null
            ? installed.signingInfo.getApkContentsSigners()
            : installed.signatures;
        // Both signer sets must be non-empty, the same size, and every installed signer must
        // appear in the candidate.
        if (next == null
                || current == null
                || next.length == 0
                || next.length != current.length
                || !Arrays.asList(next).containsAll(Arrays.asList(current))) {
            throw new IOException("安装包签名不匹配，已停止安装，当前 App 与存档保留");
        }
        // The cache is set only after all checks have passed.
        verifiedId = id;
        verifiedModified = file.lastModified();
        return file;
    }

    /**
     * Removes the tracked download if there is one, then clears every stored key and the
     * verification cache, so the next status call reports idle.
     */
    void cancel() {
        long id = prefs.getLong("id", -1L);
        if (id >= 0 && downloads != null) {
            downloads.remove(id);
        }
        prefs.edit().clear().commit();
        verifiedId = -1L;
        verifiedModified = -1L;
    }
}
