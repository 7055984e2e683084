/*
 * Saves recipes on the device as whole JSON texts keyed by recipe_id, in the table
 * SintagesDBOpenHelper creates. The save, delete, lookup and read-all methods each open a writable
 * database, do one statement or query, and close the helper before returning. Callers therefore
 * never call open or close themselves, and no connection stays open between calls.
 */
package com.brivero.sintages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SintagesDBManager {

        // Database fields
      private SQLiteDatabase database;
      private SintagesDBOpenHelper dbHelper;
      /**
       * The order matters: cursorToRecipeDetails reads index 1, which is the JSON text.
       */
      private String[] allColumns = { SintagesDBOpenHelper.C_R_ID,
      		SintagesDBOpenHelper.C_DATA };

      public SintagesDBManager(Context context) {
    	  dbHelper = new SintagesDBOpenHelper(context);
      }

      public void open() throws SQLException {
    	  database = dbHelper.getWritableDatabase();
      }

      public void close() {
    	  dbHelper.close();
      }

      /**
       * Stores the whole object under its recipe_id. A repeated id violates the primary key, so
       * insert returns -1 and this method returns false.
       */
      public boolean createRecipeDetails(JSONObject recipeDetails) {
    	  open();
    	  ContentValues values = new ContentValues();
    	  try {
			values.put(SintagesDBOpenHelper.C_R_ID, recipeDetails.getString("recipe_id"));
			values.put(SintagesDBOpenHelper.C_DATA, recipeDetails.toString());
    	  } catch (JSONException e) {
    		  Log.e("", e.getLocalizedMessage());
	      }

    	  long insertId = database.insert(SintagesDBOpenHelper.TABLE_RECIPES, null,
            values);
	      close();
	      return insertId != -1;
      }

      /**
       * Returns true when at least one row with that recipe_id was removed. If the key is absent,
       * it deletes where the id equals "-1".
       */
      public boolean deleteRecipeDetails(JSONObject recipeDetails) {
    	  open();
       String id = "-1";
		try {
			id = recipeDetails.getString("recipe_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	  long noOfRows = database.delete(SintagesDBOpenHelper.TABLE_RECIPES, SintagesDBOpenHelper.C_R_ID
              + " = ?", new String[] { id });
    	  close();
          return noOfRows != 0;
      }
      
      /**
       * Null input returns false without opening the database.
       */
      public boolean recipeDetailsExists(JSONObject recipeDetails) {
    	  boolean exists = false;
    	  if(recipeDetails!= null)
    	  {
    		  open();
    	  String id = "-1";
			try {
				id = recipeDetails.getString("recipe_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	  Cursor c  = database
    			  .rawQuery("SELECT * FROM "+SintagesDBOpenHelper.TABLE_RECIPES+" WHERE "+SintagesDBOpenHelper.C_R_ID+"=?", new String[] { id });
    	  int count = c.getCount();
    	  c.close();
    	  close();
    	  exists = count != 0;
    	  }
    	  return exists;
      }

      /**
       * Returns every stored recipe in the table's query order, each rebuilt from its data text.
       * An empty table gives an empty array, never null.
       */
      public JSONArray getAllRecipeDetails() {
    	  open();
    	  JSONArray recipeDetailsList = new JSONArray();
    	  Cursor cursor = database.query(SintagesDBOpenHelper.TABLE_RECIPES,
              allColumns, null, null, null, null, null);

          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
        	  JSONObject recipeDetails = cursorToRecipeDetails(cursor);
        	  recipeDetailsList.put(recipeDetails);
              cursor.moveToNext();
          }
          // make sure to close the cursor
          cursor.close();
          close();
          return recipeDetailsList;
      }
      private JSONObject cursorToRecipeDetails(Cursor cursor) {
    	  JSONObject recipeDetails = new JSONObject();
		try {
			// Stored text that fails to parse yields an empty object instead.
			recipeDetails = new JSONObject(cursor.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
          return recipeDetails;
      }
}
