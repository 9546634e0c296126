package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SettingManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogVideoActivityTest {

	/** After a segment is recorded, 放弃 keeps the videos sent earlier, which were renamed into the same folder. */
	@Test
	public void givingUpKeepsTheSentVideos() throws Exception {
		File sent = new File(SettingManager.DIALOG_FILE_PATH, "12345.mp4");
		sent.getParentFile().mkdirs();
		Files.write(sent.toPath(), new byte[] { 1, 2, 3 });
		DialogVideoActivity v = Robolectric.buildActivity(DialogVideoActivity.class).setup().get();
		SurfaceView surface = (SurfaceView) v.findViewById(R.id.surfaceView);
		for (SurfaceHolder.Callback c : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder()); // the preview surface comes up
		View record = v.findViewById(R.id.record);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		long t0 = System.currentTimeMillis();
		AppTestSupport.waitFor(() -> System.currentTimeMillis() - t0 > 1200); // held past the 1 s minimum
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		v.findViewById(R.id.close).performClick();
		Shadows.shadowOf(v.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.give_up).performClick();
		assertTrue(v.isFinishing());
		assertTrue(sent.exists());
	}
}
