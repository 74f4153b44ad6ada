/*
 * Holds decoded bitmaps in memory by URL in a synchronized map, so threads can read and add
 * without extra locking. Entries are never removed.
 */
package com.jaltaren.dordatix.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of downloaded images by URL.
 */
public class ImageCache {

	private final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}

	/**
	 * A second add for the same url replaces the earlier bitmap.
	 */
	public void addBitmap(String url, Bitmap bitmap, byte[] bytes) {
		bitmaps.put(url, bitmap);
	}
}
