/*
 * UI tests that open an activity by its position in activity_000_classes through AppServices, pick
 * a context menu item on the first row of its recycler, and check the result. One test first
 * allows the write-settings app op and grants storage permission. The other reads the share intent
 * the activity started.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

/** Setting a track as a sound and sharing it, on the screens whose settings offer them. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
	/**
	 * JUnit creates a new test instance for each method, so each test gets its own AppServices.
	 */
	private final AppServices services = new AppServices();

	private AndromoActivity open(Class<?> type) throws Exception {
		// The position is the class name's index in the resource array. If the class is not
		// listed, -1 is passed on unchanged.
		int position = Arrays.asList(services.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
		return services.open(position);
	}

	private static RecyclerView list(AndromoActivity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	@Test
	public void setsATrackAsNotificationSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the write-settings app op to allowed for this app, which a write to the default
		// notification sound needs.
		shadowOf((AppOpsManager) services.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(services.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		AndromoActivity activity = open(Audio320274.class);
		// getChildAt(0) is the first row the recycler has laid out, and the menu item is chosen by
		// its title string.
		activity.onContextItemSelected(AppServices.contextItem(list(activity).getChildAt(0), R.string.audio_context_menu_notification_sound));
		services.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesATrack() throws Exception {
		AndromoActivity activity = open(Audio320276.class);
		activity.onContextItemSelected(AppServices.contextItem(list(activity).getChildAt(0), R.string.audio_context_menu_share));
		// getNextStartedActivity returns the intent the share action started and removes it from
		// the queue.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text only has to start with listening_to formatted with the first row's title, so
		// anything after it is allowed.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "Track 1")));
	}
}
