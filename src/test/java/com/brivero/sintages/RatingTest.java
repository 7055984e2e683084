/*
 * Checks the rating dialogs on the screen for recipe 110 with a logged-in user: a vote with forks
 * and a comment, cost, difficulty and time ratings, and the inputs that must end in an Error
 * toast. Each dialog is opened by its button and found through the fragment tagged RatingDialog;
 * what the fragment recorded is read from recipe.userData and what the server recorded from
 * RecipeParser.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;

public class RatingTest extends AppHarness {

    /**
     * Kept so the tests can read the userData the fragment holds after each vote.
     */
    private RecipeDetailFragment recipe;

    private void openRecipe() throws Exception {
        logIn("eleni", "moussaka");
        startHome();
        recipe = new RecipeDetailFragment();
        recipe.recipeId = 110;
        show(recipe);
    }

    private AlertDialog ratingDialog(int button) {
        click(button);
        return (AlertDialog) ((RatingDialog) home.getSupportFragmentManager()
                .findFragmentByTag("RatingDialog")).getDialog();
    }

    @Test
    public void aVoteWithForksAndACommentReachesTheServer() throws Exception {
        openRecipe();
        // Read before voting so the check is relative: one vote must add exactly one to
        // nr_votes_all.
        int votes = new RecipeParser().parseRecipe(110).getInt("nr_votes_all");
        AlertDialog dialog = ratingDialog(R.id.voteButton);
        dialog.findViewById(R.id.fork4).performClick();
        ((EditText) dialog.findViewById(R.id.commentsAtVote)).setText("Very good");
        clickPositive(dialog);
        assertEquals("Voted Successfully", latestToast());
        JSONObject after = new RecipeParser().parseRecipe(110);
        assertEquals(votes + 1, after.getInt("nr_votes_all"));
    }

    @Test
    public void aVoteWithoutAForkOrATimeOrALoginIsAnError() throws Exception {
        openRecipe();
        // Each of three inputs must fail with Error: an empty time, a vote with no fork chosen,
        // and a cost vote after the userid preference is cleared.
        AlertDialog time = ratingDialog(R.id.timeButton);
        ((EditText) time.findViewById(R.id.txtTime)).setText("");
        clickPositive(time);
        assertEquals("Error", latestToast());

        clickPositive(ratingDialog(R.id.voteButton));
        assertEquals("Error", latestToast());

        prefs().edit().putString("userid", "").commit();
        AlertDialog dialog = ratingDialog(R.id.costButton);
        dialog.findViewById(R.id.fork2).performClick();
        clickPositive(dialog);
        assertEquals("Error", latestToast());
        // A failed vote must leave nothing in userData.
        assertEquals(0, recipe.userData.length());
    }

    @Test
    public void costAndDifficultyAreSentAndShownWhenTheDialogOpensAgain() throws Exception {
        openRecipe();
        AlertDialog dialog = ratingDialog(R.id.costButton);
        dialog.findViewById(R.id.fork3).performClick();
        clickPositive(dialog);
        assertEquals("Voted Successfully", latestToast());
        assertEquals(3, recipe.userData.getInt("cost"));

        dialog = ratingDialog(R.id.costButton);
        int[] forks = {R.id.fork1, R.id.fork2, R.id.fork3, R.id.fork4, R.id.fork5};
        for (int i = 0; i < 5; i++) {
            ImageButton fork = (ImageButton) dialog.findViewById(forks[i]);
            // Forks up to the chosen one are red: with fork3 chosen, i = 0 to 2 expect rate_red
            // and i = 3 and 4 expect rate_gray.
            assertEquals(i < 3 ? R.drawable.rate_red : R.drawable.rate_gray,
                    shadowOf(fork.getDrawable()).getCreatedFromResId());
        }
        // Choosing fork1 must turn fork2 gray again.
        dialog.findViewById(R.id.fork1).performClick();
        assertEquals(R.drawable.rate_gray, shadowOf(((ImageButton) dialog.findViewById(R.id.fork2))
                .getDrawable()).getCreatedFromResId());
        // Dismissed without confirming, so only the difficulty vote below is sent.
        dialog.dismiss();

        dialog = ratingDialog(R.id.difficultyButton);
        dialog.findViewById(R.id.fork5).performClick();
        clickPositive(dialog);
        assertEquals(5, recipe.userData.getInt("difficulty"));
    }

    @Test
    public void timeInHoursIsSentInMinutesAndShownWhenTheDialogOpensAgain() throws Exception {
        openRecipe();
        AlertDialog dialog = ratingDialog(R.id.timeButton);
        ((EditText) dialog.findViewById(R.id.txtTime)).setText("2");
        ((RadioButton) dialog.findViewById(R.id.radio_hr)).setChecked(true);
        clickPositive(dialog);
        assertEquals("Voted Successfully", latestToast());
        // 2 with hours checked is stored as 2 * 60 = 120 minutes, and the dialog reopens showing
        // 120.
        assertEquals(120, recipe.userData.getInt("prep_time"));

        dialog = ratingDialog(R.id.timeButton);
        assertEquals("120", ((EditText) dialog.findViewById(R.id.txtTime)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.radio_cook)).setChecked(true);
        // Checking the cook radio retitles the dialog, and the 45 then goes to cooking_time while
        // prep_time keeps 120.
        assertEquals(home.getString(R.string.cook_time),
                ((android.widget.TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtTime)).setText("45");
        clickPositive(dialog);
        assertEquals(45, recipe.userData.getInt("cooking_time"));
        assertEquals(120, recipe.userData.getInt("prep_time"));
    }
}
