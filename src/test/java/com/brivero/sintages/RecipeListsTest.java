/*
 * Drives the app's list screens under Robolectric through the AppHarness helpers: search, the
 * category tree down to a paged recipe list, the best-rated and new lists, the rating forks on a
 * row, and the logged-in user's favourite lists. Each test starts home and then checks whichever
 * fragment detail() returns, mostly through that fragment's list adapter. Paging is driven by
 * scrollToTheEnd, which reports the last row as visible, runs the queued background work and
 * settles before the next assertion.
 */
package com.brivero.sintages;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class RecipeListsTest extends AppHarness {

    @Test
    public void searchFromTheSlideMenu() {
        startHome();
        search("moussaka");
        assertEquals("Search: moussaka", topBarTitle());
        assertEquals(1, listAdapter().getCount());
        clickRow(0);
        assertEquals("Moussaka", text(R.id.recipeTitle));

        search("no such dish");
        // A search with no hits has no rows to show, so the detail view shows its no-recipe layout
        // with the search_result_0 text.
        assertEquals(View.VISIBLE, detail().getView().findViewById(R.id.noStoredRecipeLayout).getVisibility());
        assertEquals(home.getString(R.string.search_result_0), text(R.id.tvNoStoredRecipe));
    }

    @Test
    public void categoriesOpenTheirChildCategoriesThenTheLeafsRecipesPageByPage() throws Exception {
        startHome();
        click(R.id.categoriesLayout);
        assertEquals("Main dishes", ((JSONObject) listAdapter().getItem(0)).getString("title"));
        clickRow(0);
        assertEquals("Main dishes", topBarTitle());
        // Row 0 of the top level is category 80, and its row 0 is the leaf category 81, which
        // holds 24 recipes.
        assertEquals(80, ((CategoriesFragment) detail()).categoryId);
        clickRow(0);

        RecipesFragment oven = (RecipesFragment) detail();
        assertEquals(81, oven.categoryId);
        assertEquals(24, oven.childImidiateRecipes);
        ListView list = oven.getListView();
        // The first page holds 20 of the 24 rows, so a footer stays below them to show more is
        // coming.
        assertEquals(20, oven.recipeAdapter.getCount());
        assertEquals(1, list.getFooterViewsCount());
        // Position 20 is the footer, not a recipe, so the click opens nothing and the same
        // fragment stays shown.
        clickRow(20);
        assertSame(oven, detail());
        scrollToTheEnd(list);
        // The second page adds the remaining 24 - 20 = 4 rows, and the footer goes once every
        // recipe is loaded.
        assertEquals(24, oven.recipeAdapter.getCount());
        assertEquals(0, list.getFooterViewsCount());

        clickRow(23);
        RecipeDetailFragment recipe = (RecipeDetailFragment) detail();
        assertEquals(124, recipe.recipeId);
        assertEquals("Bougiourdi", text(R.id.recipeTitle));
    }

    @Test
    public void aCategoryRowThatFailsToParseOpensNothingAndLeavingEndsTheLoading() throws Exception {
        startHome();
        click(R.id.categoriesLayout);
        CategoriesFragment categories = (CategoriesFragment) detail();
        ((JSONObject) listAdapter().getItem(0)).put("child_categories", "");
        clickRow(0);
        assertSame(categories, detail());

        // Menu item 1 starts a load that shows a dialog; destroying the activity while it shows
        // must dismiss it.
        shadowOf(menu()).performItemClick(1);
        shadowOf(getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        settle();
    }

    @Test
    public void anEmptyPageRollsThePageBack() {
        startHome();
        RecipesFragment recipes = new RecipesFragment();
        recipes.categoryId = 81;
        // Claiming 45 recipes for a category that has 24 makes a third page come back empty.
        recipes.childImidiateRecipes = 45;
        show(recipes);
        scrollToTheEnd(recipes.getListView());
        // The first scroll loads page 2 (rows 21 to 24).
        assertEquals(2, (int) ReflectionHelpers.getField(recipes, "page"));
        scrollToTheEnd(recipes.getListView());
        // The second scroll asks for page 3, gets nothing and rolls the counter back to 2, so the
        // next scroll asks for page 3 again.
        assertEquals(2, (int) ReflectionHelpers.getField(recipes, "page"));
        assertEquals(24, recipes.recipeAdapter.getCount());
        // The footer stays because 24 rows are still fewer than the 45 claimed.
        assertEquals(1, recipes.getListView().getFooterViewsCount());

        setOnline(false);
        scrollToTheEnd(recipes.getListView());
        assertEquals("Please check internet connection", latestToast());
    }

    @Test
    public void topAndNewRecipesComeInTheirOrder() throws Exception {
        startHome();
        click(R.id.topRecipeLayout);
        // Ratings arrive as strings; each row is checked against the first, so the first row must
        // hold the highest rating.
        double best = Double.parseDouble(((JSONObject) listAdapter().getItem(0)).getString("rating"));
        for (int i = 1; i < listAdapter().getCount(); i++) {
            assertTrue(best >= Double.parseDouble(((JSONObject) listAdapter().getItem(i)).getString("rating")));
        }
        clickMenuRow(3);
        assertEquals("Melomakarona", ((JSONObject) listAdapter().getItem(0)).getString("title"));
        // The new-recipes list shows one page of 20 rows.
        assertEquals(20, listAdapter().getCount());
    }

    @Test
    public void aReboundRowShowsOneRowOfForksForItsRating() throws Exception {
        startHome();
        click(R.id.topRecipeLayout);
        RecipesFragment top = (RecipesFragment) detail();
        RecipesFragment.RecipeAdapter adapter = top.new RecipeAdapter(home, new JSONArray(
                "[{id:1,title:a,username:b,rating:'4.9',img_th:''},{id:2,title:c,username:d,rating:'3.6',img_th:''}]"), 0);
        // A rating of 4.9 gives five red forks; 3.6 gives three red, one half and one grey.
        int[][] forks = {{R.drawable.fork_red, R.drawable.fork_red, R.drawable.fork_red, R.drawable.fork_red, R.drawable.fork_red},
                {R.drawable.fork_red, R.drawable.fork_red, R.drawable.fork_red, R.drawable.fork_half, R.drawable.fork_grey}};
        // The first row is passed back as the view to reuse, so the test checks that a rebound row
        // replaces its fork strip instead of adding a second one.
        View row = null;
        for (int position = 0; position < 2; position++) {
            row = adapter.getView(position, row, null);
            LinearLayout rating = (LinearLayout) row.findViewById(R.id.layoutRatingAtRecipeChild);
            assertEquals(1, rating.getChildCount());
            LinearLayout shown = (LinearLayout) rating.getChildAt(0);
            for (int fork = 0; fork < 5; fork++) {
                assertEquals(forks[position][fork],
                        shadowOf(((ImageView) shown.getChildAt(fork)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void theFavouriteListsOfTheLoggedInUserOpenTheirRecipes() throws Exception {
        startHome();
        clickMenuRow(6);
        // Without a logged-in user, the favourites entry shows the no_list message.
        assertEquals(home.getString(R.string.no_list), text(R.id.tvNoStoredRecipe));

        logIn("eleni", "moussaka");
        clickMenuRow(6);
        // A list's title carries its recipe count in brackets.
        assertEquals("Sunday lunch (3)", text(listAdapter().getView(0, null, null), R.id.tvTitle));
        clickRow(0);
        assertEquals("Sunday lunch", topBarTitle());
        assertEquals("Moussaka", ((JSONObject) listAdapter().getItem(0)).getString("title"));
        assertEquals(3, listAdapter().getCount());

        // With the stored session id replaced, opening the list leaves the recipes fragment
        // without an adapter.
        prefs().edit().putString("session_id", "ended").commit();
        clickMenuRow(6);
        clickRow(0);
        assertEquals(null, ((RecipesFragment) detail()).getListAdapter());
    }

    private ListAdapter listAdapter() {
        // Throws ClassCastException when the shown fragment is not a support ListFragment.
        return ((android.support.v4.app.ListFragment) detail()).getListAdapter();
    }

    private void scrollToTheEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // ListView.getAdapter includes the footer, so with 20 rows and a footer total is 21.
        int total = list.getAdapter().getCount();
        // Passing total as both the visible count and the item count makes the last row count as
        // visible.
        listener.onScroll(list, 0, total, total);
        background.runAll();
        // The list lays itself out before the page reaches the main thread.
        list.layout(0, 0, 480, 800);
        settle();
    }
}
