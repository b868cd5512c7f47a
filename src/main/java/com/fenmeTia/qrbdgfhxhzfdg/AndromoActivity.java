package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every audio activity: sets the content view and the toolbar, offers up-navigation to the
 * start screen when the activity is listed there, and calls the delayed content-ad hook (no ads are
 * shown: AdManager is a stand-in).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the parent (the start screen) lists an activity, so up-navigation can reach it.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** The swatch is handed on once the activity's own onCreate has built its views (the music controls). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (findViewById(R.id.toolbar) != null && isToolbarEnabled()) {
			TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
			onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
			colors.recycle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return super.onCreateOptionsMenu(menu) || handled;
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Sets the activity's layout; called from onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	/** True unless an activity turns its toolbar off (Audio320348 keeps this default). */
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Called with the toolbar's background and title colours once they are known. */
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
	}

	/** Called once after the layout is shown, to load the content ad. */
	public void onDelayedAdLoad() {
	}
}
