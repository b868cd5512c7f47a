package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {
	private int ticks;

	@Test
	public void formatsMinutesAndSecondsWithHoursFromAnHourOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:01", TimeFormatter.format(3601000));
	}

	@Test
	public void blinksFromStartUntilStop() {
		Blinker blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				ticks++;
			}
		});
		blinker.start();
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(3, ticks);
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks);
	}
}
