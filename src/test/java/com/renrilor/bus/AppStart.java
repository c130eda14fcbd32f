/*
 * Runs the app's launch path under Robolectric rather than checking anything. It builds
 * LauncherActivity, lets nextStarted wait past the permission request for the first screen the
 * launcher starts, and builds that screen from the same intent. It then prints the local stop
 * count, the screen's class and the text of every visible TextView, and renders the window into a
 * PNG. The server is started and stopped by AppTestSupport around the class, so the launcher's
 * requests get answered during setup.
 */
package com.renrilor.bus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: `mvn -q test -Dtest=AppStart` opens LauncherActivity against the
 * stand-in servers, follows it to the screen it opens, prints what that screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {
    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = nextStarted(launcher);
        // The class is read from the intent's component, so whichever screen the launcher picks is
        // the one built, and asSubclass throws ClassCastException if that name is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Building with next, not a bare intent, keeps the extras the launcher put on it.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        System.out.println("Stops in the local DB: "
                + com.renrilor.bis.database.DatabaseManager.getInstance().getHelper().getAllStops().size());
        System.out.println("Screen: " + screenClass.getSimpleName());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so this relies
        // on setup() having laid the window out; NATIVE graphics mode is what makes draw put real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so INVISIBLE and GONE subtrees
     * are skipped whole; TextView subclasses such as buttons and edit fields print too, but only
     * when their text is not empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
