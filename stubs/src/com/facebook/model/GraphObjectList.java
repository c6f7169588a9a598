package com.facebook.model;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): a list of Graph
 * objects.
 */
public interface GraphObjectList<T> {
	int size();

	T get(int index);
}
