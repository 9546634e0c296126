/*
 * Tests api.LoginActivity as another app would call it. The main test installs a package whose
 * signature is a certificate from the JDK's default trust store, records it as MicroApp 101 with
 * that certificate's SHA-1, and starts the activity with that package as caller. It then checks
 * the shown app name and button text, the result extras after authorising, and the single
 * validCode request. The other test shows the activity finishes in onCreate when nothing waits for
 * a result.
 */
package com.minonix.iportal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.server.PortalServer;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Another app asks the portal to authorise it (api.LoginActivity): checked by its signature, answered with signed extras. */
@RunWith(IPortalTestRunner.class)
public class ExternalLoginTest {
	private static final String PKG = "com.example.course";
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		AppTestSupport.login("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String hex(String algorithm, byte[] b) throws Exception {
		// Left-pads the digest with zeros to 32 hex digits for MD5 and 40 for any other algorithm
		// (SHA-1's width); signum 1 keeps the BigInteger positive, so leading zero bytes become
		// '0' digits.
		return String.format("%0" + (algorithm.equals("MD5") ? 32 : 40) + "x", new BigInteger(1, MessageDigest.getInstance(algorithm).digest(b)));
	}

	@Test
	public void installedAppWithItsSignatureGetsSignedExtras() throws Exception {
		// the calling app, installed on the phone with some certificate, and known to the portal as app 101
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
		// The first alias of the JDK cacerts store supplies real DER certificate bytes for the
		// Signature.
		byte[] cert = ks.getCertificate(ks.aliases().nextElement()).getEncoded();
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.signatures = new Signature[] {new Signature(cert)};
		shadowOf(AppTestSupport.context().getPackageManager()).installPackage(pi);
		MicroApp app = new MicroApp();
		app.setId(101);
		app.setName("课程表");
		app.setPackageName(PKG);
		// The stored SHA-1 is taken over the same bytes installed as the package signature, so the
		// two agree.
		app.setCertSHA1(hex("SHA-1", cert));
		DBHelper.getInstance(AppTestSupport.context()).getMicroAppDao().create(app);

		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class);
		// The caller is set before setup so onCreate sees it; without one the activity finishes at
		// once, as the last test shows.
		shadowOf(c.get()).setCallingActivity(new ComponentName(PKG, PKG + ".Main"));
		LoginActivity a = c.setup().get();
		assertEquals("课程表", ((TextView) a.findViewById(R.id.external_login_app_text)).getText().toString());
		TextView button = (TextView) a.findViewById(R.id.btn_external_login);
		assertEquals("授权登录", button.getText().toString());
		button.performClick();
		AppTestSupport.waitFor(a::isFinishing);
		Intent result = shadowOf(a).getResultIntent();
		String ts = result.getStringExtra("iportal.timestamp"), nonce = result.getStringExtra("iportal.nonce");
		assertEquals("1001", result.getStringExtra("iportal.uid"));
		// The expected signature is the MD5 of uid, timestamp, nonce and app id joined in that
		// order: "1001" + ts + nonce + "101".
		assertEquals(hex("MD5", ("1001" + ts + nonce + "101").getBytes("UTF-8")), result.getStringExtra("iportal.signature"));
		assertTrue(server.requests("/_app/validCode").size() == 1);
	}

	@Test
	public void startedWithoutWaitingForAResultItJustCloses() {
		assertTrue(Robolectric.buildActivity(LoginActivity.class).create().get().isFinishing()); // Android skips the rest of the start once onCreate finishes
	}
}
