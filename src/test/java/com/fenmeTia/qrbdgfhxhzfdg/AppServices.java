/*
 * Stands in for the system's service handling under Robolectric. The constructor builds one
 * AudioService and one AudioCacheService and registers their binders, so activities that bind get
 * these very instances. runUntil drains the application's started-service queue, dispatching each
 * intent and idling the main looper after each step. open drives the start screen to launch an
 * activity and keeps its controller for tests that recreate it or cycle its lifecycle. Tests fill
 * replacements before the intents start so that a named class is served by a subclass.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app's services for the activity tests as the system would: a bind gets the real
 * AudioService or AudioCacheService binder, and each started intent reaches its service.
 */
final class AppServices {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	/** Services kept across intents, by class name; an IntentService not listed is made for each intent. */
	final Map<String, Service> services = new HashMap<String, Service>();
	/** IntentService classes to run in place of the named ones. */
	final Map<String, Class<? extends IntentService>> replacements = new HashMap<String, Class<? extends IntentService>>();
	/** The controller of the activity that open gave. */
	ActivityController<? extends AndromoActivity> controller;

	/** Robolectric lists the intents of binds among the started ones; these are skipped. */
	private final Intent[] binds;

	AppServices() {
		// The host decodes nothing: every track reads as two seconds long, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The cache is bound with a plain intent; every other bind is AudioService's.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The intent-specific binding covers only the cache's plain intent, and the general one
		// below answers every other bind. That is why every other bind reaches AudioService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		// filterEquals ignores extras. Any started intent matching one of these by action,
		// component and data is therefore dropped, including an AudioService start with
		// ACTION_START.
		binds = new Intent[] {new Intent(app, AudioCacheService.class), new Intent(AudioService.ACTION_START, null, app, AudioService.class)};
		// Listing both makes runUntil deliver their intents to these same instances rather than
		// build new ones.
		services.put(AudioService.class.getName(), audio);
		services.put(AudioCacheService.class.getName(), cache);
	}

	/** Opens the start screen, taps its row at position and returns the activity it opens, set up. */
	AndromoActivity open(int position) throws Exception {
		// setup runs the start screen through create, start and resume, so its list is populated
		// before the click.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// No view is passed; position doubles as the item id.
		start.getListView().performItemClick(null, position, position);
		Intent intent = shadowOf(start).getNextStartedActivity();
		// Fails unless the start screen launched exactly the class listed at that position.
		assertEquals(start.getResources().getStringArray(R.array.activity_000_classes)[position], intent.getComponent().getClassName());
		// The activity is built from the launching intent so its extras reach onCreate. The
		// controller is kept for later recreate or lifecycle calls.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class),
				intent).setup();
		// Lets the new activity's binds and service starts settle before it is returned.
		run();
		return controller.get();
	}

	/** The item titled titleRes of the context menu that a long press on row opens, or null. */
	static MenuItem contextItem(View row, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		// createContextMenu fills the builder through the row's registered context-menu listener,
		// as a long press would.
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by displayed title, so with duplicate titles the first one wins.
			if (menu.getItem(i).getTitle().toString().equals(row.getContext().getString(titleRes))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Runs what was started, until nothing is left to run. */
	void run() throws Exception {
		// Each check idles the looper first, because idling can start more services. The loop ends
		// only when that leaves the queue empty.
		runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return shadowOf(app).peekNextStartedService() == null;
		});
	}

	/** Hands each started intent to its service and lets the main looper run, until done holds. */
	void runUntil(Callable<Boolean> done) throws Exception {
		// A ten-second wall-clock limit, so a wait whose condition never holds fails with "timed
		// out" instead of hanging the build.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				// Background work may still post results, so sleep briefly and check done again.
				Thread.sleep(5);
			}
			else if (intent.filterEquals(binds[0]) || intent.filterEquals(binds[1])) {
				// The skip also bypasses the idle below and goes straight to the next check.
				continue;
			}
			else {
				String name = intent.getComponent().getClassName();
				// The replacement is found under the requested class name, and a kept instance is
				// stored under that same name.
				Class<?> type = replacements.containsKey(name) ? replacements.get(name) : Class.forName(name);
				if (IntentService.class.isAssignableFrom(type) && !services.containsKey(name)) {
					// An IntentService not kept in services is built fresh for this one intent and
					// then dropped.
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
				}
				else {
					if (!services.containsKey(name)) {
						// Any other service is created once and reused for later intents, as a
						// running service would be.
						services.put(name, Robolectric.buildService(type.asSubclass(Service.class)).create().get());
					}
					// flags 0 and startId 1 on every call.
					services.get(name).onStartCommand(intent, 0, 1);
				}
			}
			// Delivers whatever the service posted to the main thread before done is evaluated
			// again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
