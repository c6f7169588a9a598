package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): a person of the
 * Graph.
 */
public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}
}
