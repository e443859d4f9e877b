/*
 * Publishes a finished video file to the shared media collection. It first inserts a MediaStore
 * row that describes the file, then streams the file's bytes into that row's output stream.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtil {
    /**
     * Copies a video file into MediaStore (Android 10 and up), under the app's album.
     */
    public static boolean saveToGallery(Context context, File file) {
        if (file == null || !file.isFile())
            return false;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // The album is named after the file's parent directory, so a file at /x/rec/a.mp4 is
        // listed under Movies/rec.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + file.getParentFile().getName());
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The resolver returns null when it does not create the row, and in that case no bytes are
        // copied.
        if (uri == null)
            return false;
        // Both streams are closed by try-with-resources. Any exception while opening or copying is
        // printed and turned into a false result. The MIME type is fixed to video/mp4 whatever the
        // file holds.
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            FileUtil.copy(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
