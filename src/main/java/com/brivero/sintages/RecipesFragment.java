/*
 * Shows a list of recipes chosen by categoryId, searchString or listId, which the caller sets on
 * the fields before the fragment is attached. onAttach starts a LoadData task behind a blocking
 * progress dialog. Its background step fills the shared data array from RecipeParser or, for id
 * -66, from the on-device SintagesDBManager store, and onPostExecute wraps that array in a
 * RecipeAdapter. When childImidiateRecipes exceeds 20, a footer and a scroll listener fetch
 * further pages of 20 and append them to the same array the adapter reads. Tapping a row replaces
 * the detail container with a RecipeDetailFragment on the back stack.
 */
package com.brivero.sintages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipesFragment extends ListFragment
{
	// Negative ids select special lists: -99 top, -88 new, -66 recipes
	// stored on the device
	public int categoryId;
	/**
	 * The first page is written here by LoadData on a background thread. The same reference is
	 * then handed to recipeAdapter, so items appended in onPostExecute show up without building a
	 * new adapter.
	 */
	JSONArray data;
	/**
	 * The 1-based number of the last requested page of 20. It is raised before a load-more task
	 * starts and lowered again if that page comes back empty, so the next scroll asks for the same
	 * number.
	 */
	private int page = 1;
	// holds the value for number of recipes to decide on pagination
	public int childImidiateRecipes;
	/**
	 * Assigned only when the first page arrives; every later-page result calls
	 * notifyDataSetChanged on it.
	 */
	public RecipeAdapter recipeAdapter;
	public String searchString = "";
	public String listId = "";// Non-empty when the recipes of a list are loaded
	public String title = "";
	/**
	 * Set in the background step when a later page is null or has no items; onPostExecute reads it
	 * and clears it.
	 */
	public boolean failedToLoadMore;
	protected boolean loadingMore;// Being used to determine if there are async
									// task running to load more
	private ImageLoader imageLoader; // Loader for asynchronous multithreaded
	// image loading, cache
	private DisplayImageOptions options; // Configuration for image rendering
	// (loading/caching)
	private View list_footer;
	/**
	 * Created only by onAttach when a first load starts; onPostExecute for page 1 or onDetach
	 * dismisses it.
	 */
	private ProgressDialog ringProgressDialog;
	/**
	 * Empty-state views, shown when the device store holds no recipes or a search returns nothing.
	 */
	private View noStoredRecipeLayout, imageView;
	private TextView textView;

	/**
	 * Inflates the layout and keeps the empty-state views and a footer for later use. It also
	 * builds the image options for every row: no_photo while loading and for empty or failed URLs,
	 * RGB_565 bitmaps at two bytes per pixel, and disk-only caching.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_categories,
			container, false);
		noStoredRecipeLayout = view
			.findViewById(R.id.noStoredRecipeLayout);
		imageView = view.findViewById(R.id.ivNoStoredRecipe);
		textView = (TextView) view.findViewById(R.id.tvNoStoredRecipe);

		// The footer is inflated without a parent, so its list layout params must be set by hand
		// before the ListView can take it as a footer.
		list_footer = inflater.inflate(R.layout.list_footer, null);
		list_footer.setLayoutParams(new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT));
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.no_photo)
			.showImageForEmptyUri(R.drawable.no_photo)
			.showImageOnFail(R.drawable.no_photo)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(false).cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		imageLoader = ImageLoader.getInstance(); // Get singleton instance

		return view;
	}

	/**
	 * Titles the top bar with the search prefix plus the query while a search is active, and
	 * otherwise with title. It expects a TopBarFragment in topFragmentContainer.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		TopBarFragment topBarfragment = (TopBarFragment) getActivity()
			.getSupportFragmentManager()
			.findFragmentById(R.id.topFragmentContainer);
		// Set the title of the TopBarFragment
		if (!searchString.equalsIgnoreCase(""))
		{
			topBarfragment.changeTitle(getString(R.string.search) +
				searchString);
		} else
		{
			topBarfragment.changeTitle(this.title);
		}

	}

	/**
	 * Paging is wired only when the total exceeds one page of 20, and the footer is added here,
	 * before any adapter is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (childImidiateRecipes > 20)
		{
			getListView().addFooterView(list_footer);
			getListView().setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view,
					int scrollState)
				{
				}

				@Override
				public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
				{
					// A load starts when the last row, footer included, is on screen and no load
					// is running. Requiring non-null data waits for the first page.
					int lastInScreen = firstVisibleItem +
						visibleItemCount;
					if ((lastInScreen == totalItemCount &&
						!(loadingMore)) && data != null)
					{
						// More recipes remain beyond the loaded pages
						if (childImidiateRecipes > page *
							20)
						{
							if (!SintagesHelper
								.isOnline(getActivity()))
							{
								Toast
									.makeText(
										getActivity(),
										"Please check internet connection",
										Toast.LENGTH_LONG)
									.show();
							} else
							{
								// Example with 45 recipes: page 1 shows 20. Reaching the end loads
								// page 2 (45 > 20) and then page 3 (45 > 40). After page 3, 45 <=
								// 60, so onPostExecute removes the footer and no further load
								// starts.
								loadingMore = true;
								page++;
								new LoadData()
									.execute();// Load more data in background
							}
						}
					}
				}
			});
			loadingMore = false;
		}
	}

	/**
	 * Stored recipes (-66) open offline; all others need a connection. The id comes from recipe_id
	 * for stored items and from id otherwise. Stored items also hand their whole JSON object to
	 * the detail fragment, with recipeId set to -66.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		if (!SintagesHelper.isOnline(getActivity()) &&
			categoryId != -66)
		{
			Toast
				.makeText(getActivity(),
					"Please check internet connection",
					Toast.LENGTH_LONG)
				.show();
		} else
		{

			JSONObject recipe = null;
			String rTitle = "";
			int recipeId = 0;
			try
			{
				recipe = (JSONObject) this.data.get(position);
				String rId = categoryId == -66 ?
					recipe.getString("recipe_id") :
					recipe.getString("id");
				recipeId = Integer.parseInt(rId);
				rTitle = recipe.getString("title");
			} catch (JSONException | NumberFormatException ex)
			{
				// The footer row, or a recipe that fails to parse, opens nothing.
				Log.e("Exception", " " + ex.getMessage());
				return;
			}
			// Each opened recipe is sent to the app tracker as a screen view named with its title.
			Tracker t = SintagesApplication.getInstance()
				.getTracker(SintagesApplication.TrackerName.APP_TRACKER);
			t.setScreenName("V2_RecipeTextScreen" + " - " + rTitle);
			t.send(new HitBuilders.ScreenViewBuilder().build());
			// Load the Recipe Fragment to detail area
			RecipeDetailFragment recipeDetailFragment = new RecipeDetailFragment();
			recipeDetailFragment.recipeId = recipeId;
			recipeDetailFragment.title = rTitle;
			if (categoryId == -66)
			{
				recipeDetailFragment.recipeId = -66;
				recipeDetailFragment.data = recipe;
			}
			FragmentManager fm = getActivity()
				.getSupportFragmentManager();
			FragmentTransaction rt = fm.beginTransaction();
			rt = rt.replace(R.id.detailFragmentContainer,
				recipeDetailFragment);
			// Putting the replace on the back stack lets Back return to this list.
			rt.addToBackStack("RecipeDetail");

			rt.commit();
		}

	}

	/**
	 * Starts the first load as soon as the fragment attaches, so categoryId, searchString, listId
	 * and childImidiateRecipes must already be set. Offline, only the stored list (-66) loads; any
	 * other list shows a toast and fetches nothing. The dialog cannot be cancelled, so it stays
	 * until onPostExecute or onDetach dismisses it.
	 */
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		if (!SintagesHelper.isOnline(getActivity()) &&
			categoryId != -66)
		{
			Toast
				.makeText(getActivity(),
					"Please check internet connection",
					Toast.LENGTH_LONG)
				.show();
		} else
		{
			ringProgressDialog = ProgressDialog
				.show(activity,
					getString(R.string.app_name), "Loading ...",
					true);
			ringProgressDialog.setCancelable(false);
			new LoadData().execute();// Execute background task
		}

	}

	/**
	 * Dismisses the dialog if the fragment leaves before the first load finishes.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		if (ringProgressDialog != null && ringProgressDialog.isShowing())
		{
			ringProgressDialog.dismiss();
		}
	}

	/**
	 * Binds each JSON recipe to a recipe_child row. Keys are read by source: stored recipes (-66)
	 * use avg_vote and image, and online ones use rating and img_th.
	 */
	public class RecipeAdapter extends BaseAdapter
	{
		Context context;
		JSONArray data;
		int viewType;

		public RecipeAdapter(Context context, JSONArray data,
			int viewType)
		{
			this.context = context;
			this.data = data;
			this.viewType = viewType;
		}

		public int getCount()
		{
			return data.length();
		}

		public Object getItem(int position)
		{
			JSONObject jsonObject = null;
			try
			{
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return jsonObject;
		}

		/**
		 * Ids are row positions, which hold steady because later pages are only appended after
		 * earlier rows.
		 */
		public long getItemId(int i)
		{
			return i;
		}

		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEmpty()
		{
			return (data == null || data.length() == 0);
		}

		/**
		 * Reuses a recycled row and its ViewHolder when one is given, so every shown field is set
		 * again on each call. A missing key is logged and leaves the row partly bound.
		 */
		public View getView(final int position,
			View convertView, final ViewGroup parent)
		{

			final View recipeChildView;
			ViewHolder viewHolder;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				recipeChildView = inflater
					.inflate(R.layout.recipe_child, null);
				// Create new ViewHolder. Here it is meant for each
				// position
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) recipeChildView
					.findViewById(R.id.tvRecipeTitleAtRecipeChild);
				viewHolder.tvAuthor = (TextView) recipeChildView
					.findViewById(R.id.tvRecipeAuthorAtRecipeChild);
				viewHolder.rating = (LinearLayout) recipeChildView
					.findViewById(R.id.layoutRatingAtRecipeChild);
				viewHolder.image = (ImageView) recipeChildView
					.findViewById(R.id.ivRecipeImageAtRecipeChild);
				recipeChildView.setTag(viewHolder);
			} else
			{
				recipeChildView = convertView;
				viewHolder = (ViewHolder) recipeChildView.getTag();
			}

			// Cleared first because a recycled row still holds the previous item's fork icons.
			viewHolder.rating.removeAllViews();
			if (categoryId == -66)
			{
				try
				{
					JSONObject jo = (JSONObject) data.get(position);
					viewHolder.tvTitle.setText(jo.getString("title"));
					viewHolder.tvAuthor.setText(context
						.getResources()
						.getString(R.string.author_prefix) +
						" " +
						jo.getString("username"));
					Float rating = Float.valueOf(jo
						.getString("avg_vote"));
					// A rating of zero or below hides the rating row instead of showing five grey
					// forks.
					if (rating > 0)
					{
						viewHolder.rating
							.setVisibility(View.VISIBLE);
						viewHolder.rating
							.addView(setRatings(rating));
					} else
					{
						viewHolder.rating
							.setVisibility(View.GONE);
					}
					viewHolder.image.setTag(jo
						.getString("image"));

					imageLoader.displayImage(
						jo.getString("image"),
						viewHolder.image, options);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} else
			{

				try
				{
					JSONObject jo = (JSONObject) data.get(position);
					viewHolder.tvTitle.setText(jo.getString("title"));
					viewHolder.tvAuthor.setText(context
						.getResources()
						.getString(R.string.author_prefix) +
						" " +
						jo.getString("username"));
					Float rating = Float.valueOf(jo
						.getString("rating"));
					if (rating > 0)
					{
						viewHolder.rating
							.setVisibility(View.VISIBLE);
						viewHolder.rating
							.addView(setRatings(rating));
					} else
					{
						viewHolder.rating
							.setVisibility(View.GONE);
					}
					viewHolder.image.setTag(jo
						.getString("img_th"));

					imageLoader.displayImage(
						jo.getString("img_th"),
						viewHolder.image, options);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return recipeChildView;
		}

		/**
		 * Builds five fork icons. A slot is full when the rating is at least 0.25 below its
		 * number, half when it is more than 0.74 below, and grey otherwise. For 3.6, slots 1 to 3
		 * are full (3.6 >= 2.75), slot 4 is half (3.26 < 3.6 < 3.75), and slot 5 is grey (3.6 <=
		 * 4.26).
		 */
		private LinearLayout setRatings(double rating)
		{
			LinearLayout lin = new LinearLayout(context);
			lin.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			for (int i = 1; i <= 5; i++)
			{
				ImageView fork = new ImageView(context);
				if (rating >= i - 0.25d)
				{
					fork.setImageResource(R.drawable.fork_red);
					lin.addView(fork);
				} else if (rating < i - 0.25d &&
					rating > i - 0.74d)
				{
					fork.setImageResource(R.drawable.fork_half);
					lin.addView(fork);
				} else
				{
					fork.setImageResource(R.drawable.fork_grey);
					lin.addView(fork);
				}
			}
			return lin;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		public class ViewHolder
		{
			public TextView tvTitle;
			public TextView tvAuthor;
			public LinearLayout rating;
			public ImageView image;
			public TextView tvIntro;
			public Button delete;
		}
	}

	/**
	 * Fetches one batch off the UI thread and applies it on the UI thread. doInBackground returns
	 * null, so the results travel only through the fragment's fields.
	 */
	public class LoadData extends AsyncTask<String, Integer, Double>
	{
		// A later page, appended to data on the UI thread in onPostExecute
		JSONArray nextPage;

		@Override
		protected Double doInBackground(String... params)
		{
			// The source is chosen in this order: a later page, then search, top (-99), new (-88
			// and -77 alike), stored (-66), a list by listId, and finally the category's page.
			// Later pages always come from parseCategoryRecipes with categoryId and page.
			RecipeParser parser = new RecipeParser();
			if (page > 1)
			{
				nextPage = parser.parseCategoryRecipes(
					categoryId, page);
				int count = 0;
				if (nextPage != null)
					count = nextPage.length();
				if (count == 0)
				{
					failedToLoadMore = true;
				}
			} else if (!searchString.equalsIgnoreCase(""))
			{
				data = parser.parseSearchRecipes(searchString);
			} else if (categoryId == -99)
			{
				data = parser.parseTopRecipes();
			} else if (categoryId == -88)
			{
				data = parser.parseNewRecipes();
			} else if (categoryId == -77)
			{
				data = parser.parseNewRecipes();
			} else if (categoryId == -66)
			{
				// Reads the device store on the background thread; the manager opens and closes
				// the database itself.
				SintagesDBManager dbManager = new SintagesDBManager(
					getActivity());
				data = dbManager.getAllRecipeDetails();
			} else if (!listId.equalsIgnoreCase(""))
			{
				// The session and user come from the app's private preferences; missing keys are
				// passed on as empty strings.
				SharedPreferences sharedPreferences = getActivity()
					.getSharedPreferences(
						"com.brivero.sintages",
						Context.MODE_PRIVATE);
				data = parser.parseListRecipes(
					listId,
					sharedPreferences
						.getString("session_id", ""),
					sharedPreferences.getString("userid", ""));
			} else
			{
				data = parser.parseCategoryRecipes(categoryId,
					page);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		/**
		 * Handles three cases. A failed later page rolls page back and frees the scroll listener.
		 * A good later page is appended. Otherwise the first load either fills the adapter or
		 * shows an empty state.
		 */
		protected void onPostExecute(Double result)
		{
			if (failedToLoadMore)
			{
				page--;
				loadingMore = false;

				failedToLoadMore = false;
			} else if (page > 1)
			{
				// nextPage cannot be null here, because a null or empty result takes the
				// failedToLoadMore branch.
				for (int i = 0; i < nextPage.length(); i++)
				{
					try
					{
						// The append happens on the UI thread into the array the adapter reads,
						// right before the adapter is told of the change.
						data.put(nextPage.get(i));
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				recipeAdapter.notifyDataSetChanged();
				loadingMore = false;
				// Once page * 20 covers the total, the footer is removed, which marks the end of
				// the list.
				if (childImidiateRecipes >
					20 &&
					childImidiateRecipes <= page *
					20)
				{
					if (getListView()
						.getFooterViewsCount() > 0)
						getListView()
							.removeFooterView(
								list_footer);
				}
			} else
			{
				if (data != null && isAdded())
				{
					// An empty device store hides the list and shows the empty-state image and
					// text.
					if (categoryId ==
						-66 &&
						data.length() == 0)
					{
						getListView()
							.setVisibility(
								View.GONE);
						noStoredRecipeLayout
							.setVisibility(View.VISIBLE);
						imageView.setVisibility(
							View.VISIBLE);
						textView.setVisibility(
							View.VISIBLE);

					} else
					{
						recipeAdapter = new RecipeAdapter(
							getActivity(),
							data, 0);
						setListAdapter(recipeAdapter);
					}
				} else if (!searchString.equalsIgnoreCase("") &&
					data == null)
				{
					// A search that yields null shows the empty-state layout with the no-results
					// text.
					noStoredRecipeLayout
						.setVisibility(View.VISIBLE);

					textView.setText(getString(R.string.search_result_0));

					textView.setVisibility(
						View.VISIBLE);
				}
				if (ringProgressDialog.isShowing())
				{
					ringProgressDialog.dismiss();
				}
				if (childImidiateRecipes >
					20 &&
					childImidiateRecipes <= page *
					20)
				{
					if (getListView()
						.getFooterViewsCount() > 0)
						getListView()
							.removeFooterView(
								list_footer);
				}
			}
		}
	}

}
