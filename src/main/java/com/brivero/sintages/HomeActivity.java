/*
 * Hosts the main screen: onCreate puts a top bar, a home detail fragment and a slide menu into
 * three containers, sets up the image loader and a banner ad, and copies recipe ids from an older
 * WebView localStorage database until a preference flag records the copy as done. The slide menu
 * sits beside the detail pane and is shown when the screen is turned sideways from the device's
 * natural orientation; otherwise it is hidden. updateUI, onConfigurationChanged and onLayoutClick
 * each apply that rule, using DEFAULT_ORIENTATION, which getDeviceDefaultOrientation sets during
 * onCreate. Taps in the home fragment replace the detail container with list, detail or message
 * fragments on the back stack. onActivityResult turns a chosen or captured image into a temporary
 * JPEG and hands its path to the recipe detail fragment for upload. A content observer keeps the
 * requested orientation in step with the system auto-rotate setting.
 */
package com.brivero.sintages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen hosting the top bar, slide menu and detail fragments.
 *
 */
@SuppressLint("NewApi")
public class HomeActivity extends FragmentActivity implements
        TopBarFragment.OnTopBarButtonClickListener, DetailHomeFragment.OnLayoutClickListener {

    /**
     * Public so other classes can reach it; onCreate fills its homePageData before the fragment is
     * added, so the value is in place when the fragment starts.
     */
    public DetailHomeFragment detailHomeFragment;
    /**
     * Support fragment manager, assigned in onCreate; every fragment swap in this class and the
     * back-stack count in onBackPressed go through it.
     */
    public FragmentManager fragmentManager;
    public FrameLayout slideMenuContainer;
    /**
     * Read only when request code 1 returns in onActivityResult, which calls exists() on it, so it
     * must point at the camera output file before that result arrives.
     */
    protected File imageFile;
    public CallbackManager callbackManager;
    /**
     * Static and shared by every instance: 1 when the device's natural orientation is landscape, 0
     * otherwise. It is rewritten on each onCreate and read by updateUI and onLayoutClick to map
     * raw rotation values.
     */
    public static int DEFAULT_ORIENTATION = 0;
    private final String senderIdGCM = "YOUR_GCM_SENDER_ID";
    private FrameLayout topFragmentContainer, detailFragmentContainer;
    /**
     * oldData holds the raw JSON text that checkDataBase reads from the legacy storage file;
     * retriveOldDatabase parses it afterwards, and it stays null when no file was found or reading
     * failed.
     */
    private String homeTitle, oldData;
    private ShareDialog shareDialog;
    /**
     * Used only for the first transaction in onCreate; later swaps start their own transactions.
     */
    private FragmentTransaction fragmentTransaction;
    private TopBarFragment topBarFragment;
    private SlideMenuFragment slideMenuFragment;
    private AdView adView;
    /**
     * Shown again on every onResume through the support fragment manager.
     */
    private CookpadDialogImpl cookpadDialog = new CookpadDialogImpl();
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy. Without
     * that, it would outlive the activity and keep calling setRequestedOrientation on it.
     */
    private SettingsContentObserver mSettingsContentObserver;

    public void setAdtechAdConfiguration(String networkId) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised first so that the later SDK calls in showFBDialog and in
        // onActivityResult find it ready.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_home);

        // Null when the launching intent has no such extra; the value is passed to the home
        // fragment unchanged.
        String homePageData = getIntent().getStringExtra("HomePageData");
        // This observer follows changes to the system auto-rotate setting while the app is
        // running. onResume covers changes made while the activity was in the background.
        // onDestroy unregisters it.
        mSettingsContentObserver = new SettingsContentObserver(
                new Handler());
        // Registered on the whole Settings.System URI with descendants enabled, so a change to any
        // system setting fires onChange; onChange then rereads only the auto-rotate value.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
        // The return value is ignored. The call matters only for its side effect on
        // DEFAULT_ORIENTATION, which updateUI reads at the end of onCreate.
        getDeviceDefaultOrientation();
        // Priority NORM_PRIORITY - 2 is 5 - 2 = 3, a lower priority than the UI thread. Five
        // threads load images, one size per image is kept in memory, and the disk cache is capped
        // at 50 * 1024 * 1024 = 52,428,800 bytes. LIFO order loads the most recently requested
        // images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
                .build();
        // The loader is a process-wide singleton, and it must be configured before any
        // ImageLoader.getInstance() display call.
        ImageLoader.getInstance().init(config);

        adView = (AdView) findViewById(R.id.adView);
        // The emulator and the one listed device get test ads; every other device gets live ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);
        // The banner is hidden with GONE when loading fails, so it takes no space in the layout,
        // and is shown again once an ad loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        topFragmentContainer = (FrameLayout) findViewById(R.id.topFragmentContainer);
        slideMenuContainer = (FrameLayout) findViewById(R.id.slideMenuFragmentContainer);
        detailFragmentContainer = (FrameLayout) findViewById(R.id.detailFragmentContainer);

        // One transaction adds all three fragments, and addToBackStack records the whole
        // transaction as the single entry "Home". Popping that entry would remove the top bar and
        // the menu as well, which is why onBackPressed finishes the activity when the count is 1.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        topBarFragment = new TopBarFragment();
        detailHomeFragment = new DetailHomeFragment();
        detailHomeFragment.homePageData = homePageData;
        slideMenuFragment = new SlideMenuFragment();

        fragmentTransaction.add(topFragmentContainer.getId(), topBarFragment);
        fragmentTransaction.add(detailFragmentContainer.getId(),
                detailHomeFragment).addToBackStack("Home");
        fragmentTransaction.add(slideMenuContainer.getId(), slideMenuFragment)
                .commit();

        // The "OldData" flag stays false until retriveOldDatabase has started the migration while
        // online, so the migration is tried again on each launch until then.
        SharedPreferences pref = getSharedPreferences("com.brivero.sintages", MODE_PRIVATE);
        Boolean isOldData = pref.getBoolean("OldData", false);

        if (!isOldData)
            retriveOldDatabase();

        // This runs after the containers are found and DEFAULT_ORIENTATION is set, because
        // updateUI needs both.
        updateUI(); // To hide or show slide menu container
    }

    /**
     * This method is used to fecth data from localstorage file(old) and insert
     * it into new database with required data
     */
    private void retriveOldDatabase() {

        // Two known WebView localStorage paths under /data/data/<package> are checked in order,
        // and only the first that exists is read. If neither exists, oldData stays null.
        String PACKAGE_NAME = getApplicationContext().getPackageName();
        try {
            File sd = new File(
                    "/data/data/"
                            + PACKAGE_NAME
                            + "/app_database/localstorage/file__0.localstorage");
            File data;
            if (sd.exists()) {
                data = sd;
                checkDataBase(data);
            } else { // alternative WebView storage location
                sd = new File("/data/data/" + PACKAGE_NAME
                        + "/app_webview/Local Storage/file__0.localstorage");
                if (sd.exists()) {
                    data = sd;
                    checkDataBase(data);
                }
            }

            // Being offline returns before the flag is saved, so the whole migration runs again on
            // the next launch. This also happens when no legacy file exists: the toast appears and
            // the flag stays unset.
            if (!SintagesHelper.isOnline(this)) {
                Toast.makeText(getApplicationContext(),
                        "Please check internet connection", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // oldData is expected to be a JSON array of objects whose "recipe_id" is a numeric
            // string. For example, [{"recipe_id":"12"},{"recipe_id":"40"}] starts two tasks, for
            // 12 and 40. A JSONException ends the loop and skips saving the flag, but tasks
            // already started keep running.
            if (oldData != null) {
                JSONArray oja = new JSONArray(oldData);
                for (int i = 0; i < oja.length(); i++) {
                    JSONObject obj = oja.getJSONObject(i);
                    int recipe_id = Integer.parseInt(obj.getString("recipe_id"));
                    // On current platform versions, AsyncTask.execute runs tasks one after another
                    // on a single background thread, so the recipes are fetched in sequence.
                    new LoadDataForRecipe(recipe_id).execute();
                }
            }
            // The flag is saved once the tasks are started, not when they finish, so a recipe
            // whose download fails is not tried again.
            SharedPreferences pref = getSharedPreferences("com.brivero.sintages",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("OldData", true);
            editor.commit();
        } catch (JSONException ex) {
            Log.e("JSONException", ex.getLocalizedMessage());
        }

    }

    /**
     * Opens the legacy file read-only as SQLite and copies the value column of ItemTable into
     * oldData. Errors are logged and swallowed. It returns true once openDatabase has succeeded,
     * even if a later step threw; the caller ignores the result.
     */
    private boolean checkDataBase(File data) {
        SQLiteDatabase checkDB = null;
        String[] allColumns = {"key", "value"};

        try {
            File cur_file = getApplication().getDatabasePath(
                    data.getAbsolutePath());
            checkDB = SQLiteDatabase.openDatabase(cur_file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = checkDB.query("ItemTable", allColumns, null, null,
                    null, null, null);

            String Query = "PRAGMA table_info(" + "ItemTable" + ")";
            Cursor my_cursor = checkDB.rawQuery(Query, null);
            my_cursor.moveToFirst();
            String pkColumnType = "TEXT";
            while (!my_cursor.isAfterLast()) {
                String column_name = my_cursor.getString(my_cursor
                        .getColumnIndex("name"));
                String column_type = my_cursor.getString(my_cursor
                        .getColumnIndex("type"));

                if (column_name.equalsIgnoreCase("value"))
                    pkColumnType = column_type;

                my_cursor.moveToNext();
            }
            my_cursor.close();

            // Each row overwrites oldData, so the value from the last row is the one kept. A BLOB
            // value is decoded as UTF-8 and its NUL characters are removed. For example, the bytes
            // 5B 00 31 00 become "[\0" followed by "1\0", which ends up as "[1".
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (pkColumnType.equalsIgnoreCase("BLOB")) {
                    byte[] b = cursor.getBlob(1);
                    oldData = new String(b, "UTF-8").replaceAll("\0", "");
                } else
                    oldData = cursor.getString(1);
                cursor.moveToNext();
            }
            cursor.close();
            checkDB.close();
        } catch (SQLiteException ex) {
            Log.e("SQLiteException", ex.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // checkDB is non-null once openDatabase returned, whatever happened after that.
        return checkDB != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting is read with a default of 0 when it is missing. A value of 1 lets the sensor
        // choose the orientation; any other value requests NOSENSOR, which ignores physical
        // rotation. This check repeats on each resume because the setting may have changed while
        // the activity was in the background.
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // auto
            // rotation
            // ON

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The display may have rotated while the activity was paused, so the menu layout is
        // recomputed before the screen is shown.
        updateUI();
        cookpadDialog.show(getSupportFragmentManager());
    }

    /**
     * Converts the display rotation into values that behave as on a portrait-natural device, then
     * arranges the menu. On a landscape-natural device, ROTATION_0 or ROTATION_180 becomes
     * ROTATION_90 and any other rotation becomes ROTATION_0. For example, a landscape tablet held
     * normally reports ROTATION_0, which maps to ROTATION_90, so the menu is shown.
     */
    public void updateUI() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        if (DEFAULT_ORIENTATION == 1) {
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180)
                rotation = Surface.ROTATION_90;
            else
                rotation = Surface.ROTATION_0;
        }
        updateLayoutParams(rotation);
    }

    /**
     * In the portrait branch the menu is aligned to the right and hidden, and the detail pane runs
     * from the left edge up to the menu. In the landscape branch the menu is on the left and
     * visible, and the detail pane sits to its right. addRule(verb, 0) removes a rule, and
     * LayoutParams keep rules from earlier calls, so each branch first clears the rules the other
     * branch set; otherwise LEFT_OF and RIGHT_OF would both apply.
     */
    private void updateLayoutParams(int rotation) {
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) { // rearrange
            // our
            // view
            // like
            // portrait
            // orientation

            RelativeLayout.LayoutParams slideMenuContainerParams = (RelativeLayout.LayoutParams) slideMenuContainer
                    .getLayoutParams();
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                    0);
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            slideMenuContainer.setLayoutParams(slideMenuContainerParams);

            RelativeLayout.LayoutParams detailFragmentParams = (RelativeLayout.LayoutParams) detailFragmentContainer
                    .getLayoutParams();
            detailFragmentParams.addRule(RelativeLayout.RIGHT_OF, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            detailFragmentParams.addRule(RelativeLayout.LEFT_OF,
                    slideMenuContainer.getId());
            detailFragmentContainer.setLayoutParams(detailFragmentParams);

            slideMenuContainer.setVisibility(View.GONE);

        } else {
            RelativeLayout.LayoutParams slideMenuContainerParams = (RelativeLayout.LayoutParams) slideMenuContainer
                    .getLayoutParams();
            slideMenuContainerParams.addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            slideMenuContainer.setLayoutParams(slideMenuContainerParams);

            RelativeLayout.LayoutParams detailFragmentParams = (RelativeLayout.LayoutParams) detailFragmentContainer
                    .getLayoutParams();
            detailFragmentParams.addRule(RelativeLayout.LEFT_OF, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            detailFragmentParams.addRule(RelativeLayout.RIGHT_OF,
                    slideMenuContainer.getId());
            detailFragmentContainer.setLayoutParams(detailFragmentParams);

            slideMenuContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Android calls this instead of recreating the activity only for changes that the manifest
     * lists in configChanges. Unlike updateUI, it uses newConfig.orientation directly, without the
     * DEFAULT_ORIENTATION mapping, and it also moves the top bar. In landscape the menu fills the
     * top-left and the top bar moves right of it. In portrait the menu drops below the top bar on
     * the right and is hidden. Any other orientation value leaves the layout unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams slideMenuContainerParams = (RelativeLayout.LayoutParams) slideMenuContainer
                    .getLayoutParams();
            slideMenuContainerParams.addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            // BELOW is cleared because the portrait branch anchors the menu under the top bar, and
            // that rule would otherwise push it down in landscape.
            slideMenuContainerParams.addRule(RelativeLayout.BELOW, 0);
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            slideMenuContainer.setLayoutParams(slideMenuContainerParams);

            RelativeLayout.LayoutParams topFragmentParams = (RelativeLayout.LayoutParams) topFragmentContainer
                    .getLayoutParams();
            topFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            topFragmentParams
                    .addRule(RelativeLayout.RIGHT_OF, slideMenuContainer.getId());
            topFragmentContainer.setLayoutParams(topFragmentParams);

            RelativeLayout.LayoutParams detailFragmentParams = (RelativeLayout.LayoutParams) detailFragmentContainer
                    .getLayoutParams();
            detailFragmentParams.addRule(RelativeLayout.LEFT_OF, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            detailFragmentParams.addRule(RelativeLayout.RIGHT_OF,
                    slideMenuContainer.getId());
            detailFragmentContainer.setLayoutParams(detailFragmentParams);
            slideMenuContainer.setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams slideMenuContainerParams = (RelativeLayout.LayoutParams) slideMenuContainer
                    .getLayoutParams();
            slideMenuContainerParams.addRule(
                    RelativeLayout.ALIGN_PARENT_LEFT, 0);
            // ALIGN_PARENT_TOP from the landscape branch must be removed before BELOW is added, or
            // the menu would stay pinned to the top.
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            slideMenuContainerParams.addRule(RelativeLayout.BELOW,
                    topFragmentContainer.getId());
            slideMenuContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            slideMenuContainer.setLayoutParams(slideMenuContainerParams);

            RelativeLayout.LayoutParams topFragmentParams = (RelativeLayout.LayoutParams) topFragmentContainer
                    .getLayoutParams();
            topFragmentParams.addRule(RelativeLayout.RIGHT_OF, 0);
            topFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            topFragmentContainer.setLayoutParams(topFragmentParams);

            RelativeLayout.LayoutParams detailFragmentParams = (RelativeLayout.LayoutParams) detailFragmentContainer
                    .getLayoutParams();
            detailFragmentParams.addRule(RelativeLayout.RIGHT_OF, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            detailFragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            detailFragmentParams.addRule(RelativeLayout.LEFT_OF,
                    slideMenuContainer.getId());
            detailFragmentContainer.setLayoutParams(detailFragmentParams);
            slideMenuContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the menu whatever the orientation; the next updateUI, layout tap or configuration
     * change can override the toggle.
     */
    @Override
    public void onMenuButtonClick(View v) {
        if (slideMenuContainer.getVisibility() == View.VISIBLE)
            slideMenuContainer.setVisibility(View.GONE);
        else
            slideMenuContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The tag lookup stops a second message fragment being stacked while one is already visible.
     * If one exists but is hidden, a new one replaces the detail container.
     */
    @Override
    public void onInboxButtonClicked(View v) {
        MessageFragment mFragment = (MessageFragment) fragmentManager
                .findFragmentByTag("STMessagesFragment");
        if (mFragment == null || !mFragment.isVisible()) {
            MessageFragment messageFragment = new MessageFragment();
            messageFragment.title = "Messages";
            fragmentManager
                    .beginTransaction()
                    .replace(detailFragmentContainer.getId(), messageFragment,
                            "STMessagesFragment")
                    .addToBackStack("STMessagesFragment").commit();
        }
    }

    /**
     * Uses the same rotation mapping as updateUI, but only sets the menu's visibility without
     * moving the containers, so a tap closes the menu on a portrait-held screen.
     */
    @Override
    public void onLayoutClick(View v) {

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        if (DEFAULT_ORIENTATION == 1) {
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180)
                rotation = Surface.ROTATION_90;
            else
                rotation = Surface.ROTATION_0;

        }

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) { // rearrange
            // our
            // view
            // like
            // portrait
            // orientation
            slideMenuContainer.setVisibility(View.GONE);
        } else
            slideMenuContainer.setVisibility(View.VISIBLE);

        // Every tile except the stored-recipe tile needs a connection; the stored-recipe tile goes
        // ahead offline.
        if (!SintagesHelper.isOnline(this)
                && v.getId() != R.id.storedRecipeLayout) {
            Toast.makeText(
                    getApplicationContext(),
                    "Please check internet connection",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Each branch logs a screen view on the app tracker, then replaces the detail container
        // and pushes the change onto the back stack. The branches differ only in screen name,
        // target fragment, the id value set on it, title and back-stack name. Three branches share
        // the name "Recipes".
        if (v.getId() == R.id.recipeOfDayLayout) {
            // Get tracker.
            Tracker t = SintagesApplication.getInstance()
                    .getTracker(SintagesApplication.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("V2_RecipeTextScreen - RecipeOfTheDay");
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            RecipeDetailFragment recipeDetailFragment = new RecipeDetailFragment();
            // R.id.detailFragmentContainer is the same container the other branches reach through
            // detailFragmentContainer.getId().
            recipeDetailFragment.recipeId = -33;
            recipeDetailFragment.title = getString(R.string.recipe_of_day);
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.detailFragmentContainer, recipeDetailFragment)
                    .addToBackStack("RecipeDetail").commit();
        } else if (v.getId() == R.id.categoriesLayout) {

            // Get tracker.
            Tracker t = SintagesApplication.getInstance()
                    .getTracker(SintagesApplication.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("V2_Categories Screen - All Categories");
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            CategoriesFragment categoriesFragment = new CategoriesFragment();
            categoriesFragment.categoryId = 72;
            categoriesFragment.title = getString(R.string.categories);
            fragmentManager.beginTransaction()
                    .replace(detailFragmentContainer.getId(), categoriesFragment)
                    .addToBackStack("Categories").commit();
        } else if (v.getId() == R.id.topRecipeLayout) {

            // Get tracker.
            Tracker t = SintagesApplication.getInstance()
                    .getTracker(SintagesApplication.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("V2_RecipesListing - Top Recipes");
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            RecipesFragment recipesFragment = new RecipesFragment();
            recipesFragment.categoryId = -99;
            recipesFragment.title = getString(R.string.top_recipe);
            fragmentManager.beginTransaction()
                    .replace(detailFragmentContainer.getId(), recipesFragment)
                    .addToBackStack("Recipes").commit();
        } else if (v.getId() == R.id.newRecipeLayout) {

            // Get tracker.
            Tracker t = SintagesApplication.getInstance()
                    .getTracker(SintagesApplication.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("V2_RecipesListing - New Recipes");
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            RecipesFragment recipesFragment = new RecipesFragment();
            recipesFragment.categoryId = -88;
            recipesFragment.title = getString(R.string.new_recipe);
            fragmentManager.beginTransaction()
                    .replace(detailFragmentContainer.getId(), recipesFragment)
                    .addToBackStack("Recipes").commit();
        } else if (v.getId() == R.id.storedRecipeLayout) {

            // Get tracker.
            Tracker t = SintagesApplication.getInstance()
                    .getTracker(SintagesApplication.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName("V2_RecipesListing - Saved Recipes");
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());

            RecipesFragment recipesFragment = new RecipesFragment();
            recipesFragment.categoryId = -66;
            recipesFragment.title = getString(R.string.favorite_recipe);
            fragmentManager.beginTransaction()
                    .replace(detailFragmentContainer.getId(), recipesFragment)
                    .addToBackStack("Recipes").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook request codes are left to the Facebook SDK. RC_SIGN_IN is forwarded to the
        // LoginFragment in the detail container. The other codes 1, 2 and 3 come from image
        // selection.
        if (!FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (requestCode == LoginFragment.RC_SIGN_IN) {
                LoginFragment fragment = (LoginFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.detailFragmentContainer);
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            } else {
                Uri imageUri = null;
                // Code 1 takes the camera output from imageFile. Codes 2 and 3 take the URI
                // returned in the intent. Any code that is not RESULT_OK leaves imageUri null, so
                // nothing is done.
                if (requestCode == 1
                        && resultCode == RESULT_OK) {
                    if (imageFile.exists())
                        imageUri = Uri.fromFile(imageFile);
                } else if (requestCode == 2
                        && resultCode == RESULT_OK) {
                    imageUri = data.getData();
                } else if (requestCode == 3
                        && resultCode == RESULT_OK) {
                    imageUri = data.getData();
                    // Only the read and write grant bits from the returned intent are kept.
                    // takePersistableUriPermission then keeps access to that document after the
                    // app restarts.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(imageUri,
                            takeFlags);
                }
                if (imageUri != null) {
                    try {
                        InputStream input = getContentResolver()
                                .openInputStream(imageUri);
                        Bitmap image = BitmapFactory.decodeStream(input);
                        // This assumes the detail container currently holds a
                        // RecipeDetailFragment. Nothing is uploaded if createImageFile failed.
                        RecipeDetailFragment rdf = (RecipeDetailFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.detailFragmentContainer);
                        // The stream is closed before the temporary JPEG is written. An
                        // IOException from closing or writing returns without calling uploadPhoto.
                        try {
                            input.close();
                            rdf.filepath = createImageFile(image);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // uploadPhoto runs only after filepath has been set to the new file. A
                        // FileNotFoundException from openInputStream skips the upload and prints
                        // the trace.
                        rdf.uploadPhoto();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * File.createTempFile builds the name from the prefix, random digits and ".jpg" inside the
     * cache directory. The prefix must be at least three characters long. An IOException leaves
     * the result null, which callers must check.
     */
    public File getTempFile(Context context, String url) {
        File file = null;
        try {
            file = File.createTempFile(url, ".jpg", context.getCacheDir());
        } catch (IOException e) {
            // Error while creating file
        }
        return file;
    }

    private String createImageFile(Bitmap photo) throws IOException {
        // Compress the bitmap and write it to a temporary file
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 40 on the 0 to 100 JPEG scale, which makes the upload file small at the cost of
        // detail.
        photo.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

        File image = getTempFile(HomeActivity.this, "fileupload_app_android");
        // getTempFile returns null when it cannot create the file. Throwing IOException here sends
        // onActivityResult down its no-upload path.
        if (image == null)
            throw new IOException("No temporary file for the photo");
        image.createNewFile();
        FileOutputStream fo = new FileOutputStream(image);
        fo.write(bytes.toByteArray());
        fo.close();

        // A new file is left in the cache directory on each call; this method deletes nothing.
        return image.getAbsolutePath();
    }

    /**
     * When the share dialog can show link content, it shares title, description, link and image
     * through that dialog, and no result callback is attached here. Otherwise it falls back to a
     * web dialog for the "og.likes" action with the same four values in a Bundle.
     */
    public void showFBDialog(String title, String weburl, String imageUrl,
                             String description) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog = new ShareDialog(this);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse(weburl))
                        .setImageUrl(Uri.parse(imageUrl)).build();
                shareDialog.show(linkContent);
            }
        } else {
            Bundle params = new Bundle();

            params.putString("name", title);
            params.putString("caption", description);
            params.putString("link", weburl);
            params.putString("picture", imageUrl);

            WebDialog feedDialog = (new WebDialog.Builder(this, "og.likes",
                    params)).setOnCompleteListener(
                    new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // The web dialog reports three outcomes. A non-null post_id means the
                            // story was posted; a null post_id or a
                            // FacebookOperationCanceledException is treated as a cancel; any other
                            // error gets the generic error toast.
                            if (error == null) {
                                // When the story is posted, echo the success
                                // and the post Id.
                                final String postId = values
                                        .getString("post_id");
                                if (postId != null) {
                                    Toast.makeText(getApplicationContext(),
                                            "Posted story, id: " + postId,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // User clicked the Cancel button
                                    Toast.makeText(getApplicationContext(),
                                            "Publish cancelled",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                                Toast.makeText(getApplicationContext(),
                                        "Publish cancelled", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // Generic, ex: network error
                                Toast.makeText(getApplicationContext(),
                                        "Error posting story",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).build();
            feedDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer was registered on the application context, which outlives this activity, so
        // it must be removed here.
        getApplicationContext().getContentResolver().unregisterContentObserver(
                mSettingsContentObserver);
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the "Home" entry is left, and it holds all three fragments from
        // onCreate, so the activity is finished instead of being left empty. super.onBackPressed
        // still runs in every case and pops or finishes as usual.
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 2) {

        } else if (count == 1) {
            this.finish();
        }
        super.onBackPressed();
    }

    /**
     * The String params, Integer progress and Double result are unused, and doInBackground always
     * returns null. The work is done through the data field, which is filled off the main thread
     * and read in onPostExecute on the main thread.
     */
    public class LoadDataForRecipe extends AsyncTask<String, Integer, Double> {

        private JSONObject data;
        private int recipeId;

        /**
         * Constructor used to initialize class member
         *
         * @param recipeId
         */
        public LoadDataForRecipe(int recipeId) {
            super();
            this.recipeId = recipeId;
        }

        @Override
        protected Double doInBackground(String... params) {
            RecipeParser recipeParser = new RecipeParser();
            // The recipe is fetched by id on the background thread. A null result makes
            // onPostExecute skip the database.
            data = recipeParser.parseRecipe(recipeId);
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {
            if (data != null) {
                final SintagesDBManager dbManager = new SintagesDBManager(
                        HomeActivity.this);
                // Checking for an existing record first means duplicate ids in the legacy data, or
                // a migration repeated after an offline launch, do not insert the same recipe
                // twice.
                if (!dbManager.recipeDetailsExists(data)) {
                    dbManager.createRecipeDetails(data);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Finds the natural orientation by comparing the rotation with the current configuration.
     * Rotation 0 or 180 in landscape, or 90 or 270 in portrait, means the natural orientation is
     * landscape. For example, a landscape tablet held upright reports ROTATION_90 with
     * ORIENTATION_PORTRAIT, giving 1; a phone held upright reports ROTATION_0 with
     * ORIENTATION_PORTRAIT, giving 0. Any other orientation value also gives 0.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // device's natural orientation is landscape
            DEFAULT_ORIENTATION = 1;
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            DEFAULT_ORIENTATION = 0;
            return Configuration.ORIENTATION_PORTRAIT;

        }
    }

    /**
     * Because the Handler is created in onCreate on the main thread, onChange runs there, so
     * calling setRequestedOrientation is allowed. The inner class holds a reference to the
     * activity until it is unregistered.
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Applies the same auto-rotate rule as onResume, so turning the system setting on or
            // off takes effect without leaving the screen.
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // auto
                // rotation
                // ON
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }
    }

}
