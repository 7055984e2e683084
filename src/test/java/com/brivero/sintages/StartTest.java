/*
 * Runs the app from SplashActivity through HomeActivity against the harness's site. It checks the
 * home tiles and the dialog when the server answers, the default tiles when it is down, and a
 * first start that imports favourites from an old local-storage database. HomeActivity is built
 * from the intent SplashActivity started, so it gets the HomePageData extra that splash put there.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StartTest extends AppHarness {

    @Test
    public void splashLoadsTheHomePageDataAndOpensHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building home from the captured intent hands it the HomePageData extra that splash
        // loaded.
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        settle();
        assertEquals("Sintages: Greek home cooking", topBarTitle());
        assertEquals("All categories", text(R.id.categoriesTextView));
        assertEquals("Best rated", text(R.id.topRecipeTextView));
        String newRecipeImage = new JSONObject(next.getStringExtra("HomePageData")).getString("new_recipe_image");
        // Image paths in the home data point at the site this run talks to.
        assertTrue(newRecipeImage.startsWith(site.url() + "/images/"));
        assertEquals(8, menu().getAdapter().getCount());
        // No ad loads in this run, so the banner stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        AlertDialog cookpad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(cookpad.isShowing());
        assertEquals(home.getString(R.string.cookpad_message), shadowOf(cookpad).getMessage());
    }

    @Test
    public void homeKeepsTheTilesDefaultsWhenTheServerIsDown() {
        site.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        settle();
        assertEquals(home.getString(R.string.categories), text(R.id.categoriesTextView));
        // With no home data, the top bar title is a single space.
        assertEquals(" ", topBarTitle());
    }

    @Test
    public void firstStartImportsTheRecipesSavedByTheOldWebVersion() throws Exception {
        // The old version's local-storage database is placed where the import reads it.
        File old = new File("/data/data/com.brivero.sintages/app_database/localstorage/file__0.localstorage");
        old.getParentFile().mkdirs();
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
            db.execSQL("CREATE TABLE ItemTable (key TEXT, value BLOB)");
            db.execSQL("INSERT INTO ItemTable VALUES ('favourites', ?)",
                    new Object[]{"[{\"recipe_id\":\"101\"},{\"recipe_id\":\"127\"}]".getBytes("UTF-16LE")});
            db.close();

            setOnline(false);
            startHome();
            assertEquals("Please check internet connection", latestToast());
            // An import that failed offline leaves OldData unset, so the next start tries again.
            assertFalse(prefs().getBoolean("OldData", false));

            setOnline(true);
            startHome();
            assertTrue(prefs().getBoolean("OldData", false));
            JSONArray saved = new SintagesDBManager(home).getAllRecipeDetails();
            // Both favourites are fetched and stored, and the first saved one is recipe 101,
            // Moussaka.
            assertEquals(2, saved.length());
            assertEquals("Moussaka", saved.getJSONObject(0).getString("title"));
        } finally {
            // Deletes the file, then each parent up to but not including /data/data. File.delete
            // fails on a folder that is not empty, so such folders stay.
            for (File made = old; made.getPath().startsWith("/data/data/"); made = made.getParentFile()) {
                made.delete();
            }
        }
    }
}
