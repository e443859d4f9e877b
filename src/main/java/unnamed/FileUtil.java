package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static String getAlbumDir(Context context, String folder) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder).getAbsolutePath();
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }
}
