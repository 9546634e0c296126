package com.minonix.iportal.my;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.Urls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MyEditTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		MyPagesTest.login("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void myQrCodeDecodesToMyCard() throws Exception {
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.right_actionbar_base).performClick();
		MyCodeActivity c = MyPagesTest.next(my, MyCodeActivity.class);
		ImageView qr = (ImageView) c.findViewById(R.id.my_code_qr);
		AppTestSupport.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		assertEquals(Urls.PERSON_QRCODE_CONTENT + "?userId=1001&userName=%E5%BC%A0%E4%B8%89", text);
	}
}
