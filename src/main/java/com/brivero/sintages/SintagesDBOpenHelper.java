/*
 * Creates and versions the local SQLite file for saved recipes: one table with recipe_id as its
 * text primary key and the recipe's JSON text in data. Of the column constants, only C_R_ID and
 * C_DATA appear in the create statement.
 */
package com.brivero.sintages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SintagesDBOpenHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_RECIPES = "recipes";
	
	public static final String C_R_ID = "recipe_id";
	public static final String C_DATA = "data";
	
	public static final String C_TITLE = "title";
	public static final String C_COMM = "recipecomment";
	public static final String C_INTRO = "recipeintro";
	public static final String C_USER = "username";
	public static final String C_AVG_VOT = "avg_vote";
	public static final String C_IMGU = "image";
	public static final String C_POR = "portions";
	public static final String C_POR_TYPE = "portionstype";
	public static final String C_VOTS_ALL = "nr_votes_all";
	public static final String C_CMNT_ALL = "nr_comments_all";
	public static final String C_PRET = "pretty_url";
	public static final String C_INGR = "ingredients";
	public static final String C_STEP = "steps";
	
	
	private static final String DATABASE_NAME = "sintages_v5.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
	      + TABLE_RECIPES + "(" + C_R_ID
	      + " text primary key, "
	      + C_DATA + " text"
	      + ");";
	
	public SintagesDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops the table and recreates it empty, so every saved recipe is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECIPES);
	    onCreate(db);
	}

}
