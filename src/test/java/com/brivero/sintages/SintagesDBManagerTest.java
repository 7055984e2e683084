/*
 * Checks SintagesDBManager's stored recipes: a recipe is saved only when it has a recipe_id that
 * is not already stored, and existence and delete checks reject input that is null or has no id.
 */
package com.brivero.sintages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SintagesDBManagerTest {

    @Test
    public void aRecipeIsStoredOnceAndOnlyWithItsId() throws Exception {
        SintagesDBManager dbManager = new SintagesDBManager(RuntimeEnvironment.getApplication());
        JSONObject recipe = new JSONObject("{recipe_id:'101',title:Moussaka}");
        assertTrue(dbManager.createRecipeDetails(recipe));
        // A second recipe with id 101 is refused, and the stored title stays Moussaka.
        assertFalse(dbManager.createRecipeDetails(new JSONObject("{recipe_id:'101',title:Other}")));
        assertFalse(dbManager.createRecipeDetails(new JSONObject("{title:'No id'}")));
        assertEquals(1, dbManager.getAllRecipeDetails().length());
        assertEquals("Moussaka", dbManager.getAllRecipeDetails().getJSONObject(0).getString("title"));

        // A null recipe reports as not stored.
        assertFalse(dbManager.recipeDetailsExists(null));
        // A recipe without an id cannot be deleted and gives false.
        assertFalse(dbManager.deleteRecipeDetails(new JSONObject("{title:'No id'}")));
        assertTrue(dbManager.deleteRecipeDetails(recipe));
        assertFalse(dbManager.recipeDetailsExists(recipe));
    }
}
