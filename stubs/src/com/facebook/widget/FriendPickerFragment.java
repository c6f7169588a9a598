package com.facebook.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): lists the names of
 * me/friends; a tap selects that friend alone and tells the selection listener.
 */
public class FriendPickerFragment extends PickerFragment<GraphUser> {
	List<GraphUser> friends = new ArrayList<GraphUser>();
	List<GraphUser> selection = new ArrayList<GraphUser>();
	ListView listView;

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setId(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selection = Collections.singletonList(friends.get(position));
				onSelectionChangedListener.onSelectionChanged(FriendPickerFragment.this);
			}
		});
		showFriends();
		return listView;
	}

	/** Reads me/friends at once; a failure goes to the error listener. */
	@Override
	public void loadData(boolean forceReload) {
		// This stub reads me/friends on the calling thread and blocks until the file is read,
		// unlike the SDK, whose loadData starts a background request and fills the list once the
		// answer arrives.
		Response response = new Request(Session.getActiveSession(), "me/friends").executeAndWait();
		if(response.getGraphObject() == null) {
			onErrorListener.onError(this, new FacebookException("no answer for me/friends"));
			return;
		}
		List<GraphUser> loaded = new ArrayList<GraphUser>();
		try {
			JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
			for(int i = 0; i < data.length(); i++)
				loaded.add(new GraphUser(data.getJSONObject(i)));
		} catch (JSONException ex) {
			onErrorListener.onError(this, new FacebookException(ex));
			return;
		}
		friends = loaded;
		selection = new ArrayList<GraphUser>();
		showFriends();
	}

	void showFriends() {
		if(listView == null)
			return;
		List<String> names = new ArrayList<String>();
		for(GraphUser friend : friends)
			names.add(friend.getName());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public List<GraphUser> getSelection() {
		return selection;
	}
}
