/*
 * A two-step lookup: getAppNameResId reads the label's resource id from the application info, and
 * getAppName turns any string id into text.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Context;

/**
 * Names the app in the share text ("Listening to ...") of a track that gives no text of its own.
 */
public final class ResourceUtils {
	private ResourceUtils() {
	}

	/** The string resource of the app's name (the manifest's label). */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the resource that getAppNameResId gave. */
	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
