package net.zalderen.util;

import android.content.Context;
import android.util.Log;

import net.zalderen.main.App;

import org.json.JSONObject;

/**
 * Caches response strings in the app-wide MemoryStringCache under method plus post body. A
 * repeated identical POST skips the HTTP call.
 */
public class CachedRESTCall extends RESTCall {

	// Tag for debug messages
	public final static String TAG = "CachedRESTCall";

	private MemoryStringCache cache;
	private String method;
	private String body;

	// *** Public Methods *****************************************************

	public CachedRESTCall(Context parentContext) {
		super(parentContext);
		cache = ((App) parentContext.getApplicationContext())
				.getMemoryStringCache();
	}

	@Override
	public void performPost() {
		String key = makeKey();

		if (cache.containsKey(key) == false) {
			Log.d(TAG, "Key not found in cache. Performing HTTP Api call ...");

			super.performPost();

			cache.put(key, super.getResultAsString());
		} else
			Log.d(TAG, "Key in chache. Don't do anything.");
	}

	@Override
	public String getResultAsString() {

		String key = makeKey();
		// The result is always read from the cache, so performPost must have run for the same
		// method and body first.
		String body = cache.get(key);

		Log.v(TAG, "Use data from cache: " + body);

		return body;
	}

	@Override
	public void setMethod(String method) {
		// assure that we can find the method in makeKey()

		super.setMethod(method);
		// Kept here because makeKey needs it.
		this.method = method;
	}
	
	@Override
	public void setPostBody(String body) {
		// assure that we can find the body in makeKey()

		super.setPostBody(body);
		this.body = body;
	}
	
	@Override
	public void setPostBody(JSONObject json) {
		// assure that we can find the body in makeKey()
		setPostBody(json.toString());
	}

	// *** Private Methods ****************************************************

	private String makeKey() {
		// This is plain concatenation, so method "ab" with body "c" gives the same key as "a" with
		// "bc". Unset fields appear as "null".
		String key = method + body;
		return key;
	}
}
