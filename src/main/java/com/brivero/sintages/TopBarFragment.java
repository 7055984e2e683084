/*
 * Shows the top bar: a title and two buttons whose clicks are forwarded to the host activity
 * through OnTopBarButtonClickListener. onAttach casts the host to that interface and onDetach
 * clears it, so clicks reach the activity only while the fragment is attached. The menu button is
 * hidden in landscape and shown in portrait. That is decided from the remapped display rotation
 * when the view is created, and from newConfig.orientation on configuration changes. changeTitle
 * sets the title text and turns null into a single space.
 */
package com.brivero.sintages;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TopBarFragment extends Fragment{

	private TextView tvTitleAtTopBar;
	private Button menuButton, inboxButton;
	/**
	 * Holds the host activity from onAttach until onDetach sets it back to null.
	 */
	private OnTopBarButtonClickListener listener;
	private ViewGroup.LayoutParams params;

	public interface OnTopBarButtonClickListener {
		public void onMenuButtonClick(View v);
		public void onInboxButtonClicked(View v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topbar, container, false);
		menuButton = (Button) view.findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				menuButtonClicked(v);
			}
		});
		inboxButton = (Button) view.findViewById(R.id.inboxButton);
		inboxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inboxButtonClicked(v);
			}
		});

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		// Same remap as in HomeActivity.updateUI: on landscape-default devices DEFAULT_ORIENTATION
		// is 1, the value of ORIENTATION_PORTRAIT, and the rotation is swapped so that 90° and 270°
		// always mean landscape, where the button is hidden.
		if(HomeActivity.DEFAULT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT){//Default is Land
			if((rotation==Surface.ROTATION_0) || (rotation==Surface.ROTATION_180)){
				rotation = Surface.ROTATION_90;//Actually Land
			}
			else{
				rotation = Surface.ROTATION_0;//Actually Port
			}
		}
		
		// Example: a portrait-default phone turned sideways reports ROTATION_90, so the button
		// goes GONE; ROTATION_0 or ROTATION_180 shows it.
		if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
			menuButton.setVisibility(View.GONE);
		}
		else {
			menuButton.setVisibility(View.VISIBLE);
		}
		
		tvTitleAtTopBar = (TextView) view.findViewById(R.id.tvTitleAtTopBar);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails here, at attach time, rather than at the first
			// button click.
			listener = (OnTopBarButtonClickListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement TopBarFragment.OnMenuButtonClickListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public void menuButtonClicked(View v) {
		listener.onMenuButtonClick(v);
	}

	public void inboxButtonClicked(View v) {
		listener.onInboxButtonClicked(v);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// An orientation value other than landscape or portrait leaves the button as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			menuButton.setVisibility(View.GONE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			menuButton.setVisibility(View.VISIBLE);
		}
	}

	public void changeTitle(String titleText) {
		// Null is replaced with a space so the title always gets non-null text.
		if(titleText==null)	{
			titleText = " ";
		}
		tvTitleAtTopBar.setText(titleText+"");
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		if ((rotation != Surface.ROTATION_90) && (rotation != Surface.ROTATION_270)) {
			HomeActivity homeActivity = (HomeActivity) getActivity();
		}
	}
}
