/*
 * Lists the child categories of one category as rows with a title, a description and an image, and
 * opens the next level when a row is tapped. Attaching the fragment starts LoadData, which fetches
 * the children through RecipeParser on a background thread into the shared data array. Its
 * onPostExecute then wraps that array in a CategoryAdapter on the main thread. A tap reads the
 * same array by position and replaces the detail container with either a RecipesFragment or
 * another CategoriesFragment, pushing the change onto the back stack. Callers set categoryId and
 * title on a new instance before it is attached.
 */
package com.brivero.sintages;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class CategoriesFragment extends ListFragment {

    /**
     * Category whose children are fetched. LoadData reads it right after attach, so it must be set
     * before the fragment is added.
     */
    public int categoryId;
    /**
     * Filled on the background thread by LoadData and read on the main thread by onPostExecute and
     * onListItemClick. It stays null while loading runs, when the device was offline at attach, or
     * when the parser returns null.
     */
    JSONArray data;
    /**
     * Modal, non-cancelable dialog shown while LoadData runs. Either onPostExecute or onDetach
     * dismisses it, whichever comes first.
     */
    private ProgressDialog ringProgressDialog;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Pushed into the top bar on every resume, so it must be set before the fragment is shown.
     */
    public String title = "";

    /**
     * Adapter over the JSON array of categories; each row shows the title, the trimmed description
     * and the full_image picture.
     */
    public class CategoryAdapter extends BaseAdapter{


        Context context;
        JSONArray data;
        int viewType;

        public CategoryAdapter(Context context, JSONArray data,int viewType){
            super();
            this.context = context;
            this.data = data;
            this.viewType = viewType;
        }

        @Override
        public int getCount() {
            return this.data.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = this.data.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Row ids are simply positions in the array.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            if(this.data==null || this.data.length()==0){
                return true;
            }else{
                return false;
            }

        }

        /**
         * Reuses convertView and the ViewHolder stored in its tag, so findViewById runs only when
         * a row is first inflated. If a key is missing, the exception is logged and any fields set
         * before it keep their new values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder = null;

            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.category_child,null);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvCategoryTitleAtCategoryChild);
                viewHolder.tvDescription = (TextView) rowView.findViewById(R.id.tvCategoryDescriptionAtCategoryChild);
                viewHolder.image =(ImageView) rowView.findViewById(R.id.ivCategoryImageAtCategoryChild);
                rowView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) rowView.getTag();
            }


            try {
                JSONObject jo = (JSONObject) this.data.get(position);
                viewHolder.tvTitle.setText(jo.getString("title"));
                viewHolder.tvDescription.setText(jo.getString("description").trim());
                viewHolder.image.setTag(jo.getString("full_image"));
                // The options built in onCreateView show no_photo while loading, for an empty URL
                // and on failure, and cache images on disk but not in memory.
                imageLoader.displayImage(jo.getString("full_image"), viewHolder.image, options);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }




        public class ViewHolder {
            public TextView tvTitle;
            public TextView tvDescription;
            public ImageView image;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories,
                container, false);




        // RGB_565 stores no alpha and uses two bytes per pixel instead of four. EXACTLY scales the
        // decoded bitmap to the target view size.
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


        // Process-wide singleton that getView uses for every row image.
        imageLoader = ImageLoader.getInstance();

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Requires the activity to host a TopBarFragment in topFragmentContainer; otherwise the
        // cast or the call fails.
        TopBarFragment mTop = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        mTop.changeTitle(title);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Offline taps open nothing and only show a toast.
        if(SintagesHelper.isOnline(getActivity())) {
            // A row that fails to parse opens nothing.
            int childCategories=0,childCategoryId=0,childImidiateRecipes=0;
            String cat_title="";
            try {
                JSONObject jSubObject = (JSONObject) data.get(position);
                String cc = jSubObject.getString("child_categories");
                String cId = jSubObject.getString("category_id");
                String cIR = jSubObject.getString("child_imidiate_recipes");
                cat_title=jSubObject.getString("title");
                // The server sends counts and ids as strings.
                childCategories=Integer.parseInt(cc);
                childCategoryId=Integer.parseInt(cId);
                childImidiateRecipes=Integer.parseInt(cIR);
            }catch (JSONException | NumberFormatException ex){
                Log.e("Exception",""+ex.getMessage());
                return;
            }

            // A category with no child categories is a leaf. For example, child_categories "0",
            // category_id "12" and child_imidiate_recipes "5" open a RecipesFragment with
            // categoryId 12 and childImidiateRecipes 5. Any other count, such as "3", opens a
            // nested CategoriesFragment for category 12.
            if(childCategories==0){
                Tracker t = SintagesApplication.getInstance().getTracker(SintagesApplication.TrackerName.APP_TRACKER);
                // The analytics screen name joins a fixed prefix with the tapped category's title.
                t.setScreenName("V2_RecipesListing" + " - " + cat_title);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                RecipesFragment mRecipes = new RecipesFragment();
                mRecipes.categoryId = childCategoryId;
                mRecipes.childImidiateRecipes = childImidiateRecipes;
                mRecipes.title = cat_title;
                // replace plus addToBackStack lets Back return to this list; the string names the
                // back-stack entry.
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentContainer,mRecipes).addToBackStack("Recipes")
                        .commit();
            }else{
                Tracker t = SintagesApplication.getInstance().getTracker(SintagesApplication.TrackerName.APP_TRACKER);
                t.setScreenName("V2_Categories Screen" + " - " + cat_title);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                CategoriesFragment mCategories = new CategoriesFragment();
                mCategories.categoryId = childCategoryId;
                mCategories.title = cat_title;
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentContainer, mCategories).addToBackStack("Categories")
                        .commit();
            }
        }else{
            Toast.makeText(this.getActivity(),"Please check internet connection",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Loading starts at attach rather than in onCreateView, so it runs once per attach. The dialog
     * uses the context passed in because the view may not exist yet. When offline, nothing loads
     * and the list stays empty.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if(SintagesHelper.isOnline(getActivity())) {
            ringProgressDialog = ProgressDialog.show(activity, getString(R.string.app_name), "Loading ...", true);
            ringProgressDialog.setCancelable(false);
            new LoadData().execute();
        }else{
            Toast.makeText(this.getActivity(),"Please check internet connection",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDetach() {
        // Dismisses the dialog when the fragment leaves before loading ends, so it is not left
        // showing.
        super.onDetach();
        if(ringProgressDialog != null && ringProgressDialog.isShowing()) {
            ringProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the category's children off the main thread, then installs the adapter back on the
     * main thread.
     */
    public class LoadData extends AsyncTask<String, Integer, Double> {

        @Override
        protected Double doInBackground(String... params) {
            RecipeParser rp = new RecipeParser();
            // Writes the outer fragment's field directly. AsyncTask runs onPostExecute only after
            // this method returns, so the value is visible there.
            data = rp.parseCategory(categoryId);


            return null;
        }

        @Override
        protected void onPostExecute(Double result) {

            // isAdded prevents building an adapter after the fragment has been detached, when
            // getActivity would return null.
            if(data!=null && isAdded()) {

                CategoryAdapter ca = new CategoryAdapter(getActivity(), data,0);
                setListAdapter(ca);
            }
            // The dialog is dismissed even if loading failed; onDetach has already dismissed it
            // if the fragment is gone.
            if(ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

    }

}
