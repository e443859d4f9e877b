/*
 * Small file helpers: a folder path under the app's external pictures directory, making folders,
 * and copying one stream into another.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    public static String getAlbumDir(Context context, String folder) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder).getAbsolutePath();
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies until read gives no more bytes. Neither stream is closed here, so the caller owns
        // both.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
