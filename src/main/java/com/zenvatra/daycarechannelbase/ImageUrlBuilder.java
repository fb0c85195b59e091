/*
 * Appends square size parameters to the link resolved by AppUtils.getFullUrl, choosing the
 * separator by whether the URL already has a query.
 */
package com.zenvatra.daycarechannelbase;

import android.text.TextUtils;

/**
 * Builds the URL of an image at a given size.
 */
public class ImageUrlBuilder {

	private ImageUrlBuilder() {
	}

	/**
	 * The image's full URL with the wanted size (the longest side, in pixels) as the query
	 * parameters width and height; a server that cannot resize ignores them and sends the
	 * original.
	 *
	 * @param url the image's link, absolute or relative to the service
	 * @return null for a null or empty link, since Picasso refuses an empty path
	 */
	public static String getSizedUrl(String url, int size) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String fullUrl = AppUtils.getFullUrl(url);
		// e.g. size 200 turns a full URL ending a.jpg into a.jpg?width=200&height=200, and
		// a.jpg?v=3 into a.jpg?v=3&width=200&height=200.
		return fullUrl + (fullUrl.contains("?") ? "&" : "?") + "width=" + size + "&height=" + size;
	}
}
