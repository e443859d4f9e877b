package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

// SKELETON (h4 replaces)
public class Assets {
    private final Context mContext;

    public Assets(Context context) throws IOException {
        mContext = context;
    }

    public File syncAssets() throws IOException {
        return mContext.getFilesDir();
    }
}
