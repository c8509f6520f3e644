/*
 * One process-wide map of bitmaps by string key, synchronized so several threads can read and
 * write it at once.
 */
package com.syrario.scoop;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnails shared by every list screen, keyed by their thumbnail URL.
 */
public class ImageCache {
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public static Bitmap getImage(String key) {
		// Null for a key never stored, or one dropped by clear.
		return cache.get(key);
	}

	public static void setImage(String key, Bitmap image) {
		cache.put(key, image);
	}

	public static void clear() {
		cache.clear();
	}
}
