/*
 * Reads single theme attributes through a one-entry TypedArray that is recycled right after the
 * value is copied out. The colour getters read from whatever context they are given. Passing them
 * the wrapper from getThemedContext makes textColorPrimary and textColorSecondary resolve against
 * the toolbar theme rather than the activity's own.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme and the colours that the music controls take from it: the active colour
 * is the theme's primary text colour, the inactive one (shuffle and repeat when off) its secondary
 * text colour.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource that a theme attribute such as R.attr.toolbar_theme points to, or 0 if none. */
	public static int resolveResourceId(Context context, int attr) {
		// The requested array holds one attribute, so index 0 is attr and the default 0 means it
		// did not resolve.
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int resId = array.getResourceId(0, 0);
		// A recycled TypedArray must not be read again, so the value is copied into resId first.
		array.recycle();
		return resId;
	}

	/** The colour of a theme attribute such as R.attr.colorPrimary. */
	public static int resolveColor(Context context, int attr) {
		// The fallback -1 is 0xFFFFFFFF as an ARGB int, so an unset attribute comes back as opaque
		// white.
		return color(context, attr, -1);
	}

	/** The context with the given theme (the toolbar theme) laid over the context's own. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context: the controls' active colour. */
	public static int getPrimaryColor(Context themedContext) {
		return color(themedContext, android.R.attr.textColorPrimary, -1);
	}

	/** The secondary text colour of a themed context, or activeColor if the theme has none. */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		return color(themedContext, android.R.attr.textColorSecondary, activeColor);
	}

	private static int color(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		// For a colour-state-list attribute such as textColorPrimary, getColor yields its default
		// colour. When the attribute is unset it yields fallback.
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
