package com.renrilor.bus;

import static org.junit.Assert.assertEquals;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends AppTestSupport {
    @Test
    public void startsAndShowsItsLayout() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(controller.get().getString(R.string.app_name), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }
}
