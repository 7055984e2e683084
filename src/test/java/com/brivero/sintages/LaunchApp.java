/*
 * Boots the splash screen and then the home screen inside Robolectric, pointed at a
 * RecipeSiteServer started for the run, and prints the top bar, the tiles, the menu rows and any
 * open alert dialog. AsyncTask work is held in a paused executor, so each stage runs the queued
 * background tasks and then idles the main looper to deliver their results before the screen is
 * read.
 */
package com.brivero.sintages;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import recipesite.RecipeSiteServer;

/**
 * Starts the app in Robolectric, its Android host here, against the recipe site's stand-in on
 * loopback, and prints what the home screen shows. Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        RecipeSiteServer site = RecipeSiteServer.start();
        // Set before any activity is built, so startup code reading this property sees the
        // server's address.
        System.setProperty(RecipeParser.SERVER_PROPERTY, site.url());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            background.runAll();
            shadowOf(getMainLooper()).idle();
            // The intent the splash screen started is reused to build HomeActivity, so the home
            // screen gets whatever extras the splash put in it.
            Intent next = shadowOf(splash).getNextStartedActivity();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            background.runAll();
            shadowOf(getMainLooper()).idle();

            StringBuilder screen = new StringBuilder("Sintages home screen, served by " + site.url() + "\n");
            screen.append("Top bar: ").append(text(home, R.id.tvTitleAtTopBar)).append("\n");
            int[] tiles = {R.id.rodTextView, R.id.categoriesTextView, R.id.topRecipeTextView,
                    R.id.newRecipeTextView, R.id.storedRecipeTextView};
            for (int tile : tiles) {
                screen.append("Tile: ").append(text(home, tile)).append("\n");
            }
            ListView menu = (ListView) home.findViewById(R.id.slideMenuFragmentContainer)
                    .findViewById(android.R.id.list);
            // Starts at row 1, the same first row the menu tests click.
            for (int row = 1; row < menu.getAdapter().getCount(); row++) {
                screen.append("Menu row: ").append(menu.getAdapter().getItem(row)).append("\n");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only an alert dialog that is still showing is printed; a dismissed one would
            // describe an earlier state.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                screen.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getMessage()).append("\n");
            }
            System.out.print(screen);
        } finally {
            // Stopped in finally so the server is shut down even when a startup step throws.
            site.stop();
        }
    }

    private static CharSequence text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText();
    }
}
