package com.lgProLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// Stand-in for the vendor's gesture model (not served): a plain skin-colour rule. Where skin
// pixels cover at least 2% of the frame, one box around them: class 2 "palm" when at least as
// wide as tall, class 3 "yes" when taller; none otherwise.
public class lxGesture {
    public lxGesture(Context context) {
    }

    public static class lxBox {
        public int classname;
        // the share of the box that is skin
        public float score;
        // in pixels of the frame
        public RectF box;

        public String getClasName() {
            return classname == 2 ? "palm" : "yes";
        }
    }

    // memory: the ints are a Bitmap's memory copied in native byte order (as the activity copies
    // them), whose channel order differs between platforms, so they are copied back into a Bitmap
    // to be read as colours; otherwise they are ARGB colours (Bitmap.getPixels).
    public List<lxBox> Detect(int[] pixels, int w, int h, boolean memory) {
        if (memory) {
            ByteBuffer buf = ByteBuffer.allocate(w * h * 4).order(ByteOrder.nativeOrder());
            buf.asIntBuffer().put(pixels, 0, w * h);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        }
        int left = w;
        int top = h;
        int right = -1;
        int bottom = -1;
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int r = p >> 16 & 0xff;
                int g = p >> 8 & 0xff;
                int b = p & 0xff;
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
                    n++;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        List<lxBox> boxes = new ArrayList<>();
        if (n > 0 && n * 50 >= w * h) {
            lxBox box = new lxBox();
            box.box = new RectF(left, top, right, bottom);
            box.classname = right - left >= bottom - top ? 2 : 3;
            box.score = n / (box.box.width() * box.box.height());
            boxes.add(box);
        }
        return boxes;
    }
}
