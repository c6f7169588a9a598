package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): an object of the
 * Graph, kept as its JSON.
 */
public class GraphObject {
	JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
