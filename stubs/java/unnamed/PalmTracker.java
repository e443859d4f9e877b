package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lgProLib.lxGesture;

import java.util.List;

/**
 * Stand-in for the palm and person tracker (the vendor's, not served), on lxGesture's boxes; run
 * on each camera frame. A palm gives 200 with its box, its loss
 * 201 once. startFollow(x, y) follows the box under that point: 300 when found, then 301 each
 * frame, 302 when lost; 303 when nothing is there.
 */
public class PalmTracker {
    private final lxGesture gesture;
    private boolean palm = false;
    private PointF followAt = null;
    private Box followed = null;

    public interface Callback {
        void onTrackPalmCbk(int code, Box box);
    }

    // In 0..1 of the frame.
    public static class Box {
        public float left;
        public float top;
        public float right;
        public float bottom;
    }

    public PalmTracker(Context context) {
        gesture = new lxGesture(context);
    }

    public synchronized void startFollow(float x, float y) {
        followAt = new PointF(x, y);
        followed = null;
    }

    public synchronized void stopFollow() {
        followAt = null;
        followed = null;
    }

    public synchronized void track(Bitmap frame, Callback cbk) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        List<lxGesture.lxBox> boxes = gesture.Detect(argb, w, h, false);
        Box p = null;
        for (lxGesture.lxBox b : boxes) {
            if (b.classname == 2) {
                p = box(b.box, w, h);
                break;
            }
        }
        if (p != null) {
            palm = true;
            cbk.onTrackPalmCbk(200, p);
        } else if (palm) {
            palm = false;
            cbk.onTrackPalmCbk(201, null);
        }
        if (followAt != null) {
            followed = under(boxes, followAt.x * w, followAt.y * h, w, h);
            followAt = null;
            cbk.onTrackPalmCbk(followed != null ? 300 : 303, followed);
        } else if (followed != null) {
            // The followed box is the one now under the centre of the last.
            followed = under(boxes, (followed.left + followed.right) / 2 * w, (followed.top + followed.bottom) / 2 * h, w, h);
            cbk.onTrackPalmCbk(followed != null ? 301 : 302, followed);
        }
    }

    private static Box under(List<lxGesture.lxBox> boxes, float x, float y, int w, int h) {
        for (lxGesture.lxBox b : boxes) {
            if (b.box.contains(x, y))
                return box(b.box, w, h);
        }
        return null;
    }

    private static Box box(RectF r, int w, int h) {
        Box b = new Box();
        b.left = r.left / w;
        b.top = r.top / h;
        b.right = r.right / w;
        b.bottom = r.bottom / h;
        return b;
    }
}
