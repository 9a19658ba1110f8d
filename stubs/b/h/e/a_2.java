package b.h.e;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for androidx's ContextCompat under the short names that BrowserFragment calls (a
 * shrinker gave them); it hands on to the real member.
 */
public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
