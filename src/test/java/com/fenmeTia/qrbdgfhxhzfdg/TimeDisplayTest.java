/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss, switches to h:mm:ss from one hour
 * on, and shows negative input as 0:00.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeDisplayTest {
	@Test
	public void formatsMinutesAndSecondsWithHoursFromAnHourOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(-1));
		// 65999 ms is 65 whole seconds because the remainder is dropped, so the result is 1:05.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:01", TimeFormatter.format(3601000));
	}
}
