package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): what a Request
 * answers; no graph object when the graph has no such path.
 */
public class Response {
	GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "Response{graphObject=" + graphObject + "}";
	}
}
