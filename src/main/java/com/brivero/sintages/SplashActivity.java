package com.brivero.sintages;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ProgressBar;

/**
 * Entry screen. onCreate loads the home page data, then starts HomeActivity with it and finishes,
 * so Back from home does not return here.
 */
public class SplashActivity extends Activity {

	ProgressBar progressBar;

	protected boolean _active = true;

	// Splash screen time in milliseconds
	protected int _splashTime = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		new LoadHomePageData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	/**
	 * Parses home page data off the UI thread, then starts HomeActivity with it on the UI thread.
	 * The Double result is always null and carries nothing.
	 */
	public class LoadHomePageData extends AsyncTask<String, Integer, Double>{

		String homePageData;
		
		@Override
        protected Double doInBackground(String... strings) {
			RecipeParser parser = new RecipeParser();
        	homePageData = parser.parseHomePageData();
			return null;
        }
		
		@Override
        protected void onPostExecute(Double aDouble) {
        	super.onPostExecute(aDouble);
			Intent i = new Intent(SplashActivity.this, HomeActivity.class);
			i.putExtra( "HomePageData", homePageData );
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);        			
			finish();	
        }
		
		@Override
        protected void onProgressUpdate(Integer... values) {
        	super.onProgressUpdate(values);
        	progressBar.setProgress(values[0]);
        }		
		
		/**
		 * Callable from the background thread; publishProgress delivers the value to
		 * onProgressUpdate on the UI thread.
		 */
		public void sendProgress(int percentage) {
			publishProgress(percentage);
			Log.e("percentage", "" + percentage);
		}
	}
}
