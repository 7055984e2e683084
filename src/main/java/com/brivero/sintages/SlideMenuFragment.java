/*
 * Drives the side menu, a list whose row 0 is a search box and whose rows 1 to 7 each open one
 * screen in the detail container. onCreateView loads the menu_items string array and hands it to
 * MenuArrayAdapter, which builds either the search row or an icon row for each position. A tapped
 * row or a search sends a screen-view hit to the app tracker. It then swaps a new fragment into
 * detailFragmentContainer on the back stack, and hides HomeActivity's menu container when
 * remappedRotation reports portrait. Screens, titles and icons are all picked by fixed positions,
 * so reordering menu_items changes which title and icon go with which screen.
 */
package com.brivero.sintages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SlideMenuFragment extends ListFragment {

	/**
	 * Filled in onCreateView and shared with the adapter; click handling reads titles from a fresh
	 * copy of the resource array instead.
	 */
	private String[] menuItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_slidemenu, container, false);
		menuItems = getResources().getStringArray(R.array.menu_items);
		MenuArrayAdapter adapter = new MenuArrayAdapter(inflater.getContext(), 
				R.layout.menu_list_item, menuItems);
		setListAdapter(adapter);
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each branch follows one pattern: send a screen view, build the target fragment, set its
		// id and its title (the tapped row's text, e.g. position 2 takes menu_items[2]), then
		// replace the detail container and add to the back stack so Back returns to the previous
		// screen. Position 0, the search row, matches no branch and only runs the visibility step
		// below.
		if(position == 1){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_Categories Screen - " + "All Categories");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			CategoriesFragment categoriesFragment = new CategoriesFragment();
			// Values go straight into the new instance's fields before commit, as they stand.
			categoriesFragment.categoryId = 72;
			categoriesFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, categoriesFragment)
			.addToBackStack("Categories")
			.commit();

		}
		else if(position == 2){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipesListing - " + "Top Recipes");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			RecipesFragment recipesFragment = new RecipesFragment();
			// Positions 2, 3 and 5 all open RecipesFragment and differ only in categoryId (-99,
			// -88, -66) and in the screen name sent.
			recipesFragment.categoryId = -99;
			recipesFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, recipesFragment)
			.addToBackStack("Recipes")
			.commit();
		}
		else if(position == 3){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipesListing - " + "New Recipes");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			RecipesFragment recipesFragment = new RecipesFragment();
			recipesFragment.categoryId = -88;
			recipesFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, recipesFragment)
			.addToBackStack("Recipes")
			.commit();
		}
		else if(position == 4){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipeTextScreen - " + "RecipeOfTheDay");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			RecipeDetailFragment recipeDetailFragment = new RecipeDetailFragment();
			// This screen takes a recipeId rather than a categoryId.
			recipeDetailFragment.recipeId = -33;
			recipeDetailFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, recipeDetailFragment)
			.addToBackStack("RecipeDetail")
			.commit();
		}
		else if(position == 5){
			
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipesListing - " + "Saved Recipes");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			RecipesFragment recipesFragment = new RecipesFragment();
			recipesFragment.categoryId = -66;
			recipesFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, recipesFragment)
			.addToBackStack("Recipes")
			.commit();
		}
		else if(position == 6){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipesListing - " + "Favourite Recipes");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			// Only a title is set here; no id is passed.
			FavoritesFragment favoritesFragment = new FavoritesFragment();
			favoritesFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, favoritesFragment)
			.addToBackStack("Favorites")
			.commit();
		}
		else  if(position == 7){
			Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_LoginScreen");
			t.send(new HitBuilders.ScreenViewBuilder().build());
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.title = getResources().getStringArray(R.array.menu_items)[position];
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.detailFragmentContainer, loginFragment)
			.addToBackStack("Login")
			.commit();
		}
		
		// After every click, the menu container is shown or hidden from the current display
		// rotation.
		HomeActivity homeActivity = (HomeActivity) getActivity();
		int rotation = remappedRotation();
		// Example: a portrait-default phone held upright reports ROTATION_0, so the container goes
		// GONE. On a landscape-default device DEFAULT_ORIENTATION is 1 and ROTATION_0 is remapped
		// to ROTATION_90, so the container stays VISIBLE.
		if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
			Log.e("slideMenuContainer", "Gone 20");
			homeActivity.slideMenuContainer.setVisibility(View.GONE);
		}
		else {
			Log.e("slideMenuContainer", "Visible 20");
			homeActivity.slideMenuContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The display rotation as onListItemClick and the search read it. On landscape-default devices
	 * DEFAULT_ORIENTATION is 1, the value of ORIENTATION_PORTRAIT, and the rotation is swapped as
	 * in HomeActivity.updateUI, so that 0° and 180° always mean portrait, where the menu is hidden.
	 */
	private int remappedRotation() {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		if(HomeActivity.DEFAULT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT){//Default is Land
			// Example with DEFAULT_ORIENTATION 1: ROTATION_270 becomes ROTATION_0 and ROTATION_180
			// becomes ROTATION_90. With any other DEFAULT_ORIENTATION the raw rotation is returned
			// unchanged.
			if((rotation==Surface.ROTATION_0) || (rotation==Surface.ROTATION_180)){
				rotation = Surface.ROTATION_90;//Actually Land
			}
			else{
				rotation = Surface.ROTATION_0;//Actually Port
			}
		}
		return rotation;
	}


	/**
	 * Serves rows straight from the given array: getItem returns the row string and getItemId the
	 * position, and a new row view is inflated on each getView call.
	 */
	private class MenuArrayAdapter extends BaseAdapter {
		private final Context context;
		private final String[] rows;

		public MenuArrayAdapter(Context context, int viewResourceId, String[] rows) {
			this.context = context;
			this.rows = rows;
		}

		@Override
		public int getCount() {
			// The count includes row 0, so the first entry of menu_items takes the search row's
			// slot and its text is never shown.
			return rows.length;
		}

		@Override
		public Object getItem(int position) {
			return rows[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = null;
			if(position==0) {
				rowView = inflater.inflate(R.layout.searchbox, parent, false);
				final EditText searchTextAtTopBar = (EditText) rowView.findViewById(R.id.searchText);
				// Search starts on key-down of Enter or the search key. Every key returns false so
				// the event goes on to default handling, and typed keys reach the field.
				searchTextAtTopBar.setOnKeyListener(new View.OnKeyListener() {  
			        public boolean onKey(View v, int keyCode, KeyEvent event) {  
			            // Checking ACTION_DOWN keeps one press from starting two searches, one on
			            // key-down and one on key-up.
			            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {						

			        		Tracker t = ((SintagesApplication)(getActivity().getApplication())).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			        		// The trimmed text feeds both the screen name and searchString; blank
			        		// input is not filtered out.
			        		t.setScreenName("V2_SearchScreen - " + searchTextAtTopBar.getText().toString().trim());
			        		t.send(new HitBuilders.AppViewBuilder().build());
							RecipesFragment recipesFragment = new RecipesFragment();
							// Search results reuse RecipesFragment with categoryId 0 and the query
							// in searchString.
							recipesFragment.categoryId = 0;
							recipesFragment.searchString = searchTextAtTopBar.getText().toString().trim();
							getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.detailFragmentContainer, recipesFragment)
							.addToBackStack("Recipes")
							.commit();
							
							HomeActivity homeActivity = (HomeActivity) getActivity();
							// The same remap as in onListItemClick; the menu is only ever hidden
							// here, never shown.
							int rotation = remappedRotation();
							if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
								homeActivity.slideMenuContainer.setVisibility(View.GONE);
							}

							// The keyboard is hidden after the transaction so it does not stay
							// open over the results.
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.hideSoftInputFromWindow( searchTextAtTopBar.getWindowToken(),0 );//hide the softkeyboard
							
							return false;
						}
			            return false;  
			        }  
			    });  
		    }
			else {
				rowView = inflater.inflate(R.layout.menu_list_item, parent, false);
				TextView textView = (TextView) rowView.findViewById(R.id.tvText);
				ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
				textView.setText(rows[position]);
	
				// Icons follow the same positions as the click branches; a row past position 7
				// gets its text but keeps whatever image the layout sets.
				if(position == 1) {
					imageView.setImageResource(R.drawable.all);
				}
				else if(position == 2) {
					imageView.setImageResource(R.drawable.top);
				}
				else if(position == 3) {
					imageView.setImageResource(R.drawable.new_rec);
				}
				else if(position == 4) {
					imageView.setImageResource(R.drawable.day);
				}
				else if(position == 5) {
					imageView.setImageResource(R.drawable.stored);
				}
				else if(position == 6) {
					imageView.setImageResource(R.drawable.favourite);
				}
				else if(position == 7) {
					imageView.setImageResource(R.drawable.login);
				}
			}
			return rowView;			
		}
	}
}
