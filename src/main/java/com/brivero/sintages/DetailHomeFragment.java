/*
 * Builds the home screen from a JSON string: five tiles, each with a title and an optional image,
 * whose clicks go to the host activity. The caller sets homePageData before the view is created.
 * onCreateView hands it to updateTitlesAndImages, which fills the texts, starts the image loads
 * and stores the homepage title that onResume later shows in the top bar. Attaching casts the host
 * activity to OnLayoutClickListener, and onClick passes each tile tap to it, so the activity
 * decides where a tile leads.
 */
package com.brivero.sintages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

public class DetailHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Host callback; it receives the clicked tile layout itself, so the host must tell the tiles
     * apart by that view.
     */
    public interface OnLayoutClickListener {
        public void onLayoutClick(View v);
    }

    private RelativeLayout recipeOfDayLayout;
    private RelativeLayout categoriesLayout;
    private RelativeLayout topRecipeLayout;
    private RelativeLayout newRecipeLayout;
    private RelativeLayout favoriteRecipeLayout;
    public static String IMAGE_DOMAIN = "";
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private OnLayoutClickListener listener;
    /**
     * Set from homepage_title by updateTitlesAndImages; it stays null if parsing fails before that
     * key.
     */
    private String homeTitle;
    /**
     * Raw home-page JSON; it must be set before onCreateView, which parses it.
     */
    public String homePageData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_detail_home, container, false);


        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_photo)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.no_photo)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();


        imageLoader = ImageLoader.getInstance();

        // Runs before the click listeners are wired. A parse failure here is swallowed, so the
        // tiles still respond to clicks and show whatever texts the layout holds.
        updateTitlesAndImages(homePageData,rootView);


        // Sends one app-view hit each time the view is created.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-00000000-0");

        t.setScreenName("V2 HomeView");

        t.send(new HitBuilders.AppViewBuilder().build());

        recipeOfDayLayout = (RelativeLayout) rootView.findViewById(R.id.recipeOfDayLayout);
        categoriesLayout = (RelativeLayout) rootView.findViewById(R.id.categoriesLayout);
        topRecipeLayout = (RelativeLayout) rootView.findViewById(R.id.topRecipeLayout);
        newRecipeLayout = (RelativeLayout) rootView.findViewById(R.id.newRecipeLayout);
        favoriteRecipeLayout = (RelativeLayout)rootView.findViewById(R.id.storedRecipeLayout);

        // All five tiles share this fragment as their listener, and onClick forwards each tap to
        // the activity.
        recipeOfDayLayout.setOnClickListener(this);
        categoriesLayout.setOnClickListener(this);
        topRecipeLayout.setOnClickListener(this);
        newRecipeLayout.setOnClickListener(this);
        favoriteRecipeLayout.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        TopBarFragment mTop = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        // homeTitle is already filled at this point because onCreateView runs before onResume.
        mTop.changeTitle(homeTitle);
    }



    /**
     * Fails fast with a clear message when the host activity does not implement
     * OnLayoutClickListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnLayoutClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement DetailHomeFragment.OnLayoutClickListener");
        }

    }
    /**
     * Performs the same check for the Context-based attach callback.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

            try {
                listener = (OnLayoutClickListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement DetailHomeFragment.OnLayoutClickListener");
            }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds it.
        listener=null;
    }

    @Override
    public void onClick(View view) {
        listener.onLayoutClick(view);
    }

    /**
     * Listener passed to each tile's image load. On completion it sets the bitmap itself and
     * redraws, while a null bitmap is only logged. A failed load leaves the image view as it was.
     */
    ImageLoadingListener imageDownloadListener = new ImageLoadingListener(){
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            Log.e("imageDownloadListener", "Started");

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if(loadedImage!=null){
                ImageView iv = (ImageView) view;
                iv.setImageBitmap(loadedImage);
                iv.invalidate();
            }else{
                Log.e("imageDownloadListener", "Complete Null");
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            Log.e("imageDownloadListener", "Cancelled");

        }
    };

    /**
     * Reads the five tile titles and the five image URLs from json into the views under v. Any
     * exception, whether from a missing key or a non-JSON string, aborts the rest of the method.
     * For example, if new_recipe_title is absent, the first three tile titles are set, while the
     * last two titles and every image keep their layout defaults.
     */
    public void updateTitlesAndImages(String json,View v){
        try {
            JSONObject jData = new JSONObject(json);
            homeTitle=jData.getString("homepage_title");
            TextView rodTextView = (TextView) v.findViewById(R.id.rodTextView);
            TextView categoriesTextView = (TextView) v.findViewById(R.id.categoriesTextView);
            TextView topRecipeTextView = (TextView) v.findViewById(R.id.topRecipeTextView);
            TextView newRecipeTextView = (TextView) v.findViewById(R.id.newRecipeTextView);
            TextView saveRecipeTextView = (TextView) v.findViewById(R.id.storedRecipeTextView);
            rodTextView.setText(jData.getString("rod_recipe_title"));
            categoriesTextView.setText(jData.getString("categories_title"));
            topRecipeTextView.setText(jData.getString("top_recipe_title"));
            newRecipeTextView.setText(jData.getString("new_recipe_title"));
            saveRecipeTextView.setText(jData.getString("saved_recipe_title"));




            // Only non-empty URLs start a load; otherwise the layout's own drawable stays in that
            // tile.
            if(!jData.getString("rod_recipe_image").equalsIgnoreCase("")){
                imageLoader.displayImage(jData.getString("rod_recipe_image"),(ImageView)v.findViewById(R.id.rodImageView), imageDownloadListener);
            }
            if(!jData.getString("categories_image").equalsIgnoreCase("")){
                imageLoader.displayImage(jData.getString("categories_image"), (ImageView)v.findViewById(R.id.categoriesImageView), imageDownloadListener);
            }

            if(!jData.getString("top_recipe_image").equalsIgnoreCase("")){
                imageLoader.displayImage(jData.getString("top_recipe_image"), (ImageView) v.findViewById(R.id.topRecipeImageView), imageDownloadListener);
            }

            if(!jData.getString("new_recipe_image").equalsIgnoreCase("")){
                imageLoader.displayImage(jData.getString("new_recipe_image"), (ImageView) v.findViewById(R.id.newRecipeImageView), imageDownloadListener);
            }


            if(!jData.getString("saved_recipe_image").equalsIgnoreCase("")){
                imageLoader.displayImage(jData.getString("saved_recipe_image"), (ImageView) v.findViewById(R.id.storedRecipeImageView), imageDownloadListener);
            }






            Log.e("imageDownloadListener",""+jData.getString("top_recipe_image"));

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
