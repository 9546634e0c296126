/*
 * After a first login, finds the DefaultAppInstallActivity intent the login started and runs it.
 * The run must end with four local apps. App 101 must be marked downloaded and package 104 fetched
 * once, while 103 is recorded without a download and with no package request.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(IPortalTestRunner.class)
public class DefaultAppInstallActivityTest extends StandInTest {
	// 首次登录后安装默认应用：有首页卡片的应用和工具应用下载安装，其余只登记
	@Test
	public void firstLoginInstallsTheDefaultApps() throws Exception {
		AppStoreTest.login("zhangsan", "123456");
		Intent next = null;
		// Drains every activity started on the application. The last DefaultAppInstallActivity
		// intent seen is kept.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(DefaultAppInstallActivity.class.getName())) next = i;
		final DefaultAppInstallActivity a = Robolectric.buildActivity(DefaultAppInstallActivity.class, next).setup().get();
		// Polls until four apps exist and package 104 has been requested exactly once, since
		// downloads finish asynchronously.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().countOf() == 4
				&& server.requests("/_app/package/104.zip").size() == 1);
		assertTrue(DBHelper.getInstance(a).getMicroAppDao().queryForId(101L).isDownload());
		assertFalse(DBHelper.getInstance(a).getMicroAppDao().queryForId(103L).isDownload());
		assertEquals(0, server.requests("/_app/package/103.zip").size());
	}
}
