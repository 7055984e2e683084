/*
 * Full-screen viewer that steps through a JSON array of images with next and previous buttons. The
 * caller sets imagesArray, and optionally currentIndex and stepsImages, before the view is
 * created. Each button click moves currentIndex by one; showCurrentImage then loads that entry,
 * and updateNavigation hides any button that would leave the array's bounds.
 */
package com.brivero.sintages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentImageDetail extends Fragment {

    private STImageLoader imageLoader;
    private ImageView imageView;
    private ImageButton next,prev;
    public JSONArray imagesArray;
    private TextView imageText;
    public int currentIndex=0;
    /**
     * When true, each image gets a numbered caption from its description, and its URL is derived
     * differently.
     */
    public Boolean stepsImages = false;

    public FragmentImageDetail(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_image_detail, container, false);
        imageView=(ImageView) rootView.findViewById(R.id.fullScreenImageView);
        imageText=(TextView) rootView.findViewById(R.id.fullScreenImageText);

        next=(ImageButton) rootView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cannot pass the end, because updateNavigation hides next on the last image.
                currentIndex=currentIndex+1;
                showCurrentImage();
                updateNavigation();
            }
        });

        prev=(ImageButton) rootView.findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cannot go below zero, because updateNavigation hides prev on the first image.
                currentIndex=currentIndex-1;
                showCurrentImage();
                updateNavigation();
            }
        });

        imageLoader=new STImageLoader(getActivity());
        // Set before the first load so that it applies from the first image.
        imageLoader.ImageLoaderLargeImage = true;
        showCurrentImage();
        updateNavigation();
        return rootView;
    }

    /**
     * For ordinary images, the "-290x218" and "cropped/" fragments are removed from the image URL.
     * For step images, the URL is rebuilt from the unmodified value with only "th/" removed. Step
     * captions count from 1, so index 2 reads "3. " followed by the description. Errors are logged
     * and the previous image stays on screen.
     */
    void showCurrentImage(){
        try{
            JSONObject structure = (JSONObject) imagesArray.get(currentIndex);
            String tempUrl = structure.getString("image");
            String url = tempUrl.replace("-290x218","").replace("cropped/","");
            Log.e("url",""+url);

            if(stepsImages){
                url=tempUrl.replace("th/","");
                imageText.setVisibility(View.VISIBLE);
                imageText.setText((1+currentIndex)+". "+structure.getString("description"));
            }

            imageView.setTag(url);
            imageLoader.DisplayImage(url, imageView);
        }catch(Exception ex){
            Log.e("ex",""+ex.getLocalizedMessage());
        }


    }

    /**
     * With three images, index 0 shows only next, index 1 shows both buttons and index 2 shows
     * only prev. A single image shows neither button.
     */
    void updateNavigation(){
        if(currentIndex>0){
            prev.setVisibility(View.VISIBLE);
        }else{
            prev.setVisibility(View.GONE);
        }

        if((currentIndex+1)<imagesArray.length()){
            next.setVisibility(View.VISIBLE);
        }else{
            next.setVisibility(View.GONE);
        }

        if(imagesArray.length()==1){
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
    }


}
