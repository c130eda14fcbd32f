// Stand-in for the support library's FragmentActivity (shrunk name k): an Activity whose o runs its fragments, <fragment> tags in its layouts included.
package b.j.a;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class k extends Activity {
    private o fm;

    public o getSupportFragmentManager() {
        if (fm == null) fm = new o(this, null);
        return fm;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View v = getSupportFragmentManager().onCreateView(parent, name, context, attrs);
        return v != null ? v : super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportFragmentManager().exec();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getSupportFragmentManager().exec();
        getSupportFragmentManager().resume(true);
    }

    @Override
    protected void onPause() {
        getSupportFragmentManager().resume(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().destroy();
        super.onDestroy();
    }

    // Pops the back stack at once (after what is pending) when it has entries, else finishes.
    @Override
    public void onBackPressed() {
        o m = getSupportFragmentManager();
        m.exec();
        if (m.b() > 0) m.pop();
        else super.onBackPressed();
    }
}
