/*
 * Base for UI tests, which run HomeActivity in Robolectric against a fresh RecipeSiteServer
 * started for each test. startSite points RecipeParser at that server and pauses AsyncTasks on a
 * queued executor. The helpers then click, type or show fragments and call settle, so each test
 * reads a screen that has finished its background work. Subclasses call startHome first, since
 * most helpers use the home field.
 */
package com.brivero.sintages;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import recipesite.RecipeSiteServer;

/**
 * Runs the app in Robolectric against the recipe site's stand-in, started anew for each test, and
 * does what a user does: taps, types, and waits for the background work to end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected RecipeSiteServer site;
    protected PausedExecutorService background;
    protected HomeActivity home;
    protected ActivityController<HomeActivity> controller;

    /**
     * The property must be set before any RecipeParser is made, since each instance reads it once
     * when constructed. The paused executor makes AsyncTasks wait until settle runs them.
     */
    @Before
    public void startSite() throws Exception {
        site = RecipeSiteServer.start();
        System.setProperty(RecipeParser.SERVER_PROPERTY, site.url());
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopSite() {
        // Runs after each test, so no test sees another's server state.
        site.stop();
    }

    protected HomeActivity startHome() {
        // setup drives the activity through create, start and resume; settle then finishes the
        // loads those steps started.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        settle();
        return home;
    }

    /**
     * Runs the AsyncTasks and what they post to the main thread until nothing is left.
     */
    protected void settle() {
        // Running the tasks posts their results to the main looper, and idling it may start new
        // tasks, such as a screen opened in onPostExecute. The loop repeats until the queue is
        // empty, and do-while makes at least one pass.
        do {
            background.runAll();
            shadowOf(getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /**
     * Waits for the plain threads of the login screen until done holds.
     */
    protected void settleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Gives up after 10 seconds without failing, so the caller must assert on the outcome
        // itself.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // The sleep gives the real threads time to run, since only AsyncTasks go through the
            // paused executor.
            Thread.sleep(20);
            settle();
        }
    }

    protected void click(int id) {
        home.findViewById(id).performClick();
        settle();
    }

    protected ListView menu() {
        return (ListView) home.findViewById(R.id.slideMenuFragmentContainer)
                .findViewById(android.R.id.list);
    }

    protected void clickMenuRow(int position) {
        shadowOf(menu()).performItemClick(position);
        settle();
    }

    protected void clickRow(int position) {
        shadowOf(((ListFragment) detail()).getListView()).performItemClick(position);
        settle();
    }

    /**
     * Types text into the search box of the slide menu, key by key, and presses Enter.
     */
    protected void search(String text) {
        ListView menu = menu();
        // The search box lives in the view of the menu adapter's first row.
        EditText searchText = (EditText) menu.getAdapter().getView(0, null, menu).findViewById(R.id.searchText);
        // Turns each character into the key events a virtual keyboard would send, so text watchers
        // and key listeners fire as for real typing.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            searchText.dispatchKeyEvent(key);
        }
        // Only a key-down Enter is sent; the search is expected to start from it.
        searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    protected void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    protected void clickPositive(AlertDialog dialog) {
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    protected Fragment detail() {
        return home.getSupportFragmentManager().findFragmentById(R.id.detailFragmentContainer);
    }

    protected void show(Fragment fragment) {
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detailFragmentContainer, fragment).addToBackStack(null).commit();
        settle();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        // Searches the whole window, so views outside the detail container, such as the top bar,
        // are found too.
        return text(home.getWindow().getDecorView(), id);
    }

    protected String topBarTitle() {
        return text(R.id.tvTitleAtTopBar);
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes SintagesHelper.isOnline return false, which exercises the
        // offline branches.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    protected SharedPreferences prefs() {
        // The same preferences file the app reads the session and user id from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.brivero.sintages",
                Context.MODE_PRIVATE);
    }

    /**
     * Logs in on the site and keeps the session in the preferences, as the login screen does.
     */
    protected void logIn(String username, String password) throws Exception {
        // A rejected or failed login gives null here, and the next line throws, which fails the
        // test.
        JSONObject login = new RecipeParser().login(username, password, false);
        prefs().edit().putString("session_id", login.getString("session_id"))
                .putString("username", login.getString("username"))
                .putString("userid", login.getString("userid"))
                .putString("userlists", login.getJSONArray("lists").toString())
                .putBoolean("loggedIn", true).commit();
    }
}
