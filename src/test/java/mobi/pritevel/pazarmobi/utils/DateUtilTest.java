/*
 * Checks DateUtil.relativeDate's Turkish phrases for times around now. The number given is the
 * whole count of the largest unit that fits, for example 10 days gives 1 week and 14 months gives
 * 1 year. Past times end in önce and future ones in sonra, 20 seconds ago is şimdi, and null gives
 * an empty string.
 */
package mobi.pritevel.pazarmobi.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
	@Test
	public void relativeDateNamesTheLargestUnitBeforeOrAfterNow() {
		Context c = RuntimeEnvironment.getApplication();
		DateTime now = DateTime.now();
		assertEquals("3 gün önce", DateUtil.relativeDate(c, now.minusDays(3)));
		assertEquals("1 hafta önce", DateUtil.relativeDate(c, now.minusDays(10)));
		assertEquals("1 yıl önce", DateUtil.relativeDate(c, now.minusMonths(14)));
		assertEquals("5 dakika önce", DateUtil.relativeDate(c, now.minusMinutes(5)));
		// The extra minute keeps the gap above two hours, because the clock has moved on by the
		// time relativeDate reads it; exactly two hours would already be slightly less.
		assertEquals("2 saat sonra", DateUtil.relativeDate(c, now.plusHours(2).plusMinutes(1)));
		assertEquals("2 ay sonra", DateUtil.relativeDate(c, now.plusMonths(2).plusDays(1)));
		assertEquals("şimdi", DateUtil.relativeDate(c, now.minusSeconds(20)));
		assertEquals("", DateUtil.relativeDate(c, null));
	}
}
