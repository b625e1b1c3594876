package jp.co.pelnevio.paid.apps.manager;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide icon cache, keyed by package name or store URL. Written from AsyncTask threads and read
 * on the UI thread; a key set to null stays set, which marks a URL as already requested.
 */
public class ImageCache {

	private static Map<String, Drawable> mCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

	public static void set(String key, Drawable drawable) {
		mCache.put(key, drawable);
	}

	public static Drawable get(String key) {
		// Returns null both for a missing key and for a key set to null; containsKey tells the two
		// apart.
		return mCache.get(key);
	}

	// キーが登録済みか (null値も含む)
	public static boolean containsKey(String key) {
		return mCache.containsKey(key);
	}
}
