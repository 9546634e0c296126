/*
 * Checks DateUtil's conversation-list format (clock time today, 昨天 for yesterday, full date for
 * older times) and its relative refresh text.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;

import com.minonix.iportal.IPortalTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Times as the conversation list and the article lists' "last refresh" show them. */
@RunWith(IPortalTestRunner.class)
public class DateUtilTest {

	@Test
	public void conversationListTime() {
		long now = System.currentTimeMillis();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		// Only the hour and minute are zeroed, so one hour back lands between 23:00 and 23:01 of
		// the previous day.
		long yesterday = today.getTimeInMillis() - 3600 * 1000L;
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), DateUtil.getDateStr3(now));
		assertEquals("昨天", DateUtil.getDateStr3(yesterday));
		// 400 days is more than any year, so the date always falls in an earlier year and the full
		// date is expected.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - 400 * 86400000L)),
				DateUtil.getDateStr3(now - 400 * 86400000L));
	}

	@Test
	public void articleListRefreshTime() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", DateUtil.getDateStr(DateUtil.convertDateToString(new Date(now))));
		// 301 seconds is 5 minutes 1 second, shown as 5分钟前 after the round trip through
		// convertDateToString.
		assertEquals("5分钟前", DateUtil.getDateStr(DateUtil.convertDateToString(new Date(now - 301 * 1000L))));
	}
}
