/*
 * Checks that a boot-completed broadcast makes the app start HttpService and send a JPush
 * registration-id broadcast.
 */
package com.minonix.iportal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.service.httpserver.HttpService;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(IPortalTestRunner.class)
public class BootReceiverTest {

	// 开机广播（清单里的接收器）：重启本地 HTTP 服务并重新注册推送
	@Test
	public void bootRestartsLocalServerAndPush() {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing both queues first means only what the boot broadcast causes is seen.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper runs the receiver and whatever it posts before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HttpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Any broadcast carrying the JPush registration action counts, wherever it falls in the
		// list.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> JPushInterface.ACTION_REGISTRATION_ID.equals(i.getAction())));
	}
}
