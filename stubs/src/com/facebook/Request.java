package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): the Graph server is
 * a folder of JSON files, named by the system property facebook.graph; a request for a path
 * answers with the file &lt;folder&gt;/&lt;path&gt;.json.
 */
public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	String graphPath;

	public Request(Session session, String graphPath) {
		this.graphPath = graphPath;
	}

	/** A missing or unreadable file gives a Response without a graph object. */
	public Response executeAndWait() {
		File folder = new File(System.getProperty("facebook.graph"));
		try {
			String text = new String(Files.readAllBytes(new File(folder, graphPath + ".json").toPath()), StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(text);
			resolveImages(json, folder);
			return new Response(new GraphObject(json));
		} catch (IOException ex) {
			return new Response(null);
		} catch (JSONException ex) {
			return new Response(null);
		}
	}

	/**
	 * The sample graph gives photos' "source" and "picture" as paths relative to its folder; they
	 * become absolute file: URLs here, so that the app can open them with java.net.URL.
	 */
	static void resolveImages(Object value, File folder) throws JSONException {
		if(value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for(int i = 0; i < array.length(); i++)
				resolveImages(array.get(i), folder);
		} else if(value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			JSONArray names = object.names();
			for(int i = 0; names != null && i < names.length(); i++) {
				String name = names.getString(i);
				Object v = object.get(name);
				if((name.equals("source") || name.equals("picture")) && v instanceof String && !((String) v).contains(":"))
					object.put(name, new File(folder, (String) v).toURI().toString());
				else
					resolveImages(v, folder);
			}
		}
	}

	/** Reads "me" on another thread and calls back on the main thread. */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final Request request = new Request(session, "me");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Response response = request.executeAndWait();
				handler.post(new Runnable() {
					public void run() {
						GraphObject graph = response.getGraphObject();
						callback.onCompleted(graph == null ? null : new GraphUser(graph.getInnerJSONObject()), response);
					}
				});
			}
		}).start();
	}
}
