/*
 * Stores Boolean and Integer values with their own typed calls and anything else as its toString
 * text, in one private file named "s2fpv". A key must therefore be read with a default of the same
 * kind it was written with.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings in one SharedPreferences file; a value is read back as the type of its default.
 */
public class SpUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("s2fpv", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object def) {
        SharedPreferences sp = prefs(context);
        if (def instanceof Boolean)
            return sp.getBoolean(key, (Boolean) def);
        if (def instanceof Integer)
            return sp.getInt(key, (Integer) def);
        // Long or Float defaults land here, so put(ctx, k, 5L) followed by get(ctx, k, 0L) returns
        // the String "5", not a Long.
        return sp.getString(key, def == null ? null : def.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor ed = prefs(context).edit();
        if (value instanceof Boolean)
            ed.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            ed.putInt(key, (Integer) value);
        else
            ed.putString(key, value == null ? null : value.toString());
        // apply commits asynchronously: a later get sees the value at once, but it may reach disk
        // afterwards.
        ed.apply();
    }
}
