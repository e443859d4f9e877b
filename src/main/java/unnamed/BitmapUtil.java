/*
 * Writes the bitmap at quality 90, first making any missing parent folders, and reports the
 * outcome as a boolean instead of throwing.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a bitmap as a JPEG file.
 */
public class BitmapUtil {
    public static boolean saveJpeg(Bitmap bitmap, String path) {
        if (bitmap == null || path == null)
            return false;
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The result is compress's own, so a bitmap that fails to encode also gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
