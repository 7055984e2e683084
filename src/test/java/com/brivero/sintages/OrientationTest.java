/*
 * Checks how HomeActivity places the slide menu by orientation, docked and shown in landscape and
 * hidden behind the menu button in portrait, and how the requested orientation follows the system
 * auto-rotate setting. Layout is read back through the RelativeLayout rules of the fragment
 * containers, and orientation changes are made by switching Robolectric's qualifiers and passing
 * the new configuration to the activity controller.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

public class OrientationTest extends AppHarness {

    /**
     * Returns the anchor view id that the container's RelativeLayout rule verb points at, or 0
     * when the rule is not set.
     */
    private int rule(int container, int verb) {
        return ((RelativeLayout.LayoutParams) home.findViewById(container).getLayoutParams()).getRules()[verb];
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDocksAndShowsTheMenuAndPortraitHidesIt() {
        startHome();
        View menu = home.findViewById(R.id.slideMenuFragmentContainer);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.detailFragmentContainer, RelativeLayout.RIGHT_OF));
        assertEquals(View.GONE, home.findViewById(R.id.menuButton).getVisibility());
        // Unlike portrait, choosing a menu row in landscape leaves the menu shown.
        clickMenuRow(2);
        assertEquals(View.VISIBLE, menu.getVisibility());

        RuntimeEnvironment.setQualifiers("port");
        // setQualifiers changes the resources' configuration, and this call delivers a copy of it
        // to the activity as a configuration change.
        controller.configurationChange(new Configuration(home.getResources().getConfiguration()));
        settle();
        assertEquals(View.GONE, menu.getVisibility());
        // In portrait the menu sits below the top bar and the detail is laid out left of it.
        assertEquals(R.id.topFragmentContainer, rule(R.id.slideMenuFragmentContainer, RelativeLayout.BELOW));
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.detailFragmentContainer, RelativeLayout.LEFT_OF));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuButton).getVisibility());

        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(new Configuration(home.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(R.id.slideMenuFragmentContainer, rule(R.id.topFragmentContainer, RelativeLayout.RIGHT_OF));
    }

    @Test
    @Config(qualifiers = "land")
    public void aSearchKeepsTheMenuShownOnATabletHeldInItsNaturalLandscape() {
        // Rotation 0 with landscape qualifiers stands for a device whose natural orientation is
        // landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        startHome();
        View menu = home.findViewById(R.id.slideMenuFragmentContainer);
        assertEquals(View.VISIBLE, menu.getVisibility());
        search("moussaka");
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void theScreenFollowsTheSensorOnlyWhileAutoRotateIsOn() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        startHome();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());

        // The notifyChange on the settings URI lets a registered observer see the new value;
        // turning auto-rotate off must lock to NOSENSOR and hide the menu.
        Settings.System.putInt(home.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        home.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.getRequestedOrientation());
        assertEquals(View.GONE, home.findViewById(R.id.slideMenuFragmentContainer).getVisibility());

        controller.pause().stop().destroy();
        // After destroy no observer may remain registered on the settings URI.
        assertTrue(shadowOf(home.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
