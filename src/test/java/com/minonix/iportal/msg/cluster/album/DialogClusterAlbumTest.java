/*
 * Robolectric tests of the group album screens reached from the group chat window. They cover the
 * album list, creating an album, browsing photos by day, batch delete, upload, editing and
 * deleting an album, and the queue of failed uploads. setUp logs in as zhangsan, opens the window
 * for group 2001 and reports a mobile connection, so the upload steps ask for confirmation first.
 * The helpers chain: albumListFromWindow opens the list through the window's 其他 tab, and album
 * opens the first album from it. Tests then drive dialogs with confirm and check the server's
 * albums array.
 */
package com.minonix.iportal.msg.cluster.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.msg.cluster.ClusterTestSupport;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.server.PortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Albums of group 2001 (zhangsan owns it; album 5001 holds two photos taken on two days). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogClusterAlbumTest {
	private PortalServer server;
	private DialogClusterActivity window;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("zhangsan", "123456");
		window = ClusterTestSupport.openGroup(1001, "2001", "软件工程课程群");
		// The mobile connection makes the upload and save steps show their not-on-Wi-Fi prompt,
		// which confirm then accepts.
		ClusterTestSupport.mobileNetwork();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads group 2001's albums from the server's data on each call, so waits see later changes.
	 */
	private JSONArray albums() {
		return ClusterTestSupport.group(server, "2001").getJSONArray("albums");
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the button handler posted to the main looper before the test
		// continues.
		ShadowLooper.idleMainLooper();
	}

	private DialogClusterAlbumListActivity albumList(Intent i) throws Exception {
		DialogClusterAlbumListActivity a = Robolectric.buildActivity(DialogClusterAlbumListActivity.class, i).setup().get();
		// Lets the list screen's posted loading start before callers wait on its rows.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** 其他 tab → 相册, loaded (header, 开学典礼, footer). */
	private DialogClusterAlbumListActivity albumListFromWindow() throws Exception {
		((RadioGroup) window.findViewById(R.id.dialog_cluster_tabs)).check(R.id.dialog_cluster_tab_other);
		// The album entry exists only after the 其他 tab's view is inflated, so the test waits for
		// it.
		AppTestSupport.waitFor(() -> window.findViewById(R.id.msg_group_other_album_layout) != null);
		window.findViewById(R.id.msg_group_other_album_layout).performClick();
		DialogClusterAlbumListActivity list = albumList(Shadows.shadowOf(window).getNextStartedActivity());
		ListView rows = (ListView) list.findViewById(R.id.group_album_listview);
		AppTestSupport.waitFor(() -> rows.getAdapter().getCount() == 3);
		return list;
	}

	@Test
	public void browsesAndCreatesAlbumsAndKeepsThemPerGroup() throws Exception {
		DialogClusterAlbumListActivity list = albumListFromWindow();
		Intent open = list.getIntent();
		// The action-bar button starts the add screen for a result, and the test builds that
		// screen from the captured intent.
		list.findViewById(R.id.right_actionbar_base).performClick();
		DialogClusterAlbumAddActivity add = Robolectric.buildActivity(DialogClusterAlbumAddActivity.class,
				Shadows.shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		((EditText) add.findViewById(R.id.dialog_group_album_name)).setText("运动会");
		add.findViewById(R.id.right_actionbar_base).performClick();
		// The new album is appended after the seeded one, so it sits at index 1.
		AppTestSupport.waitFor(() -> albums().size() == 2);
		assertEquals("运动会", albums().getJSONObject(1).getString("subject"));
		// offline, another group's album list shows none of these
		Shadows.shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The copied intent keeps the original extras and changes only boxId. With no network,
		// group 2002's list holds just the header and footer, so the count is 2.
		DialogClusterAlbumListActivity other = albumList(new Intent(open).putExtra("boxId", "2002"));
		assertEquals(2, ((ListView) other.findViewById(R.id.group_album_listview)).getAdapter().getCount());
	}

	@Test
	public void browsesPhotosByDayDeletesOneAndUploadsOne() throws Exception {
		DialogClusterAlbumActivity a = album();
		ListView days = (ListView) a.findViewById(R.id.cluster_album_listview);
		// Row 1 is the first day under the header. Tapping the first photo in its grid opens the
		// picture viewer.
		GridView first = (GridView) days.getAdapter().getView(1, null, days).findViewById(R.id.album_gridview);
		first.getAdapter().getView(0, null, first).findViewById(R.id.pic_file_icon).performClick();
		Intent view = Shadows.shadowOf(a).getNextStartedActivity();
		DialogClusterAlbumPictureActivity p = Robolectric.buildActivity(DialogClusterAlbumPictureActivity.class, view).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) p.findViewById(R.id.viewPager);
		pager.setCurrentItem(1 - pager.getCurrentItem()); // swipe to the other photo, then "more"
		// The menu key opens the options screen for the photo now shown. Its photo id must differ
		// from the one the viewer was opened with, which proves the swipe changed the current
		// photo.
		p.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_MENU));
		assertNotEquals(view.getStringExtra("currentPhotoId"), Shadows.shadowOf(p).getNextStartedActivity().getStringExtra("currentPhotoId"));
		a.findViewById(R.id.dialog_group_album_title_right_text).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 批量管理照片
		ShadowLooper.idleMainLooper();
		// The grid is fetched again after batch mode starts. Tapping a photo selects it, and in
		// batch mode the bottom button deletes the selection after confirmation, leaving one
		// photo.
		GridView grid = (GridView) days.getAdapter().getView(1, null, days).findViewById(R.id.album_gridview);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic_file_icon).performClick();
		a.findViewById(R.id.upload_pic_layout).performClick();
		confirm();
		AppTestSupport.waitFor(() -> albums().getJSONObject(0).getJSONArray("photos").size() == 1);

		a.findViewById(R.id.dialog_group_album_title_right_text).performClick(); // 取消 the batch mode
		a.findViewById(R.id.upload_pic_layout).performClick();
		// The upload screen is started for a result and built from the captured intent.
		DialogClusterAlbumUploadActivity u = Robolectric.buildActivity(DialogClusterAlbumUploadActivity.class,
				Shadows.shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		GridView photos = (GridView) u.findViewById(R.id.dialog_group_album_upload_photos);
		photos.performItemClick(null, 0, 0); // the "+" cell
		// The picker's result gives the same temp file as both the thumbnail and the original.
		File pic = jpg("photo");
		Shadows.shadowOf(u).receiveResult(Shadows.shadowOf(u).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("thumbUrl", pic.getPath()).putExtra("oriUrl", pic.getPath()));
		u.findViewById(R.id.right_actionbar_base).performClick();
		confirm(); // not on Wi-Fi: continue
		// Two photos again once the upload completes.
		AppTestSupport.waitFor(() -> albums().getJSONObject(0).getJSONArray("photos").size() == 2);
	}

	/** 相册 row 开学典礼 opened from the list, its two days loaded (header, two days, footer). */
	private DialogClusterAlbumActivity album() throws Exception {
		// Position 1 is the first row after the header, the only album.
		DialogClusterAlbumListActivity list = albumListFromWindow();
		((ListView) list.findViewById(R.id.group_album_listview)).performItemClick(null, 1, 0);
		DialogClusterAlbumActivity a = Robolectric.buildActivity(DialogClusterAlbumActivity.class,
				Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
		ListView days = (ListView) a.findViewById(R.id.cluster_album_listview);
		AppTestSupport.waitFor(() -> days.getAdapter().getCount() == 4);
		return a;
	}

	/**
	 * Writes the text's bytes to a new temp .jpg file; the bytes are not image data.
	 */
	private static File jpg(String content) throws Exception {
		File f = File.createTempFile("album", ".jpg");
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	/**
	 * The photos of the first album in group 2001.
	 */
	private JSONArray photos() {
		return albums().getJSONObject(0).getJSONArray("photos");
	}

	@Test
	public void editsTheAlbumsNameAndCoverThenDeletesIt() throws Exception {
		DialogClusterAlbumActivity a = album();
		// The title's right-hand text opens an options dialog, and item 0 starts the edit screen.
		a.findViewById(R.id.dialog_group_album_title_right_text).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 编辑相册
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		// The controller is kept so this edit screen can be paused later.
		ActivityController<DialogClusterAlbumAddActivity> c =
				Robolectric.buildActivity(DialogClusterAlbumAddActivity.class, i).setup();
		DialogClusterAlbumAddActivity edit = c.get();
		EditText name = (EditText) edit.findViewById(R.id.dialog_group_album_name);
		// The edit screen is prefilled with the album's current name.
		assertEquals("开学典礼", name.getText().toString());
		name.setText("开学典礼合影");
		// The cover picker returns a realUrl. Saving and confirming uploads it as a new photo
		// marked as the cover.
		edit.findViewById(R.id.dialog_group_album_cover_layout).performClick();
		Shadows.shadowOf(edit).receiveResult(Shadows.shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("realUrl", jpg("cover").getPath()));
		edit.findViewById(R.id.right_actionbar_base).performClick();
		confirm(); // not on Wi-Fi: continue
		AppTestSupport.waitFor(() -> edit.isFinishing());
		assertEquals("开学典礼合影", albums().getJSONObject(0).getString("subject"));
		// Three photos now: the two seeded ones plus the cover, appended at index 2.
		assertEquals(3, photos().size());
		assertEquals(1, photos().getJSONObject(2).getIntValue("isCover")); // the uploaded cover
		// The first edit screen is paused before a second one is built from the same intent to
		// delete the album.
		c.pause();
		DialogClusterAlbumAddActivity again = Robolectric.buildActivity(DialogClusterAlbumAddActivity.class, i).setup().get();
		again.findViewById(R.id.dialog_group_album_delete).performClick();
		confirm();
		AppTestSupport.waitFor(() -> again.isFinishing());
		// After the delete is confirmed, the group has no albums. The screen returns to the album
		// list, and masking the flags checks that CLEAR_TOP is set.
		assertEquals(0, albums().size());
		Intent back = Shadows.shadowOf(again).getNextStartedActivity();
		assertEquals(DialogClusterAlbumListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void failedUploadsWaitInTheQueueToBeRetriedOrCancelled() throws Exception {
		DialogClusterAlbumActivity a = album();
		// With a limit of zero, both uploads below fail.
		server.data.put("imFileLimit", 0); // the size check fails
		a.findViewById(R.id.upload_pic_layout).performClick();
		ShadowActivity.IntentForResult up = Shadows.shadowOf(a).getNextStartedActivityForResult();
		DialogClusterAlbumUploadActivity u = Robolectric.buildActivity(DialogClusterAlbumUploadActivity.class, up.intent).setup().get();
		((GridView) u.findViewById(R.id.dialog_group_album_upload_photos)).performItemClick(null, 0, 0);
		// Two ImageFile entries whose thumbnail path equals the file path, delivered together as
		// selectImages.
		ArrayList<ImageFile> two = new ArrayList<>();
		for (String s : new String[] { "first", "second" }) {
			two.add(new ImageFile(jpg(s).getPath()));
			two.get(two.size() - 1).setThumbPath(two.get(two.size() - 1).getPath());
		}
		Shadows.shadowOf(u).receiveResult(Shadows.shadowOf(u).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selectImages", two));
		u.findViewById(R.id.right_actionbar_base).performClick();
		confirm();
		Dao<AlbumPicture, String> dao = DBHelper.getInstance(a).getAlbumPictureDao();
		// Both queued pictures must reach state 3 in the local AlbumPicture table before the queue
		// screen is checked.
		AppTestSupport.waitFor(() -> dao.queryForEq("state", 3).size() == 2);
		// Delivers an OK result with no data for the upload request.
		Shadows.shadowOf(a).receiveResult(up.intent, Activity.RESULT_OK, null);
		// The right-hand title image opens the upload queue screen.
		a.findViewById(R.id.dialog_group_album_title_right_image).performClick();
		DialogClusterAlbumUploadListActivity q = Robolectric.buildActivity(DialogClusterAlbumUploadListActivity.class,
				Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) q.findViewById(R.id.group_album_listview);
		assertEquals(4, rows.getAdapter().getCount()); // header, two failed uploads, footer
		// Each queued row offers 重试.
		for (int n = 1; n <= 2; n++)
			assertEquals("重试", ((TextView) rows.getAdapter().getView(n, null, rows)
					.findViewById(R.id.item_group_album_upload_tip)).getText().toString());
		// 20 << 20 is 20 × 1,048,576 = 20,971,520 bytes, so the retried upload passes the size
		// check.
		server.data.put("imFileLimit", 20 << 20);
		rows.performItemClick(null, 1, 0); // retry the first
		confirm();
		// A successful retry adds a third photo and drops its row, leaving three rows.
		AppTestSupport.waitFor(() -> photos().size() == 3 && rows.getAdapter().getCount() == 3);
		// Long-pressing and confirming cancels the remaining upload, so only the header and footer
		// remain and no local row has a state other than 0.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0); // cancel the other
		confirm();
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals(0, dao.queryBuilder().where().ne("state", 0).query().size());
		// The cancelled picture never reached the server, so there are still three photos.
		assertEquals(3, photos().size());
	}
}
