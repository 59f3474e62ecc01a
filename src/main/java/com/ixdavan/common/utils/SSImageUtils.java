/*
 * Builds a PNG image URL from the base image URL, the photoGuid, and the requested width and
 * height, with fixed cover, center and auto segments.
 */
package com.ixdavan.common.utils;

import android.content.Context;

public class SSImageUtils {
	
	static public String getImageUrl(Context context, String photoGuid, int width, int height) {
		String url;

		url = SSUtils.getSSAppBaseImageUrl(context);
		
		url += "/img2";
		url += "/" + photoGuid;
		url += "/" + width;
		url += "/" + height;
        url += "/" + "cover";
		url += "/" + "center";
        url += "/png";
        url += "/auto";
        url += "/" + photoGuid + ".png";

		return url;
	}

}
