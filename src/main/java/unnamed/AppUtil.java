/*
 * Small helpers for laying out a view, showing toasts, opening the app's system settings page,
 * checking for the main thread and logging byte buffers as hex.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

public class AppUtil {
    public static void layoutView(int x, int y, int w, int h, View view) {
        LayoutUtil.setFrame(x, y, w, h, view);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // This flag is needed when the context is not an activity, because starting an activity
        // from such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it counts as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void logBytes(String tag, boolean bDebug, byte[] dat, int len) {
        if (!bDebug || dat == null)
            return;
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of len and the array; for example, the bytes 0x66 and -1 give "66
        // ff ". A negative len logs an empty line.
        for (int i = 0; i < Math.min(len, dat.length); i++) {
            sb.append(String.format(Locale.ENGLISH, "%02x ", dat[i]));
        }
        LogUtil.debug(tag, "%s", sb.toString());
    }
}
