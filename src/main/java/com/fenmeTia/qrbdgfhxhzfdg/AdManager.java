package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the content-ad service, which is not rebuilt: it shows no ad and leaves the
 * activities' ad layout empty, so that they run without one.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load a content ad into the layout; shows none. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would refresh the ads when an activity restarts; there are none. */
	public static void refresh() {
	}
}
