/*
 * Exposes an app-update session to the web layer as the NarutoUpdater Capacitor plugin. Each
 * request is queued on one background thread, so download, status, cancel and install run one at a
 * time, in arrival order, against the session created in load. Results are resolved as JSON
 * objects, and exceptions become rejections. Install verifies the file on the worker, then opens
 * either the package installer or the unknown-sources settings screen on the UI thread.
 */
package asia.qiwu.narutorpg;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "NarutoUpdater")
public class NarutoUpdaterPlugin extends Plugin {
    interface Operation { JSONObject run() throws Exception; }
    /**
     * This single thread is the only caller of session methods, so the session is never used
     * concurrently by this plugin.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AppUpdateSession session;
    @Override public void load() { session = new AppUpdateSession(getContext()); }
    private void execute(PluginCall call, Operation operation) {
        worker.execute(() -> {
            try {
                // The org.json result is converted to Capacitor's JSObject by reparsing its text.
                call.resolve(new JSObject(operation.run().toString()));
            } catch (Exception error) {
                // A fixed fallback message is used when the exception has no message, so the
                // rejection reason is never null.
                call.reject(error.getMessage() == null ? "更新操作失败，请重试" : error.getMessage());
            }
        });
    }
    @PluginMethod public void download(PluginCall call) {
        // A missing versionCode or sizeBytes is passed as -1, and the source is always the fixed
        // APK_URL rather than anything the caller sends.
        execute(call, () -> session.start(
            call.getData().optLong("versionCode", -1L),
            call.getString("sha256"),
            call.getData().optLong("sizeBytes", -1L),
            Uri.parse(AppUpdateSession.APK_URL)
        ));
    }
    @PluginMethod public void getStatus(PluginCall call) { execute(call, () -> session.status()); }
    /**
     * Reports idle directly instead of reading the status back after cancelling.
     */
    @PluginMethod public void cancel(PluginCall call) { execute(call, () -> { session.cancel(); return new JSONObject().put("status", "idle"); }); }
    @PluginMethod public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                File file = session.verify(true);
                // Only verification runs on the worker, and the activity is launched from the UI
                // thread.
                getActivity().runOnUiThread(() -> {
                    try {
                        // Without permission to install unknown apps, send the user to the settings screen instead of the installer
                        boolean requiresPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls();
                        // The read grant lets the installer open the content URI, whose authority
                        // is the package name plus .fileprovider.
                        Intent intent = requiresPermission
                            ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()))
                            : new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(intent);
                        JSObject result = new JSObject();
                        // This tells the caller whether the settings screen was shown instead of
                        // the installer.
                        result.put("requiresPermission", requiresPermission);
                        call.resolve(result);
                    } catch (Exception error) { call.reject("无法打开系统安装界面：" + error.getMessage()); }
                });
            } catch (Exception error) { call.reject(error.getMessage()); }
        });
    }
    /**
     * Stops new tasks from being accepted, while already queued work still runs.
     */
    @Override protected void handleOnDestroy() { worker.shutdown(); }
}
