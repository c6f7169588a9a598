/*
 * Shows the user's friends plus a row for the user themself, and ends as soon as one is chosen.
 * The pick is left in the static userSelected for FacebookHelper.onActivityResult to read. A me
 * request runs alongside the list; its reply fills meUser, sets the row's profile picture and
 * passes the user's gender to FlurryAgent.
 */
package com.selverel.libs.facebook;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.utils.Flurry;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendPickerActivity extends Flurry.FragmentActivity implements Request.GraphUserCallback {
	private static final String TAG = "FriendPickerActivity";
	String curUserId;
	FriendPickerFragment friendPickerFragment;
	public static GraphUser userSelected = null;
	public static String gender = null;
	ProfilePictureView mePic;

	GraphUser meUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mf_fb_activity_friend_picker);
		
		FragmentManager fm = getSupportFragmentManager();
		
	       // Check for an existing fragment. For example, there will be one
       // after an orientation change. If there isn't one in place, create it.
       if (savedInstanceState == null) {
           Bundle args = getIntent().getExtras();
    	   // Built from the launching intent's extras, which carry the picker options that
    	   // getPicture sets: no user id, single selection and no title bar.
    	   friendPickerFragment = new FriendPickerFragment(args);
           fm.beginTransaction()
                   .add(R.id.friend_picker_fragment, friendPickerFragment)
                   .commit();
       } else {
           friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(R.id.friend_picker_fragment);
       }
       
       friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				FriendPickerActivity.this.onError(error);
				
			}
       });
       
       friendPickerFragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
			public void onSelectionChanged(PickerFragment<?> fragment) {
				// Takes the first selected user and finishes at once with RESULT_OK, so the first
				// tap ends the activity.
				userSelected = friendPickerFragment.getSelection().get(0);
				FriendPickerActivity.this.setResult(RESULT_OK, null);
				FriendPickerActivity.this.finish();
			}
       });
       
	   // Asynchronous, and this activity is the callback, so onCompleted fills meUser later. Until
	   // then the me row has nobody to return. The request is sent again on every onCreate,
	   // including after a rotation.
	   Request.executeMeRequestAsync(Session.getActiveSession(), this);
	   
	   mePic = new ProfilePictureView(this);
	   mePic.setPresetSize(ProfilePictureView.SMALL);
	   LinearLayout meLayout = (LinearLayout) 
			   findViewById(R.id.meLayout);
	   
	   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT ,LinearLayout.LayoutParams.WRAP_CONTENT);

	   mePic.setLayoutParams(params);
	   meLayout.addView(mePic, 0);
	   meLayout.setClickable(true);
       ButtonDrawable drawable = new ButtonDrawable();                        
       drawable.baseColor = 0xFFFFFFFF;
       // Forces the end colour fully opaque while keeping its RGB bits.
       drawable.toColor |= 0xff000000;

       meLayout.setBackgroundDrawable(drawable);
       meLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the me request hasn't completed, meUser is null and the result is
				// RESULT_CANCELED, which FacebookHelper.onActivityResult treats as no choice.
				userSelected = meUser;
				if (userSelected == null) 
					setResult(RESULT_CANCELED);
				else
					setResult(RESULT_OK);						
				finish();	
			}
       });
       
	}
	
	
	private void onError(Exception error) {
		  new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage(error.getMessage())
        .setPositiveButton("Ok", null)
        .show();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

		try {
			// Loads the friend list each time the activity starts, and any exception goes to the
			// error dialog.
			friendPickerFragment.loadData(false);
		} catch (Exception ex) {
			onError(ex);
		}
		
	}

	public void onCompleted(GraphUser user, Response response) {
		if (user != null) {
			meUser = user;
			GraphObject obj = response.getGraphObject();
			JSONObject json = obj.getInnerJSONObject();
			Log.e(TAG,"facebook json = "+json);
			String gen = null;
			try {
				// A missing gender key throws and leaves gen null, so nothing is sent. Only male
				// (sent as 1) and female (sent as 0) are passed on.
				gen = json.getString("gender");
			} catch (JSONException ex) {
				
			}
			Log.d(TAG, "gender = "+gen);
			if (gen != null) {
				if (gen.equalsIgnoreCase("male")) {
					Log.d(TAG, "flurry gender male");
					FlurryAgent.setGender((byte)1);
				} else if (gen.equalsIgnoreCase("female")) {
					Log.d(TAG, "flurry gender female");
					FlurryAgent.setGender((byte)0);
				}
			}
			mePic.setProfileId(meUser.getId());
		} 
		Log.d(TAG, "response = "+response);
	}
}
