/*
 * Checks that work given to AsyncUtil.execute runs off the main thread, and that
 * AsyncUtil.runOnMainThread from there runs its task on the main looper's thread.
 */
package com.minonix.iportal.service.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.minonix.iportal.IPortalTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Work done off the main thread hands its result back to the UI thread (HTTP and XMPP callbacks rest on it). */
@RunWith(IPortalTestRunner.class)
public class AsyncUtilTest {

	@Test
	public void backgroundWorkDeliversOnMainThread() throws Exception {
		final AtomicReference<Thread> worker = new AtomicReference<Thread>();
		final AtomicReference<Thread> delivered = new AtomicReference<Thread>();
		// Counted down only after the main-thread task is posted, so the test knows the post
		// happened before idling.
		final CountDownLatch posted = new CountDownLatch(1);
		AsyncUtil.execute(new Runnable() {
			public void run() {
				worker.set(Thread.currentThread());
				AsyncUtil.runOnMainThread(new Runnable() {
					public void run() {
						delivered.set(Thread.currentThread());
					}
				});
				posted.countDown();
			}
		});
		// Waits at most 5 s for the worker.
		assertTrue(posted.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), worker.get());
		// The posted task runs only when the main looper is idled, so delivered is set here.
		ShadowLooper.idleMainLooper();
		assertEquals(Looper.getMainLooper().getThread(), delivered.get());
	}
}
