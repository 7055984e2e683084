/*
 * Covers the login screen reached from the slide menu: the user name and password form, logout,
 * Facebook and Google sign-in, and the user-name prompt for a Google account the server does not
 * know. Sign-in buttons start an activity for result, which the tests answer themselves through
 * the Robolectric activity shadow, then wait with settle or settleUntil for the background work.
 * Outcomes are read from the shared preferences, the toasts and the visibility of the login
 * layouts; some tests stop the site to force the unreachable-server path.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

    private void openLogin() {
        // Menu row 7 opens LoginFragment, as the menu test in HomeNavigationTest expects.
        startHome();
        clickMenuRow(7);
    }

    private void typeAndLogIn(String username, String password) {
        ((EditText) home.findViewById(R.id.txtUserName)).setText(username);
        ((EditText) home.findViewById(R.id.txtPassword)).setText(password);
        click(R.id.buttonLogin);
    }

    @Test
    public void logInWithUserNameAndPasswordThenLogOut() {
        openLogin();
        assertEquals("Version: 1.0", text(R.id.versionTextView));
        typeAndLogIn("eleni", "moussaka");
        assertEquals("eleni", text(R.id.tvLogin));
        assertEquals(View.VISIBLE, home.findViewById(R.id.loggedInLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loginWraper).getVisibility());
        // A successful login must store the flag and user id, keep the password out of the
        // preferences and store the user's lists, checked here by one list name.
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals("62", prefs().getString("userid", ""));
        assertFalse(prefs().contains("password"));
        assertTrue(prefs().getString("userlists", "").contains("Sunday lunch"));

        click(R.id.buttonLogut);
        assertFalse(prefs().getBoolean("loggedIn", false));
        // The default x makes a missing key fail here, so logout must leave session_id present
        // with an empty value.
        assertEquals("", prefs().getString("session_id", "x"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginWraper).getVisibility());
    }

    @Test
    public void aWrongPasswordOrAnUnreachableServerIsTold() throws Exception {
        openLogin();
        typeAndLogIn("eleni", "wrong");
        assertEquals(home.getString(R.string.user_error), latestToast());
        assertFalse(prefs().getBoolean("loggedIn", false));

        // A rejected password gives user_error while a stopped server gives login_error, so the
        // two failures are told apart.
        site.stop();
        typeAndLogIn("eleni", "moussaka");
        assertEquals(home.getString(R.string.login_error), latestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.loginWraper).getVisibility());

        // Counted before the Google attempt so the check below proves exactly one toast came from
        // it while the server is down.
        int toasts = ShadowToast.shownToastCount();
        signInWithGoogle(new Intent().putExtra("id", "g-4001").putExtra("email", "nikos@example.com"));
        settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.login_error), latestToast());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        openLogin();
        click(R.id.fblogin_button);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        // A cancelled result with no data must leave the user logged out.
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(prefs().getBoolean("loggedIn", false));

        click(R.id.fblogin_button);
        login = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "fb-2001").putExtra("name", "Eleni P").putExtra("email", "eleni@example.com"));
        settleUntil(() -> prefs().getBoolean("loggedIn", false));
        // The stored name is eleni, not the Eleni P in the result, so the user name does not come
        // from the result's name extra.
        assertEquals("eleni", prefs().getString("username", ""));
        assertEquals("eleni", text(R.id.tvLogin));
        assertEquals(View.GONE, home.findViewById(R.id.fblogin_button).getVisibility());
    }

    @Test
    public void logInWithGoogleAsTheUserFoundByEmail() throws Exception {
        openLogin();
        signInWithGoogle(new Intent().putExtra("id", "g-4001").putExtra("email", "nikos@example.com")
                .putExtra("name", "Nikos G"));
        settleUntil(() -> prefs().getBoolean("loggedIn", false));
        assertEquals("nikos", prefs().getString("username", ""));
        // The Google id must now be known to the server when asked directly.
        assertEquals(1, new RecipeParser().checkIfUserExists("g-4001", "", "google").getInt("user_exists_fb"));

        // A result with no data must fail with a toast.
        signInWithGoogle(null);
        assertTrue(latestToast().startsWith("Login Failed"));
    }

    @Test
    public void aNewGoogleUserIsSignedUpUnderTheNameGivenInThePrompt() throws Exception {
        openLogin();
        AlertDialog prompt = promptAfterGoogleSignIn(null);
        EditText name = (EditText) prompt.findViewById(R.id.editTextDialogUserInput);
        // The prompt is expected to open filled with AnnaK for the account name Anna K.
        assertEquals("AnnaK", name.getText().toString());
        name.setText("eleni");
        clickPositive(prompt);
        settleUntil(() -> ShadowToast.showedToast("The user name eleni is taken"));
        assertTrue(ShadowToast.showedToast("The user name eleni is taken"));
        assertFalse(prefs().getBoolean("loggedIn", false));

        // Passing the first prompt as earlier makes the wait skip it until a fresh prompt appears;
        // its prefilled AnnaK is then accepted.
        clickPositive(promptAfterGoogleSignIn(prompt));
        settleUntil(() -> prefs().getBoolean("loggedIn", false));
        assertEquals("AnnaK", prefs().getString("username", ""));
    }

    /**
     * Signs in a Google account that no user has, and waits for the prompt for a user name and
     * for the sign-in thread to end.
     */
    private AlertDialog promptAfterGoogleSignIn(AlertDialog earlier) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        signInWithGoogle(new Intent().putExtra("id", "g-5001").putExtra("email", "anna@example.com")
                .putExtra("name", "Anna K"));
        // All three must hold: a dialog other than earlier, one that holds the user-name field,
        // and at least one toast since this sign-in began.
        settleUntil(() -> ShadowDialog.getLatestDialog() != earlier
                && ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput) != null
                && ShadowToast.shownToastCount() > toasts);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void signInWithGoogle(Intent account) {
        click(R.id.gsign_in_button);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        // Checking the request code first makes the test fail at once if the button started some
        // other activity.
        assertEquals(LoginFragment.RC_SIGN_IN, signIn.requestCode);
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        settle();
    }
}
