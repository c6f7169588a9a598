/*
 * Fetches the photos in one user's profile album off the UI thread. doInBackground lists the
 * user's albums and picks the first whose type is profile. It then lists that album's photos and
 * turns each into a Photo with a full image URL and a thumbnail URL. A cancelable progress dialog
 * covers the work; cancelling it cancels the task, and the listener then gets canceled instead of
 * gotPhotos. Any step that fails leaves photos null, so gotPhotos must handle null.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotosTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "GetPhotosTask";
	public String userId = null;
	public Activity activity;
	public PhotoPickerActivity.Photo[] photos = null;
	public StatusListener listener = null;

	public GetPhotosTask(Activity act, String uid, StatusListener l) {
		activity = act;
		userId = uid;
		listener = l;
	}
	
	public static interface StatusListener {
		public void gotPhotos(GetPhotosTask task);
		public void canceled(GetPhotosTask task);
	}
	
    /**
     * Returns the id of the first entry whose type is profile, ignoring case. An entry without a
     * name or type is skipped, and one with both but no id returns null and ends the search.
     */
    public String getProfileAlbum(GraphObjectList<GraphObject> objects) {
		for (int i=0; i<objects.size();i++) {
			GraphObject object = objects.get(i);
			JSONObject json = object.getInnerJSONObject();
			String id = null;
			String name = null;
			String type = null;
			try {
				name = json.getString("name");
				type = json.getString("type");
				id = json.getString("id");
			} catch (JSONException ex) {}
			if (name != null && type != null) {
				if (type.equalsIgnoreCase("profile")) {
					return id;
				}
			}

		}
		return null;
    }
    
    /**
     * Runs the same search over the data array of a raw response. A null list, a missing data key
     * or no profile entry gives null, and items that aren't objects are skipped.
     */
    public String getProfileAlbum(JSONObject list) {
    	if (list == null) {
    		return null;
    	}
    	
		JSONArray items = null;
		try {
			items = list.getJSONArray("data");
		} catch (JSONException ex){}
		
		if (items == null) {
			return null;
		}
		
		for (int i=0; i<items.length(); i++) {
			JSONObject object = null;
			try {
				object = items.getJSONObject(i);
			} catch (JSONException ex) {
				continue;
			}
			
			String id = null;
			String name = null;
			String type = null;
			try {
				name = object.getString("name");
				type = object.getString("type");
				id = object.getString("id");
			} catch (JSONException ex) {}
			
			if (name != null && type != null) {
				if (type.equalsIgnoreCase("profile")) {
					return id;
				}
			}

		}
		
		return null;	

    }
    
    public PhotoPickerActivity.Photo[] getPhotos(GraphObjectList<GraphObject> objects) {
		// Sized to every object, so skipped entries leave null slots at the end. For three objects
		// where the middle one lacks picture, the result is [p0, p2, null].
		PhotoPickerActivity.Photo array[] = new PhotoPickerActivity.Photo[objects.size()];
		int ind = 0;
		for (int x=0; x <objects.size(); x++) {
			GraphObject object = objects.get(x);
			JSONObject jsonPhoto = object.getInnerJSONObject();
			
			PhotoPickerActivity.Photo photo = new PhotoPickerActivity.Photo();
			try {
				photo.fullImage = jsonPhoto.getString("source");
				photo.thumb = jsonPhoto.getString("picture");
				
			} catch (JSONException e) {
				continue;
			}
			array[ind] = photo;
			ind++;
		}
		return array;
    }
	
	/**
	 * Unlike the list overload, this one returns null when no entry parsed. A partial result still
	 * ends in null slots; for example, two good entries out of five give two photos followed by
	 * three nulls.
	 */
	public PhotoPickerActivity.Photo[] getPhotos(JSONObject list) {
		
		if (list == null) {
    		return null;
    	}
    	
		JSONArray items = null;
		try {
			items = list.getJSONArray("data");
		} catch (JSONException ex){}
		
		if (items == null) {
			return null;
		}
		
		PhotoPickerActivity.Photo array[] = new PhotoPickerActivity.Photo[items.length()];
		int index = 0;
		for (int x=0; x<items.length(); x++) {
			JSONObject jsonPhoto = null;
			try {
				jsonPhoto = items.getJSONObject(x);
			} catch (JSONException ex) {
				continue;
			}
			
			PhotoPickerActivity.Photo photo = new PhotoPickerActivity.Photo();
			try {
				photo.fullImage = jsonPhoto.getString("source");
				photo.thumb = jsonPhoto.getString("picture");
				
			} catch (JSONException e) {
				continue;
			}
			array[index] = photo;
			index++;
		}
		if (index == 0) {
			return null;
		}
		
		return array;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "user id = "+userId);
		// Each blocking call is followed by an isCancelled() check, so a cancel from the dialog
		// stops the task before the next request. Only the data array of one response is read, and
		// no further pages are requested.
		Request albumsRequest = new Request(Session.getActiveSession(), userId+"/albums");
		  if (isCancelled()) {
			  return null;
		  }
		final Response response = albumsRequest.executeAndWait();
		  if (isCancelled()) {
			  return null;
		  }
		final GraphObject graph = response.getGraphObject();
		  if (graph == null) {
			  return null;
		  }
		final JSONObject json = graph.getInnerJSONObject();
		  if (json == null) {
			  return null;
		  }
		final String albumId = getProfileAlbum(json);
		  if (isCancelled()) {
			  return null;
		  }
		  if (albumId == null) {
			  return null;
		  }
		  final Request photosRequest = new Request(Session.getActiveSession(), albumId+"/photos");
		  final Response photosResponse = photosRequest.executeAndWait();
		  if (isCancelled()) {
			  return null;
		  }
		  final GraphObject photosGraph = photosResponse.getGraphObject();
		  if (photosGraph != null) {
			  photos = getPhotos(photosGraph.getInnerJSONObject());
		  }
		return null;
	}
	
	
	Dialog dialog = null;
	    
	    @Override
	protected void onPreExecute() {
		
		dialog = new ProgressDialog(activity);
		// Cancelling the dialog cancels the task with interruption, which sends completion to
		// onCancelled instead of onPostExecute.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		dismissDialog();
		listener.gotPhotos(this);
	}
	
	@Override
	protected void onCancelled(Void res) {
		// Cleared so a listener reading photos after a cancel sees null.
		photos = null;
		dismissDialog();
		listener.canceled(this);
	}
	
	public void dismissDialog() {
		// Nulling the field makes a second call harmless.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
