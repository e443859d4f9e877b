/*
 * Small activity helpers: position a view through LayoutUtil with float coordinates, start another
 * activity with optional extras, and request a garbage collection when an activity is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class UiHelper {
    public static void setFrame(float x, float y, float w, float h, View view) {
        LayoutUtil.setFrame(x, y, w, h, view);
    }

    public static void startActivity(Activity activity, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static void onActivityDestroy() {
        // System.gc is only a request, and the VM may ignore it.
        System.gc();
    }
}
