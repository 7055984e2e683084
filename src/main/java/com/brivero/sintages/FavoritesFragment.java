/*
 * Lists the signed-in user's saved recipe lists, each shown with its count, and opens a list's
 * recipes when tapped. Login state and the lists both come from shared preferences. When loggedIn
 * is true, onAttach builds a FavouritesAdapter from the stored userlists JSON; when it is false,
 * onCreateView shows a message panel instead. A tap reads the list's id and name from the same
 * array and puts a RecipesFragment for that list into the detail container, on the back stack.
 */
package com.brivero.sintages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends ListFragment{

    /**
     * Parsed userlists array. It is null when signed out or when the stored string fails to parse;
     * then no adapter is set and no row can be tapped.
     */
    private JSONArray lists;
    private View noStoredRecipeLayout;
    private TextView textView;
    public String title ="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Tracker t = SintagesApplication.getInstance().getTracker(SintagesApplication.TrackerName.APP_TRACKER);
        t.setScreenName("V2_FavoritesView");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Reuses the categories layout, which also holds the empty-state panel shown to signed-out
        // users.
        View view = inflater.inflate(R.layout.fragment_categories,
                container, false);
        noStoredRecipeLayout = view.findViewById(R.id.noStoredRecipeLayout);
        textView = (TextView) view.findViewById(R.id.tvNoStoredRecipe);
        // Uses the same preferences file and loggedIn key that onAttach reads, so the panel and
        // the list agree.
        SharedPreferences sp = getActivity().getSharedPreferences("com.brivero.sintages",Context.MODE_PRIVATE);
        boolean loggedIn = sp.getBoolean("loggedIn", false);

        // Signed-out users see the no_list message. Signed-in users with no lists get an empty
        // list, and the panel keeps the visibility the layout gives it.
        if(!loggedIn){
            noStoredRecipeLayout.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.no_list));
        }
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Offline taps open nothing and only show a toast.
        if(SintagesHelper.isOnline(getActivity())) {
            try {
                // The id stays a string and becomes the new fragment's listId. A missing key is
                // logged and nothing opens.
                String listId = lists.getJSONObject(position).getString("id");
                String name = lists.getJSONObject(position).getString("name");

                Tracker t = SintagesApplication.getInstance().getTracker(SintagesApplication.TrackerName.APP_TRACKER);
                t.setScreenName("V2_FavoriteRecipeList" + " - " + name);
                t.send(new HitBuilders.ScreenViewBuilder().build());

                RecipesFragment mRecipes = new RecipesFragment();
                mRecipes.listId = listId;
                mRecipes.title = name;
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detailFragmentContainer,mRecipes).addToBackStack("Recipes")
                        .commit();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(this.getActivity(),"Please check internet connection",Toast.LENGTH_LONG).show();
        }



    }

    @Override
    public void onResume(){
        super.onResume();

        TopBarFragment mTop = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        mTop.changeTitle(title);
    }

    /**
     * The adapter is set at attach time, before the view exists; ListFragment attaches it to the
     * list once the view is created.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        SharedPreferences sp = getActivity().getSharedPreferences("com.brivero.sintages",Context.MODE_PRIVATE);
        boolean loggedIn = sp.getBoolean("loggedIn", false);

        if(loggedIn){

            try {
                lists = new JSONArray(sp.getString("userlists",""));
                FavouritesAdapter fa = new FavouritesAdapter(activity, lists);
                this.setListAdapter(fa);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Adapter over the saved lists. A row joins name and cnt, so name "Desserts" with cnt "4"
     * reads "Desserts (4)". Views are recycled through the ViewHolder tag in the same way as in
     * the categories adapter.
     */
    public class FavouritesAdapter extends BaseAdapter{


        Context context;
        JSONArray data;

        public FavouritesAdapter(Context context,JSONArray data){
            super();
            this.context = context;
            this.data = data;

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

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions in the array.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder = null;

            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.favorites_list_item,null);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);

                rowView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) rowView.getTag();
            }


            try {
                JSONObject jo = (JSONObject) this.data.get(position);

                viewHolder.tvTitle.setText(jo.getString("name")+" ("+jo.getString("cnt")+")");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rowView;
        }




        public class ViewHolder {
            public TextView tvTitle;
        }

    }


}
