/*
 * Shows a dialog where the user rates a recipe, rates its cost or difficulty, or enters its
 * preparation or cooking time, then posts that value to the server in the background. The caller
 * sets the public fields voteType, recipeId, rate, prepTime, cookTime and recipeDetailFragment
 * before the dialog is created, because onCreateDialog reads them to pick the layout, texts and
 * prefilled values. Taps on the rating buttons, or the time field, set vote, and the positive
 * button hands it to a new PostVote task. That task sends an analytics event and the request, and
 * on a reply whose return field is 1 it copies the value into the detail fragment's userData.
 */
package com.brivero.sintages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class RatingDialog extends DialogFragment  {

	private View content; 
	
	/**
	 * Value that gets posted: the tapped button's tag, rate after setRating, or minutes in the
	 * time case.
	 */
	public int  vote ;
	public int recipeId;

	private EditText commentsAtVote;
	
	/**
	 * Receives the posted cost, difficulty or time in its userData after a successful reply, so it
	 * must be set for every type except RATE.
	 */
	public RecipeDetailFragment recipeDetailFragment; 
	public int voteType;
	/**
	 * Values for voteType: RATE selects the rating layout with a comment box, and the other three
	 * share the user-data layout.
	 */
	public static int RATE = 0, COST = 1, DIFFICULTY = 2, TIME = 3;
	private String voteButtonText;
	private Tracker tracker;
	
	/**
	 * Drawable ids for lit and unlit rating buttons, chosen in onCreateDialog by vote type.
	 */
	private int redRateImage;
	
	private int greyRateImage;
	
	/**
	 * Existing rating used by setRating to light the buttons for cost and difficulty, and copied
	 * into vote so that submitting without a tap resends it.
	 */
	public int rate;
	
	/**
	 * Holds the rating buttons; each child must be an ImageButton whose tag is an integer string,
	 * or setRating and forkClickListener fail on the cast or the parse.
	 */
	private LinearLayout ratingContainer;
 
	//containers for cost and difficulty
	private LinearLayout ratingContainerLayout;
	
	private RadioButton radioCook,radioPrep;
	
	/**
	 * Prefill values for the time field, shown only when greater than zero.
	 */
	public int prepTime ;
	
	public int cookTime ;
	private EditText txtTime ;
	private RadioButton radio_hr;
	private RadioGroup timeType;
		
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
    
      // RATE gets only its layout and fork images here; vote is not set from rate in this branch,
      // so it keeps whatever the caller left in it.
      if(voteType == RATE ){
    	  
    	 content =  inflater.inflate(R.layout.rating_dialog, null);
    	  voteButtonText = getString(R.string.vote);
    	  redRateImage = R.drawable.fork_red;
      	  greyRateImage = R.drawable.fork_grey;
      	  
      	ratingContainer = (LinearLayout) content.findViewById(R.id.ratingContainer);
    	  
      }else{
    	  
    	  content = inflater.inflate(R.layout.user_data_dialog, null);
    	  voteButtonText = getString(R.string.submit);
    	  redRateImage = R.drawable.rate_red;
    	  greyRateImage = R.drawable.rate_gray;
    	  
          final TextView title = (TextView) content.findViewById(R.id.dialogTitle);
          TextView dialogInfo = (TextView) content.findViewById(R.id.dialogInfo);
          TextView lowInfo = (TextView) content.findViewById(R.id.lowInfo);
          TextView highInfo = (TextView) content.findViewById(R.id.highInfo);
          
          ratingContainerLayout = (LinearLayout) content.findViewById(R.id.ratingContainerLayout);
          
          ratingContainer = (LinearLayout) content.findViewById(R.id.ratingContainer);
          LinearLayout timeLayout = (LinearLayout) content.findViewById(R.id.timeLayout);
          
          radioCook = (RadioButton) content.findViewById(R.id.radio_cook);
          radioPrep = (RadioButton) content.findViewById(R.id.radio_prep);
          radio_hr = (RadioButton) content.findViewById(R.id.radio_hr);
          
          timeType = (RadioGroup) content.findViewById(R.id.timeType);
          txtTime = (EditText)  content.findViewById(R.id.txtTime);
          
         
          
                    
    	  if(voteType == COST){
    		  
    		  
    		      		  
    		  title.setText(R.string.cost);
    		  dialogInfo.setText(R.string.cost_info_text);
    		  lowInfo.setText(R.string.cost_low_info);
    		  highInfo.setText(R.string.cost_high_info);
    		  timeLayout.setVisibility(View.GONE);
    		  title.setCompoundDrawablesWithIntrinsicBounds (R.drawable.cost, 0, 0, 0);
    		  setRating() ;
    		 
    	  }else if(voteType == DIFFICULTY){
    		  
    		  timeLayout.setVisibility(View.GONE);
    		 
    		  title.setText(R.string.difficulty);    		  
    		  dialogInfo.setText(R.string.difficulty_info_text);
    		  lowInfo.setText(R.string.difficulty_low_info);
    		  highInfo.setText(R.string.difficulty_high_info);
    		  
    		  title.setCompoundDrawablesWithIntrinsicBounds (R.drawable.difficulty, 0, 0, 0);
    		  setRating();
    		  
    	  }else  if(voteType == TIME ){
    		
    		  // The time dialog hides both rating containers and uses the text field and radio
    		  // groups instead.
    		  ratingContainerLayout.setVisibility(View.GONE);
    		  ratingContainer.setVisibility(View.GONE);
    		  title.setText(R.string.prep_time);
    		  dialogInfo.setText(R.string.time_info_text);
    		  title.setCompoundDrawablesWithIntrinsicBounds (R.drawable.time, 0, 0, 0);
    		  
    		  // Switching between cook and prep swaps the title and prefills the stored value; if
    		  // that value is zero the field keeps the previous text.
    		  timeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					
					if (radioCook.isChecked()) {
				        
						title.setText(R.string.cook_time);
						if(cookTime > 0) txtTime.setText(cookTime+"");
						
				    } else {
				    	
				    	title.setText(R.string.prep_time);
				    	
				    	if(prepTime > 0) txtTime.setText(prepTime+"");
				    
				    }
					
				}
			});
    		  
    		  // Initial prefill follows whichever radio button the layout starts checked.
    		  if(prepTime > 0 && radioPrep.isChecked())
    			  txtTime.setText( prepTime+"");
    		  
    		  if(cookTime > 0 && radioCook.isChecked())
    			  txtTime.setText( cookTime+"");
    		 
    	  }
      }
      // Inflate and set the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      builder.setView(content)
      // Add action buttons
             .setPositiveButton(voteButtonText , new DialogInterface.OnClickListener() {
                 // Each press starts a new PostVote, which reads vote and the views as they are at
                 // that moment.
                 public void onClick(DialogInterface dialog, int id) {
                     // send the vote to the server
                	 new PostVote().execute();
                 }
             })
             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     
                 }
             });
      
      if(voteType == RATE )
    	  commentsAtVote = (EditText) content.findViewById(R.id.commentsAtVote);
      
  	  // These lookups run for every vote type, so both layouts need buttons with these ids, or
  	  // setOnClickListener fails on null; in the time dialog they sit inside the hidden container.
  	  fork1 = (ImageButton) content.findViewById(R.id.fork1);
  	  fork2 = (ImageButton) content.findViewById(R.id.fork2);
  	  fork3 = (ImageButton) content.findViewById(R.id.fork3);
  	  fork4 = (ImageButton) content.findViewById(R.id.fork4);
  	  fork5 = (ImageButton) content.findViewById(R.id.fork5);
  	  
  	  fork1.setOnClickListener(forkClickListener);
  	  fork2.setOnClickListener(forkClickListener);
  	  fork3.setOnClickListener(forkClickListener);
  	  fork4.setOnClickListener(forkClickListener);
  	  fork5.setOnClickListener(forkClickListener);
      
      // Kept because PostVote uses the activity for preferences and toasts after the dialog may be
      // gone.
      parentActivity = this.getActivity();
     
      tracker = ((SintagesApplication)getActivity().getApplication()).getTracker(SintagesApplication.TrackerName.APP_TRACKER);
      
      return builder.create();
  }
  
  /**
   * Lights every button whose tag is at most rate and greys the rest; for example, with rate 3 the
   * buttons tagged 1 to 3 turn red and 4 and 5 grey.
   */
  public void setRating(){
	  
	 vote = rate; 
	          
   for(int i=0; i< ratingContainer.getChildCount(); i++){
	   
	   ImageButton imgBtn = (ImageButton) ratingContainer.getChildAt(i);        
       int voteIt = Integer.parseInt( (String) imgBtn.getTag());
       
       if( voteIt <= rate){
    	   imgBtn.setImageResource(redRateImage);      
       }else{
    	   imgBtn.setImageResource(greyRateImage);
       }
   }
      
	   
  }
  
  /**
   * Same colouring as setRating but driven by the tapped button: tapping the one tagged 4 sets
   * vote to 4 and lights tags 1 to 4.
   */
  View.OnClickListener forkClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	
	    	int voteIt = Integer.parseInt( (String) v.getTag());
	    	
	    	vote = voteIt;
	    	         
	      for(int i=0; i< ratingContainer.getChildCount(); i++){
	    	   
	    	   ImageButton imgBtn = (ImageButton) ratingContainer.getChildAt(i);        
	           voteIt = Integer.parseInt( (String) imgBtn.getTag());
	           
	           if( voteIt <= vote){
	        	   imgBtn.setImageResource(redRateImage);      
	           }else{
	        	   imgBtn.setImageResource(greyRateImage);
	           }
	       }
	      
	    	
	    	
	    }
	  };
  
 private ImageButton fork1, fork2,fork3, fork4, fork5;

 private FragmentActivity parentActivity;
 
 /**
	 * posts the user's vote to the server
	 *
	 */
	
public class PostVote extends	AsyncTask<String, Integer, Double> {
		/**
		 * recipe post request data
		 */
		private JSONObject data;

		
        /**
         * sends the vote in the background
         */
		@Override
		protected Double doInBackground(String... params) {
		
			RecipeParser recipeParser = new RecipeParser();			
			
			// A missing userid is sent as an empty string rather than stopping the request.
			SharedPreferences prefs = parentActivity.getSharedPreferences("com.brivero.sintages", Context.MODE_PRIVATE);
			
			if(voteType == RATE ){
				
				//Track vote event
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Features")
			    .setAction("Recipe Vote & Comments")
			    .setLabel("Recipe Vote")
			    .build());
				
				// The vote travels as a decimal string together with the typed comment.
				data = recipeParser.postVote(recipeId, commentsAtVote.getText().toString() , vote + "", prefs.getString("userid", ""));
										
			}else if(voteType == COST ){
				
				//Track vote event
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Features")
			    .setAction("Recipe Cost Rating")
			    .setLabel("Recipe Cost")
			    .build());
				
				data = recipeParser.postCost(recipeId, vote + "", prefs.getString("userid", ""));
										
			}else if(voteType == DIFFICULTY ){
				
			
				//Track vote event
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Features")
			    .setAction("Recipe Difficulty Rating")
			    .setLabel("Recipe Difficulty")
			    .build());
				
				data = recipeParser.postDifficulty(recipeId, vote + "" , prefs.getString("userid", ""));
										
			}else{
				
				
				//Track vote event
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Features")
			    .setAction("Recipe Time Rating")
			    .setLabel("Recipe Time")
			    .build());
				
				// Type code sent with the time: 1 for preparation, 0 for cooking.
				String type ="1";
				
				if(radioCook.isChecked()) type ="0";				
				
				// The server receives minutes. For example, 2 with hours checked is sent as 120.
				// Text that is empty or not an integer sends nothing, and data stays null.
				try {
				if(radio_hr.isChecked()){
					//convert time to mins
					vote = Integer.parseInt(txtTime.getText().toString())*60;
					
				}else{
					
					vote = Integer.parseInt(txtTime.getText().toString());
				}
				} catch (NumberFormatException e) {
					return null;
				}
				
						
				data = recipeParser.postTime(recipeId, vote + "", type, prefs.getString("userid", ""));
										
			}
					
			
			// The Double result is never used; the reply is passed to onPostExecute through the
			// data field.
			return null;
		}
		
		/**
		 * 
		 * after execution 
		 */		
		protected void onPostExecute(Double result) {
			
			// Any exception in this block, such as data being null or having no "return" key,
			// shows the error toast.
			try {
				
				// A return value of "1", in any letter case, counts as success; any other value
				// shows the error toast and leaves userData unchanged.
				if( data.getString("return").equalsIgnoreCase("1")){
					Toast.makeText(parentActivity.getApplicationContext(), "Voted Successfully", Toast.LENGTH_LONG).show();
					
					// RATE only shows the toast, and the other types also cache the value under
					// cost, difficulty, cooking_time or prep_time.
					if(voteType != RATE){
						
						if(voteType == COST){
							
							recipeDetailFragment.userData.put("cost", vote);
							
						}else if(voteType == DIFFICULTY){
							
							recipeDetailFragment.userData.put("difficulty", vote);
							
						}else{
							
							// Minutes are computed again from the field the same way
							// doInBackground did, so the cached value matches the one sent, for
							// example 90 when 1.5 is not accepted but 90 minutes is entered with
							// minutes checked.
							if(radio_hr.isChecked()){
								//convert time to mins
								vote = Integer.parseInt(txtTime.getText().toString())*60;
								
								if(radioCook.isChecked()){
									recipeDetailFragment.userData.put("cooking_time", vote);	
								}else{
									recipeDetailFragment.userData.put("prep_time", vote);
								}
								
							}else{
								
								vote = Integer.parseInt(txtTime.getText().toString());
								if(radioCook.isChecked()){
									recipeDetailFragment.userData.put("cooking_time", vote);	
								}else{
									recipeDetailFragment.userData.put("prep_time", vote);
								}
							}
							
						}
						
						
					}
					
					
				}else{
					Toast.makeText(parentActivity.getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
				}
								
								
			} catch (Exception e) {
				
				e.printStackTrace();
				Toast.makeText(parentActivity.getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
			}
			
		}
		/**
		 * Only defers to AsyncTask; no progress is ever published.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
 

}
