package com.lgProLib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// SKELETON (h2 replaces): stand-in for the vendor's gesture model.
public class lxGesture {
    public lxGesture(Context context) {
    }

    public static class lxBox {
        public int classname;
        public float score;

        public String getClasName() {
            return "";
        }
    }

    public List<lxBox> Detect(int[] pixels, int w, int h, boolean b) {
        return new ArrayList<>();
    }
}
