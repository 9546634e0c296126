/*
 * Shows the current user's name, avatar and a QR code built from a profile URL that carries the
 * user's id and URL-encoded name. onCreate binds the views, closes the screen when there is no
 * user, builds the content string and starts CodeTask. CodeTask makes the bitmap off the main
 * thread and sets it on codeView. The shared image loader is paused and resumed with the activity.
 */
package com.minonix.iportal.my;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.zxing.encoding.QRCodeEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyCodeActivity extends SudyActivity{

	private TextView nameView;
	private ImageView headView;
	private ImageView codeView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_code);
		initActionBar();
		nameView = (TextView)findViewById(R.id.my_code_name);
		headView = (ImageView)findViewById(R.id.my_code_head);
		codeView = (ImageView)findViewById(R.id.my_code_qr);
		User user = SeuMobileUtil.getCurrentUser();
		// Without a user there is nothing to encode, so the screen closes, and return stops the
		// lines below from using a null user.
		if(user==null){
			finish();
			return;
		}
		// If encoding fails, this empty default is what CodeTask receives.
		String content = "";
		try {
			// Encoding keeps spaces, ampersands or non-ASCII characters in the name from breaking
			// the query. For example, id 7 and name "Li Lei" give "?userId=7&userName=Li+Lei"
			// after the base URL.
			content = Urls.PERSON_QRCODE_CONTENT+"?userId="+user.getId()+"&userName="+URLEncoder.encode(user.getUserName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		ShowHeadUtil.getInstance(this).showIndexHead(user, headView);
		nameView.setText(user.getUserName());
		// Arguments are positional: the content first, then the id as a string.
		new CodeTask().execute(content,user.getId()+"");
		
	}
	
	/**
	 * 后台生成二维码图片
	 *
	 */
	class CodeTask extends AsyncTask<Object, Object, Bitmap>{

		@Override
		protected Bitmap doInBackground(Object... params) {
			// The casts depend on the argument order used in onCreate.
			String content = (String)params[0];
			String userId = (String)params[1];
			return QRCodeEvents.loadQRcode(content,userId);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// This runs on the main thread, where the view may be updated.
			codeView.setImageBitmap(result);
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Bound to the action bar's left button.
	 */
	private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的二维码", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This pairs with the pause in onPause.
		ImageLoader.getInstance().resume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
}
