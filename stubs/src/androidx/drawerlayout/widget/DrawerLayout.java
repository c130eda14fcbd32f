// Stand-in for androidx's DrawerLayout: a FrameLayout whose child with layout_gravity start is the drawer, hidden until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawers here only switch between GONE and VISIBLE, with none of the sliding, scrim or touch
 * handling of androidx's DrawerLayout.
 */
public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context) { super(context); }

    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    private int side(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child, int gravity) {
        return side(((LayoutParams) child.getLayoutParams()).gravity) == side(gravity);
    }

    private View drawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) if (isDrawer(getChildAt(i), gravity)) return getChildAt(i);
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child, Gravity.START)) child.setVisibility(GONE);
    }

    public boolean f(int gravity) {
        View d = drawer(gravity);
        return d != null && d.getVisibility() == VISIBLE;
    }

    public void a(int gravity) {
        View d = drawer(gravity);
        if (d != null) d.setVisibility(GONE);
    }

    public void g(int gravity) {
        View d = drawer(gravity);
        if (d != null) d.setVisibility(VISIBLE);
    }
}
