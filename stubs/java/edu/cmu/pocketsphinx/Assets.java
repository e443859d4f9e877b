package edu.cmu.pocketsphinx;

// Stands in for pocketsphinx-android's Assets (the served net.sf.jali:jali-cmusphinx needs
// classes and a native library that no registry serves): puts the speech assets into files.

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Assets {
    private final Context mContext;

    public Assets(Context context) {
        mContext = context;
    }

    // Copies each asset named in assets.lst into the app's files folder and returns that folder.
    public File syncAssets() throws IOException {
        AssetManager am = mContext.getAssets();
        File dir = mContext.getFilesDir();
        // Every listed asset is copied again on each call, whereas pocketsphinx-android copies
        // only assets whose .md5 changed and deletes files no longer listed.
        try (BufferedReader list = new BufferedReader(new InputStreamReader(am.open("assets.lst"), StandardCharsets.UTF_8))) {
            for (String name; (name = list.readLine()) != null; ) {
                File file = new File(dir, name);
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                    throw new IOException("cannot make " + file.getParent());
                try (InputStream in = am.open(name); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
        }
        return dir;
    }
}
