package com.brivero.sintages;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class OrientationTest extends AppHarness {

    private int rule(int container, int verb) {
        return ((RelativeLayout.LayoutParams) home.findViewById(container).getLayoutParams()).getRules()[verb];
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDocksAndShowsTheMenuAndPortraitHidesIt() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        settle();
        View menu = home.findViewById(R.id.slideMenuFragmentContainer);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.detailFragmentContainer, RelativeLayout.RIGHT_OF));
        assertEquals(View.GONE, home.findViewById(R.id.menuButton).getVisibility());
        clickMenuRow(2);
        assertEquals(View.VISIBLE, menu.getVisibility());

        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange(new Configuration(home.getResources().getConfiguration()));
        settle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(R.id.topFragmentContainer, rule(R.id.slideMenuFragmentContainer, RelativeLayout.BELOW));
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.detailFragmentContainer, RelativeLayout.LEFT_OF));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuButton).getVisibility());

        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(new Configuration(home.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.topFragmentContainer, RelativeLayout.RIGHT_OF));
    }

    @Test
    public void theScreenFollowsTheSensorOnlyWhileAutoRotateIsOn() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        startHome();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());

        Settings.System.putInt(home.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        home.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.getRequestedOrientation());
        assertEquals(View.GONE, home.findViewById(R.id.slideMenuFragmentContainer).getVisibility());
    }
}
