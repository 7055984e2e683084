/*
 * Checks the recipe screen against the recipes the site serves: what it shows, saving a recipe to
 * the device and opening it offline, the photo and step gallery, sharing, and uploading a photo
 * from the camera or a picked file. openRecipe starts home and shows a new RecipeDetailFragment
 * with a given id and the title A recipe. Camera and picker launches are answered through the
 * activity shadow, and uploads are confirmed by asking RecipeParser how many photos the recipe
 * has.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.share.widget.ShareDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class RecipeDetailTest extends AppHarness {

    private void openRecipe(int recipeId) {
        startHome();
        RecipeDetailFragment recipe = new RecipeDetailFragment();
        recipe.recipeId = recipeId;
        // The top bar shows this title while recipeTitle shows the one from the server, so the two
        // can be told apart.
        recipe.title = "A recipe";
        show(recipe);
    }

    @Test
    public void theRecipeScreenShowsTheRecipe() {
        openRecipe(101);
        assertEquals("A recipe", topBarTitle());
        assertEquals("Moussaka", text(R.id.recipeTitle));
        assertEquals("by maria", text(R.id.recipeAuthor));
        assertEquals("Rating 3.2 (5 votes)", text(R.id.recipeVote));
        assertTrue(text(R.id.recipeIngredients).startsWith("\u2022 3 aubergines\n"));
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.stepsLayout)).getChildCount());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.photosLayout)).getChildCount());
        assertEquals(home.getString(R.string.save_recipe), text(R.id.saveButton));

        // Reopening with id 999 is expected to leave the title text empty rather than keep
        // Moussaka.
        openRecipe(999);
        assertEquals("", text(R.id.recipeTitle));
    }

    @Test
    public void aRecipeSavedOnTheDeviceOpensOfflineUntilItIsRemoved() throws Exception {
        openRecipe(103);
        click(R.id.saveButton);
        assertEquals(home.getString(R.string.remove_recipe), text(R.id.saveButton));

        // Offline, menu row 5 opens the saved-recipes list, which must hold the recipe just saved.
        setOnline(false);
        clickMenuRow(5);
        RecipesFragment saved = (RecipesFragment) detail();
        assertEquals("Gemista", ((JSONObject) saved.getListAdapter().getItem(0)).getString("title"));
        clickRow(0);
        RecipeDetailFragment recipe = (RecipeDetailFragment) detail();
        // The saved copy opens with recipeId -66 rather than 103.
        assertEquals(-66, recipe.recipeId);
        assertEquals("Gemista", text(R.id.recipeTitle));

        click(R.id.saveButton);
        assertEquals(home.getString(R.string.save_recipe), text(R.id.saveButton));
        // Removing it must empty the device's table of saved recipe details.
        assertEquals(0, new SintagesDBManager(home).getAllRecipeDetails().length());
    }

    @Test
    public void theGalleryShowsThePhotosAndTheStepsOneByOne() {
        openRecipe(101);
        LinearLayout photos = (LinearLayout) home.findViewById(R.id.photosLayout);
        photos.getChildAt(0).performClick();
        settle();
        FragmentImageDetail gallery = (FragmentImageDetail) detail();
        View prev = home.findViewById(R.id.prev);
        View next = home.findViewById(R.id.next);
        // On the first of the two photos prev is hidden; after next, index 1 is the last, so next
        // hides and prev shows.
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        // The image view's tag is expected to hold the URL of the picture shown.
        assertEquals(site.url() + "/images/moussaka.jpg", home.findViewById(R.id.fullScreenImageView).getTag());
        click(R.id.next);
        assertEquals(1, gallery.currentIndex);
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(site.url() + "/images/moussaka-2.jpg", home.findViewById(R.id.fullScreenImageView).getTag());

        // After going back, child 2 of the steps, the third and last of three, opens with next
        // hidden and prev leading to step 2.
        home.onBackPressed();
        settle();
        ((LinearLayout) home.findViewById(R.id.stepsLayout)).getChildAt(2).performClick();
        settle();
        assertEquals("3. Serve warm.", text(R.id.fullScreenImageText));
        assertEquals(site.url() + "/images/moussaka-step3.jpg", home.findViewById(R.id.fullScreenImageView).getTag());
        assertEquals(View.VISIBLE, home.findViewById(R.id.prev).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.next).getVisibility());
        click(R.id.prev);
        assertEquals("2. Put it together and cook it.", text(R.id.fullScreenImageText));
    }

    @Test
    public void shareSendsTheRecipesLink() {
        openRecipe(102);
        click(R.id.shareButton);
        // The share carries the recipe's title, its page link and the cropped image URL, all under
        // the site's address.
        assertEquals("Pastitsio", ShareDialog.lastContentShown.getContentTitle());
        assertEquals(Uri.parse(site.url() + "/recipes/102-pastitsio"), ShareDialog.lastContentShown.getContentUrl());
        assertEquals(Uri.parse(site.url() + "/images/cropped/pastitsio-290x218.jpg"), ShareDialog.lastContentShown.getImageUrl());
    }

    @Test
    public void aPhotoFromTheCameraOrPickedIsUploaded() throws Exception {
        logIn("nikos", "pastitsio");
        openRecipe(104);
        click(R.id.addPhotoButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        // The photo is written to home.imageFile before the camera result, which carries an empty
        // intent, so the file already exists when the result is handled.
        writePhoto(home.imageFile);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(home.getString(R.string.photo_uploaded), latestToast());
        // A successful upload raises the recipe's photo count to 3.
        assertEquals(3, new RecipeParser().parseRecipe(104).getJSONArray("photos").length());

        click(R.id.addPhotoButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(3, picker.requestCode);
        File picked = File.createTempFile("picked", ".jpg");
        writePhoto(picked);
        // Clearing userid before the picked photo arrives must make the upload fail and leave the
        // count at 3 or below.
        prefs().edit().putString("userid", "").commit();
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertEquals(home.getString(R.string.photo_upload_failed), latestToast());
        assertFalse(new RecipeParser().parseRecipe(104).getJSONArray("photos").length() > 3);
    }

    /**
     * Writes an 8 by 8 ARGB bitmap as a JPEG at quality 90, giving a small but real image file.
     */
    private static void writePhoto(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
