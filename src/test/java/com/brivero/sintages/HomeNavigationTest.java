/*
 * Drives the home screen through the AppHarness helpers and checks where each tile, slide-menu row
 * and the inbox button lead, which fragment lands in the detail slot and what the top bar says.
 * Between tile clicks the tests press back and settle, so the home tiles are present again before
 * the next click.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class HomeNavigationTest extends AppHarness {

    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        startHome();
        click(R.id.recipeOfDayLayout);
        assertEquals(-33, ((RecipeDetailFragment) detail()).recipeId);
        // Compares against the title RecipeParser fetches for the same id, so the expected text
        // follows the server's data instead of being written here.
        assertEquals(new RecipeParser().parseRecipe(-33).getString("title"), text(R.id.recipeTitle));
        assertEquals("Recipe of the day", topBarTitle());

        home.onBackPressed();
        settle();
        click(R.id.categoriesLayout);
        assertEquals(72, ((CategoriesFragment) detail()).categoryId);
        assertEquals(2, ((CategoriesFragment) detail()).getListAdapter().getCount());

        // Parallel arrays: clicking tiles[i] must open a RecipesFragment whose categoryId is
        // lists[i], so newRecipeLayout, at i = 1, expects -88.
        int[] tiles = {R.id.topRecipeLayout, R.id.newRecipeLayout, R.id.storedRecipeLayout};
        int[] lists = {-99, -88, -66};
        for (int i = 0; i < tiles.length; i++) {
            home.onBackPressed();
            settle();
            click(tiles[i]);
            assertEquals(lists[i], ((RecipesFragment) detail()).categoryId);
        }
        // The loop's last click was storedRecipeLayout, so this title belongs to that screen.
        assertEquals("Saved recipes", topBarTitle());
    }

    @Test
    public void menuRowsOpenTheirScreensAndTheMenuButtonShowsAndHidesTheMenu() {
        startHome();
        View menu = home.findViewById(R.id.slideMenuFragmentContainer);
        assertEquals(View.GONE, menu.getVisibility());
        click(R.id.menuButton);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Indexed by row - 1 while the titles use rows[row] directly, so menu_items entry 0 is
        // never checked; row 7, for example, expects LoginFragment and the title rows[7].
        Class<?>[] screens = {CategoriesFragment.class, RecipesFragment.class, RecipesFragment.class,
                RecipeDetailFragment.class, RecipesFragment.class, FavoritesFragment.class,
                LoginFragment.class};
        String[] rows = home.getResources().getStringArray(R.array.menu_items);
        for (int row = 1; row <= 7; row++) {
            clickMenuRow(row);
            assertEquals(screens[row - 1], detail().getClass());
            assertEquals(rows[row], topBarTitle());
        }
        // Picking a row is expected to hide the menu again; the two button clicks below then show
        // and hide it, ending GONE.
        assertEquals(View.GONE, menu.getVisibility());
        click(R.id.menuButton);
        click(R.id.menuButton);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void offlineOnlyTheSavedRecipesOpen() {
        startHome();
        setOnline(false);
        click(R.id.categoriesLayout);
        assertEquals("Please check internet connection", latestToast());
        // Offline, the categories tile only shows a toast and leaves the home fragment in place.
        assertTrue(detail() instanceof DetailHomeFragment);

        click(R.id.storedRecipeLayout);
        View empty = detail().getView();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noStoredRecipeLayout).getVisibility());
        assertEquals(home.getString(R.string.no_stored_recipe), text(R.id.tvNoStoredRecipe));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ivNoStoredRecipe).getVisibility());
    }

    @Test
    public void theInboxButtonOpensTheMessages() {
        startHome();
        View inbox = home.findViewById(R.id.inboxButton);
        assertEquals(View.VISIBLE, inbox.getVisibility());
        click(R.id.inboxButton);
        assertTrue(detail() instanceof MessageFragment);
        assertEquals("Messages", topBarTitle());
        assertEquals("Please login first!", latestToast());
        assertEquals("Please login first to see messages", text(android.R.id.empty));
    }
}
