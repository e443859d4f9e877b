/*
 * Passes an activity's window setup on to ScreenUtil.init and does nothing else.
 */
package unnamed;

import android.app.Activity;

public class ScreenHelper {
    public static void setupWindow(Activity activity) {
        ScreenUtil.init(activity);
    }
}
