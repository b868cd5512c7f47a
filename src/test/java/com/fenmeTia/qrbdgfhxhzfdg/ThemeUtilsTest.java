/*
 * Checks how ThemeUtils resolves the toolbar theme from AppTheme and derives the active and
 * inactive control colours from it.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
	/** The activities' applyThemeColors: active and inactive control colours from the toolbar theme. */
	@Test
	public void controlColoursComeFromTheToolbarTheme() {
		// The application is wrapped in AppTheme so that theme attributes resolve against it.
		Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		int toolbarTheme = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
		Context themed = ThemeUtils.getThemedContext(app, toolbarTheme);
		int active = ThemeUtils.getPrimaryColor(themed);
		// The active colour is opaque white.
		assertEquals(0xFFFFFFFF, active);
		// The inactive colour keeps the active colour's RGB but uses alpha 0xB3, which is 179 of
		// 255 or about 70 percent.
		assertEquals(0xB3FFFFFF, ThemeUtils.getInactiveColor(themed, active));
		assertEquals(0xFF1565C0, ThemeUtils.resolveColor(app, R.attr.colorPrimary));
		// Without a toolbar theme the activities keep their own colours.
		Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);
		// An attribute that the theme does not define resolves to 0.
		assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
	}
}
