/*
 * Shows a back button above a list of photo and video names from the photo and record album
 * folders, newest first. The list is rebuilt in every onResume, so files added while the screen
 * was away appear on return. Entries are plain folder/name strings and do nothing when touched.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.briviLio.lxConfig;
import com.lcfld.s2fpv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileUtil;

/**
 * Lists the photos and videos of the two albums, newest first.
 */
public class FilesActivity extends Activity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText(R.string.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(back);
        listView = new ListView(this);
        root.addView(listView);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<File> files = new ArrayList<>();
        for (String folder : new String[]{lxConfig.ePhotoFolder, lxConfig.eRecordFolder}) {
            // listFiles returns null when the folder is missing or unreadable, and such a folder
            // is skipped.
            File[] list = new File(FileUtil.getAlbumDir(this, folder)).listFiles();
            if (list == null)
                continue;
            for (File f : list) {
                // Only names ending exactly in .jpg or .mp4 are kept; the match is case sensitive.
                if (f.getName().endsWith(".jpg") || f.getName().endsWith(".mp4"))
                    files.add(f);
            }
        }
        // Comparing b to a sorts by modification time in descending order.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File f : files) {
            // The parent folder name tells apart same-named files from the two albums.
            names.add(f.getParentFile().getName() + "/" + f.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
