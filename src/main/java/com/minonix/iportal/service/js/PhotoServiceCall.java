/*
 * Handles the photo service: after a permission check for the calling window, takePicture opens
 * SelectArticlePicWindow and takePhoto opens TakePhotoEmptyActivity, each given the JS callback
 * through ParameterPipe. Results reach the page only through that callback; call itself always
 * returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PhotoServiceCall implements JsCall {

	ImageChooserManager imageChooserManager;
	Callback callback;
	Context mCtx;

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, final Callback callback) {

		if ( !JSCheckPermission.getInstance().hasPermission( webView.getContext(), JSCheckPermission.PermTake_Photo, ((SeuWebView)webView).getCurWindowId() ) ) {
			String permJsCheck = webView.getContext().getResources().getString( R.string.permJsCheck );
			String tip = MessageFormat.format( permJsCheck, "获取图片", JSCheckPermission.PermTake_Photo );
			Result result = new Result( Result.ERROR, tip, null );
			callback.sendResult( result );
		}
		else if ("takePicture".equals(action)) {
			
			Intent intent = new Intent( webView.getContext() ,SelectArticlePicWindow.class);
			// Only the pipe key goes into the intent as jsKey, so the same callback object, not a
			// serialized copy, stays reachable through ParameterPipe.takeParam until it expires.
			String key = ParameterPipe.putParam(callback);
			intent.putExtra("jsKey", key);
			JSUtil.startActivity(webView.getContext(), intent);
		}
		else if ("takePhoto".equals(action)) {
			Intent intent = new Intent( webView.getContext() ,TakePhotoEmptyActivity.class);
			String key = ParameterPipe.putParam(callback);
			System.out.println("---put--key---" + key);
			intent.putExtra("jsKey", key);
			JSUtil.startActivity(webView.getContext(), intent);
		}

		// Unknown actions fall through here without invoking the callback.
		return null;
	}

}
