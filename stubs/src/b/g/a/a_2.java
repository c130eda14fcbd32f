// Stand-in for the support library's ContextCompat (shrunk name a_2): permission check and colour lookup.
package b.g.a;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) { return context.checkSelfPermission(permission); }

    public static int a(Context context, int colorId) { return context.getColor(colorId); }
}
