/*
 * Loading and showing a recipe takes two routes that meet in showRecipe. onAttach starts LoadData
 * for any recipeId except -66, which fills data off the UI thread. onCreateView renders at once
 * when data is already set, from a saved copy or a load that finished first. Otherwise
 * LoadData.onPostExecute renders once the view exists. All seven buttons route through onClick.
 * Saving toggles the device copy. Photo picking hands off to HomeActivity, which later calls
 * uploadPhoto with filepath set. The rating dialogs start from userData and write it back.
 */
package com.brivero.sintages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recipe screen. Loads recipeId from the server (-33 is the recipe of the day), or shows the
 * saved copy in data when recipeId is -66, and starts saving, rating, the photo gallery, sharing
 * and photo uploads.
 */
public class RecipeDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Must be set before the fragment is attached, since onAttach reads it to decide whether to
     * load.
     */
    public int recipeId;
    /**
     * onResume puts this into the top bar; nothing in the shown code changes it after loading.
     */
    public String title = "";
    /**
     * The whole recipe as the server sends it and as it is saved on the device.
     */
    public JSONObject data;
    /**
     * What the user gave for this recipe (cost, difficulty, prep_time, cooking_time); RatingDialog
     * writes it back.
     */
    public JSONObject userData = new JSONObject();
    /**
     * The photo that uploadPhoto sends; HomeActivity sets it.
     */
    public String filepath;
    /**
     * Created only when a load starts, so it stays null for saved recipes and when offline.
     */
    private ProgressDialog ringProgressDialog;
    private STImageLoader imageLoader;
    private Button saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_detail, container, false);

        // A fresh loader per view; it only wraps the shared ImageLoader, so images stay cached on
        // disk between screens.
        imageLoader = new STImageLoader(getActivity());

        // Kept so updateSaveButton can relabel it after each save or remove.
        saveButton = (Button) view.findViewById(R.id.saveButton);
        // Every one of these ids dispatches to onClick below, which tells them apart by getId.
        int[] buttons = {R.id.saveButton, R.id.shareButton, R.id.addPhotoButton, R.id.voteButton,
                R.id.costButton, R.id.difficultyButton, R.id.timeButton};
        for (int button : buttons) {
            view.findViewById(button).setOnClickListener(this);
        }

        // Covers both a saved recipe (-66, data given up front) and a load that finished before
        // the view was built; in the latter case onPostExecute found no view and rendered nothing.
        if (data != null) {
            showRecipe(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the activity hosts a TopBarFragment in topFragmentContainer; without it the cast
        // or changeTitle call fails.
        TopBarFragment mTop = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        mTop.changeTitle(title);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A saved recipe (-66) comes with its data; any other is loaded from the server.
        if (recipeId == -66) {
            return;
        }
        // When offline no load starts and data stays null, so the screen stays empty and onClick
        // ignores every button.
        if (SintagesHelper.isOnline(getActivity())) {
            // Not cancelable, so the user waits for LoadData, whose onPostExecute dismisses it.
            ringProgressDialog = ProgressDialog.show(activity, getString(R.string.app_name), "Loading ...", true);
            ringProgressDialog.setCancelable(false);
            new LoadData().execute();
        } else {
            Toast.makeText(this.getActivity(), "Please check internet connection", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here keeps the dialog from outliving the fragment when it is detached
        // mid-load.
        if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
            ringProgressDialog.dismiss();
        }
    }

    /**
     * optString gives "" for a missing key, so absent fields show empty text instead of failing.
     */
    private void showRecipe(View v) {
        ((TextView) v.findViewById(R.id.recipeTitle)).setText(data.optString("title"));
        ((TextView) v.findViewById(R.id.recipeAuthor)).setText(getString(R.string.author_prefix)
                + " " + data.optString("username"));
        ((TextView) v.findViewById(R.id.recipeVote)).setText(getString(R.string.avg_vote,
                data.optString("avg_vote"), data.optString("nr_votes_all")));
        ((TextView) v.findViewById(R.id.recipeIntro)).setText(data.optString("recipeintro"));
        ((TextView) v.findViewById(R.id.recipePortions)).setText(getString(R.string.portions,
                data.optString("portions"), data.optString("portionstype")));
        imageLoader.DisplayImage(data.optString("image"), (ImageView) v.findViewById(R.id.recipeImage));

        // Photos are optional; the loop condition checks for null before reading the length.
        final JSONArray photos = data.optJSONArray("photos");
        LinearLayout photosLayout = (LinearLayout) v.findViewById(R.id.photosLayout);
        for (int i = 0; photos != null && i < photos.length(); i++) {
            ImageView photo = new ImageView(getActivity());
            // Each thumbnail gets a fixed 240 by 180 pixel size.
            photo.setLayoutParams(new LinearLayout.LayoutParams(240, 180));
            // The listener keeps the whole array and this index, so the gallery can open on this
            // photo and page through the rest.
            photo.setOnClickListener(new ImageClickListener(photos, i, false));
            imageLoader.DisplayImage(photos.optJSONObject(i).optString("image"), photo);
            photosLayout.addView(photo);
        }

        StringBuilder ingredients = new StringBuilder();
        JSONArray ingredientList = data.optJSONArray("ingredients");
        for (int i = 0; ingredientList != null && i < ingredientList.length(); i++) {
            // For ["salt", "oil"] this builds "• salt\n• oil\n", and trim below drops the final
            // newline.
            ingredients.append("\u2022 ").append(ingredientList.optString(i)).append("\n");
        }
        ((TextView) v.findViewById(R.id.recipeIngredients)).setText(ingredients.toString().trim());

        JSONArray steps = data.optJSONArray("steps");
        LinearLayout stepsLayout = (LinearLayout) v.findViewById(R.id.stepsLayout);
        for (int i = 0; steps != null && i < steps.length(); i++) {
            TextView step = new TextView(getActivity());
            step.setPadding(0, 8, 0, 8);
            // Numbering starts at 1: the step at index 0 shows as "1. " followed by its
            // description.
            step.setText((i + 1) + ". " + steps.optJSONObject(i).optString("description"));
            // stepsImages true makes the gallery show each step's description with its image.
            step.setOnClickListener(new ImageClickListener(steps, i, true));
            stepsLayout.addView(step);
        }
        // Runs after rendering so the label matches whether this recipe is already stored on the
        // device.
        updateSaveButton();
    }

    private void updateSaveButton() {
        boolean saved = new SintagesDBManager(getActivity()).recipeDetailsExists(data);
        // A stored recipe offers removal; otherwise the button offers saving.
        saveButton.setText(saved ? R.string.remove_recipe : R.string.save_recipe);
    }

    @Override
    public void onClick(View v) {
        // Taps before the recipe has loaded do nothing, because every branch reads data.
        if (data == null) {
            return;
        }
        if (v.getId() == R.id.saveButton) {
            SintagesDBManager dbManager = new SintagesDBManager(getActivity());
            // The same button toggles: a stored recipe is deleted and an unstored one is created,
            // then the label is refreshed.
            if (dbManager.recipeDetailsExists(data)) {
                dbManager.deleteRecipeDetails(data);
            } else {
                dbManager.createRecipeDetails(data);
            }
            updateSaveButton();
        } else if (v.getId() == R.id.shareButton) {
            ((HomeActivity) getActivity()).showFBDialog(data.optString("title"),
                    data.optString("pretty_url"), data.optString("image"),
                    data.optString("recipeintro"));
        } else if (v.getId() == R.id.addPhotoButton) {
            choosePhoto();
        } else if (v.getId() == R.id.voteButton) {
            showRatingDialog(RatingDialog.RATE);
        } else if (v.getId() == R.id.costButton) {
            showRatingDialog(RatingDialog.COST);
        } else if (v.getId() == R.id.difficultyButton) {
            showRatingDialog(RatingDialog.DIFFICULTY);
        } else if (v.getId() == R.id.timeButton) {
            showRatingDialog(RatingDialog.TIME);
        }
    }

    /**
     * The dialog's fields are filled before show, since the dialog reads them when it builds its
     * view.
     */
    private void showRatingDialog(int voteType) {
        RatingDialog ratingDialog = new RatingDialog();
        ratingDialog.voteType = voteType;
        ratingDialog.recipeId = data.optInt("recipe_id");
        ratingDialog.recipeDetailFragment = this;
        // Only cost and difficulty start from the user's earlier value; RATE and TIME leave rate
        // at its default. optInt gives 0 when the key is missing.
        if (voteType == RatingDialog.COST) {
            ratingDialog.rate = userData.optInt("cost");
        } else if (voteType == RatingDialog.DIFFICULTY) {
            ratingDialog.rate = userData.optInt("difficulty");
        }
        // Both times are always passed, whatever the vote type.
        ratingDialog.prepTime = userData.optInt("prep_time");
        ratingDialog.cookTime = userData.optInt("cooking_time");
        ratingDialog.show(getActivity().getSupportFragmentManager(), "RatingDialog");
    }

    /**
     * Lets the user take a photo or pick one; HomeActivity.onActivityResult receives it by request
     * code (1 camera, 2 and 3 picked) and calls uploadPhoto.
     */
    private void choosePhoto() {
        // The whole photo flow assumes the host is HomeActivity, which owns imageFile and receives
        // the results.
        final HomeActivity homeActivity = (HomeActivity) getActivity();
        String[] choices = {getString(R.string.take_photo), getString(R.string.choose_photo)};
        new AlertDialog.Builder(homeActivity)
                .setTitle(R.string.add_photo)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (which == 0) {
                            // The camera writes into this temp file, which HomeActivity keeps in
                            // imageFile; FileProvider turns it into a content URI the camera app
                            // can write to.
                            homeActivity.imageFile = homeActivity.getTempFile(homeActivity, "fileupload_app_android");
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(homeActivity,
                                    "com.brivero.sintages.fileprovider", homeActivity.imageFile));
                            homeActivity.startActivityForResult(intent, 1);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            homeActivity.startActivityForResult(intent, 2);
                        } else {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            homeActivity.startActivityForResult(intent, 3);
                        }
                    }
                }).show();
    }

    /**
     * Sends the photo at filepath for this recipe and the logged-in user, then tells the outcome.
     */
    public void uploadPhoto() {
        // The user id comes from the preferences the login writes; it is "" when no one is logged
        // in.
        String userId = getActivity().getSharedPreferences("com.brivero.sintages", Context.MODE_PRIVATE)
                .getString("userid", "");
        // Uses the application context so the result Toast can still be shown after this fragment
        // is detached.
        new UploadPhoto(getActivity().getApplicationContext()).execute(userId);
    }

    /**
     * Opens the gallery over images at the tapped index; steps show their descriptions.
     */
    private class ImageClickListener implements View.OnClickListener {
        /**
         * These fields are fixed when showRecipe builds the listener and are only read on tap.
         */
        private JSONArray images;
        private int index;
        private boolean stepsImages;

        ImageClickListener(JSONArray images, int index, boolean stepsImages) {
            this.images = images;
            this.index = index;
            this.stepsImages = stepsImages;
        }

        @Override
        public void onClick(View v) {
            // The gallery replaces this screen in the detail container and goes on the back stack,
            // so Back returns here.
            FragmentImageDetail fragmentImageDetail = new FragmentImageDetail();
            fragmentImageDetail.imagesArray = images;
            fragmentImageDetail.currentIndex = index;
            fragmentImageDetail.stepsImages = stepsImages;
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detailFragmentContainer, fragmentImageDetail)
                    .addToBackStack("ImageDetail").commit();
        }
    }

    /**
     * The generic types carry nothing; the result reaches the UI through the data field.
     */
    public class LoadData extends AsyncTask<String, Integer, Double> {

        @Override
        protected Double doInBackground(String... params) {
            RecipeParser rp = new RecipeParser();
            // Runs on a background thread; a failed request leaves data null, so onPostExecute
            // renders nothing.
            data = rp.parseRecipe(recipeId);
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {
            // Checks that the fragment is still added and its view still exists, since the user
            // may have left during the load.
            if (data != null && isAdded() && getView() != null) {
                showRecipe(getView());
            }
            // No null check is needed: this task is only started in onAttach right after the
            // dialog is created.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
        }
    }

    public class UploadPhoto extends AsyncTask<String, Integer, Double> {
        private Context context;
        private JSONObject response;

        UploadPhoto(Context context) {
            this.context = context;
        }

        @Override
        protected Double doInBackground(String... userId) {
            // Reads the recipe id from data and the file at filepath; a null response marks any
            // failure.
            response = new RecipeParser().uploadPhoto(data.optInt("recipe_id"), userId[0], filepath);
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {
            // Counts as uploaded only when the server answers with "return" set to "1"; a failed
            // request or a missing key shows the failure message.
            boolean uploaded = response != null && response.optString("return").equals("1");
            Toast.makeText(context, uploaded ? R.string.photo_uploaded : R.string.photo_upload_failed,
                    Toast.LENGTH_LONG).show();
        }
    }
}
