/*
 * Starts every activity declared in the manifest under Robolectric, through create, start, resume,
 * visible, pause, stop and destroy, and collects each throwable into one failure report. intent
 * builds each launch intent from the CALLERS table plus a few object or list extras that specific
 * activities expect. The single test first starts the server with a popup box configured, logs in,
 * and seeds database rows, a preference and a bound WifiProcess so list screens and services have
 * data. Activities that log the user out are run last, and the user is logged back in whenever a
 * start leaves no current user.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.minonix.iportal.server.PortalServer;

import android.content.ComponentName;
import android.widget.EditText;

import com.minonix.iportal.app.publisharticle.PublishArticleActivity;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.image.ImageFile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(IPortalTestRunner.class)
public class ManifestActivitiesTest {

	/** Extras the callers pass: "Activity key=value key=value", values as the callers type them (strings unless noted). */
	private static final String[] CALLERS = {
			"TempNewsMainActivity siteId=L1 siteName=校园新闻",
			"MsgClusterSettingActivity targetId=b:1 targetName=群",
			"DialogClusterAlbumAddActivity boxId=1 albumId=0",
			"DialogClusterAlbumPictureActivity boxId=1 albumId=1 currentPhotoId=1",
			"DialogClusterAlbumUploadActivity boxId=1 albumId=1",
			"DialogClusterAlbumUploadListActivity boxId=1 albumId=1",
			"DialogClusterAlbumActivity boxId=1 albumId=1",
			"DialogClusterAlbumListActivity boxId=1",
			"DialogFileDetailActivity chatId=1",
			"DialogMapDetailActivity chatId=1",
			"DialogPersonActivity targetId=u:2 targetName=李四",
			"DialogPersonDetailActivity targetId=u:2 targetName=李四",
			"DialogClusterActivity targetId=b:1 targetName=群",
			"DialogFileNetDetailActivity chatId=1",
			"DealFriendRequestActivity fromUserId=u:2 fromUserName=李四 myReason=你好 chatId=1 categoryId=-1",
			"FriendRequestStateActivity fromUserId=u:2 fromUserName=李四 myReason=你好 chatId=1 categoryId=-1",
			"MsgFriendsAddConfirmActivity userId=L2 userName=李四 from=ContactSomeOneDetailActivity",
			"GroupMsgDetailAcitivity gid=1",
			"SelectTypeSharePopupWindow option=I4 linesSelect=2",
			"ArticleDetailSimpleActivity articleId=L1",
			"RssArticleManageActivity siteId=L1 siteName=校园新闻 currentColumnId=L1 currentColumnName=要闻",
			"ChooseImageActivity limitCount=I9",
			"MsgCluster2MemberSearchActivity searchContent=李",
			"DialogPictureActivity chatId=1 type=0",
			"ArticleCommentActivity articleId=L1 siteId=L1 commentNeedConfirm=I0 commentState=I1",
			"ArticleDetailNoExtraActivity articleId=L1 siteId=L1 siteName=校园新闻 articleUrl= articleTitle=新闻 commentNeedConfirm=I0 commentState=I1",
			"NewsRssActivity currentParentColumnId=L1 siteId=L1 siteName=校园新闻",
			"DialogRefSelectConvActivity isNative=I1",
			"GroupMsgEditContentActivity fromType=sendAgain sender=uc_u:(1)张三 receivers=[\"uc_u:(2)李四\"] receiversName=李四",
	};

	/**
	 * An entry matches when the full class name ends with "." plus its first word, so only an
	 * exact simple name matches, not a longer one ending the same way.
	 */
	private static Intent intent(String name) throws Exception {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		for (String line : CALLERS) {
			// Entries are split on single spaces, so no value in CALLERS may contain a space.
			String[] w = line.split(" ");
			if (name.endsWith("." + w[0])) {
				for (int i = 1; i < w.length; i++) {
					// The key is everything before the first '=' and the value the rest, so a
					// value may be empty, as articleUrl= gives "".
					String k = w[i].substring(0, w[i].indexOf('=')), v = w[i].substring(k.length() + 1);
					// Prefixed values are typed: "L1" puts the long 1 and "I0" the int 0; anything
					// else, such as "b:1" or a plain "1", stays a String, so chatId=1 is passed as
					// "1".
					if (v.matches("L\\d+")) intent.putExtra(k, Long.parseLong(v.substring(1)));
					else if (v.matches("I\\d+")) intent.putExtra(k, Integer.parseInt(v.substring(1)));
					else intent.putExtra(k, v);
				}
			}
		}
		// These objects are built for every name but attached only for the three file-detail
		// activities below; the one ChatFile backs both the GroupFile and the ChatDocument.
		ChatFile f = new ChatFile();
		f.setName("a.txt");
		f.setFormat("txt");
		f.setPath("/sdcard/a.txt");
		f.setResId("1");
		GroupFile gf = new GroupFile();
		gf.setFileId("1");
		gf.setName("a.txt");
		gf.setFile(f);
		ChatDocument doc = new ChatDocument();
		doc.setName("a.txt");
		doc.setFile(f);
		Chat chat = new Chat();
		chat.setId("1");
		if (name.endsWith("DialogFileDetailActivity")) intent.putExtra("file", gf);
		if (name.endsWith("DialogFileNetDetailActivity")) intent.putExtra("doc", doc);
		if (name.endsWith("DialogFileNativeDetailActivity")) intent.putExtra("chatFile", f);
		// The whole name must end in one of the three listed simple names followed by Activity.
		if (name.matches(".*(DialogRefSearch|DialogRefSelectConv|MsgCluster2MemberSearch)Activity")) intent.putExtra("refChat", chat);
		if (name.endsWith("ChooseImageActivity")) intent.putExtra("selectImages", new ArrayList<ImageFile>());
		for (String list : new String[] {"selfDesPriviList", "sexPriviList", "dormitoryPriviList"}) // the Update*Activity visibilities
			intent.putExtra(list, new ArrayList<com.minonix.iportal.my.AttributesItem>());
		if (name.endsWith("NewsRssActivity")) intent.putExtra("horArray", new ArrayList<Column>());
		if (name.endsWith("SaveArticleMenuWindow")) intent.putExtra(PublishArticleActivity.FOLDER, new Folder());
		return intent;
	}

	/**
	 * Types the credentials, clicks login and waits until a current user exists; the returned
	 * activity serves as InitUtil's context.
	 */
	private static LoginActivity login() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password_login)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		AppTestSupport.waitFor(() -> SeuMobileUtil.getCurrentUser() != null);
		return login;
	}

	/**
	 * Any Throwable, errors and class-loading failures included, is caught and recorded, so one
	 * broken screen does not stop the rest.
	 */
	private static void start(ActivityInfo info, StringBuilder failures) {
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent(info.name));
			// api.LoginActivity finishes in onCreate when no caller waits for a result, so
			// MainActivity is set as its calling activity to let it run the full lifecycle.
			if (info.name.endsWith("api.LoginActivity")) shadowOf(c.get()).setCallingActivity(new ComponentName(info.packageName, MainActivity.class.getName()));
			c.create();
			if (!c.get().isFinishing()) { // Android 不再启动 onCreate 里已结束的界面
				c.start().postCreate(null).resume().visible();
				c.pause().stop();
			}
			// destroy runs whether or not the activity finished during create.
			c.destroy();
		} catch (Throwable e) {
			StringWriter w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			String s = w.toString();
			// Each stack trace is cut to its first 3000 characters so one failure cannot swamp the
			// report; each entry starts on a "###" line with the class name.
			failures.append("\n### ").append(info.name).append(": ").append(s.length() > 3000 ? s.substring(0, 3000) : s);
		}
	}

	// 清单中的每个界面都能以调用方传的参数启动并加载布局
	@Test
	public void everyManifestActivityStarts() throws Exception {
		PortalServer server = AppTestSupport.startServer();
		StringBuilder failures = new StringBuilder();
		int n = 0;
		try {
			// The popup box is added to the server data before the client config is applied, so
			// the applied config carries it.
			server.data.getJSONObject("client").put("popupBox", com.alibaba.fastjson.JSON.parse(
					"{id:'7',title:'迎新',content:'欢迎',disappearType:'auto',showTime:3,showCount:0}"));
			AppTestSupport.applyClientConfig(server);
			AppTestSupport.initDatabase();
			new InitUtil(login()).upgradeAdvertAgent(); // 保存弹屏信息（PopWindowActivity 读取）
			// 列表界面先存下的行：群相册、网络文件、个人属性分类（SelectTypePopupWindow 存）
			GroupAlbum album = new GroupAlbum();
			album.setAlbumId("1");
			album.setBoxId("1");
			album.setSubject("迎新");
			// The album row uses boxId 1 and albumId 1, the same values the album screens get from
			// CALLERS.
			DBHelper.getInstance(AppTestSupport.context()).getGroupAlbumDao().createOrUpdate(album);
			FileItem file = new FileItem();
			file.setId("1");
			DBHelper.getInstance(AppTestSupport.context()).getFileItemDao().createOrUpdate(file);
			PreferenceUtil.getInstance(AppTestSupport.context()).savePersistUser("types_other_attributes", "[{name:'手机'},{name:'自定义'}]");
			// 校园网服务与界面同进程，绑定即得到它的 binder
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(AppTestSupport.context(), WifiProcess.class), Robolectric.setupService(WifiProcess.class).onBind(null));
			// n counts every manifest activity, the deferred ones included.
			ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			List<ActivityInfo> last = new ArrayList<ActivityInfo>();
			for (ActivityInfo info : activities) {
				n++;
				if (info.name.matches(".*\\.(WebViewActivity|ForceOfflineActivity)")) last.add(info); // 退出登录的界面放到最后
				else start(info, failures);
				if (SeuMobileUtil.getCurrentUser() == null) login(); // 有的界面出错时退出登录
			}
			for (ActivityInfo info : last) start(info, failures);
		} finally {
			server.stop();
		}
		// Passing needs an empty report and more than 100 activities seen, so a short activity
		// list also fails; the report is the assertion message.
		assertTrue(failures.toString(), failures.length() == 0 && n > 100);
	}
}
