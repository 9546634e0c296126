/*
 * Offers three choices: take a photo, pick images, or cancel. A single pick (limitCount 1) runs
 * ImageChooserManager with request code 294 for the camera or 291 for the gallery. Any other
 * limitCount opens ChooseImageActivity with code 5021 and returns its selectImages unchanged. If
 * the caller passed a JS callback key, the chosen image goes to that callback as a JSON payload;
 * otherwise its paths are returned as result extras. chooserType and filePath are saved in
 * instance state so the chooser can be rebuilt after the activity is recreated.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.image.ChooseImageActivity;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectArticlePicWindow extends SudyActivity implements ImageChooserListener{
	private RadioButton takePic;
	private RadioButton pickPic;
	private RadioButton cancel;
	/**
	 * Holds the request code of the last chooser started (291 or 294), which is reused when the
	 * manager is rebuilt.
	 */
	private int chooserType;  //图片获取类型
	/**
	 * Value returned by choose(), later passed to reinitialize after recreation.
	 */
	private String filePath;
	private ImageChooserManager imageChooserManager;
	
	private JsCall.Callback callback;//回调方法
	/**
	 * Stays 1 when there are no extras or no limitCount extra, which selects the single-image
	 * chooser.
	 */
	private int limitCount=1;
	
	private ArrayList<ImageFile> selectImages;//已经选择的图片信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		if(this.getIntent()!=null&&this.getIntent().getExtras()!=null){
			String key=(String)this.getIntent().getExtras().get("jsKey");
			if(key!=null){
				// When a callback is found, onImageChosen sends the image to it instead of calling
				// setResult.
				this.callback=(JsCall.Callback)ParameterPipe.takeParam(key);
			}
			limitCount=this.getIntent().getIntExtra("limitCount", 1);
			// May be null; it is only forwarded to ChooseImageActivity.
			selectImages=(ArrayList<ImageFile>) getIntent().getExtras().get("selectImages");
		}
		setContentView(R.layout.select_photo_dialog);
		SeuUtil.hideActionBar(this);
		takePic=(RadioButton)findViewById(R.id.btn_take_photo_my);
		pickPic=(RadioButton)findViewById(R.id.btn_pick_photo_my);
		cancel=(RadioButton)findViewById(R.id.btn_cancel_my);
		takePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBtn(1);
			}
		});
		pickPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBtn(2);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBtn(3);
			}
		});
	}
	
	/**
	 * 1 takes a photo, 2 picks, 3 cancels; any other value does nothing.
	 */
	private void clickBtn(int checkedId){
		switch (checkedId) {
		case 1:
			takePicture();
			break;
		case 2:
			chooseImage();
			break;
		case 3:
			finish();
			break;
		}
	}

	//选取照片
	private void chooseImage(){
		if(limitCount==1){
			chooserType = 291;
			// The request code equals chooserType so that onActivityResult can match the reply.
			imageChooserManager = new ImageChooserManager(this, 291, SettingManager.FILE_PATH_TEMP, true);
			imageChooserManager.setImageChooserListener(this);
			try { 
				// Failures are only logged, and the window stays open.
				filePath = imageChooserManager.choose();
			} catch (IllegalArgumentException e) { 
				e.printStackTrace();
				SeuLogUtil.error(e);
			} catch (Exception e) { 
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}else{
			Intent intent=new Intent(this, ChooseImageActivity.class);
			intent.putExtra("limitCount", limitCount);
			intent.putExtra("selectImages", selectImages);
			this.startActivityForResult(intent, 5021);
		}
	}
	
	//拍照
	private void takePicture(){
		chooserType = 294;
		imageChooserManager = new ImageChooserManager(this, 294, SettingManager.FILE_PATH_TEMP, true);
		imageChooserManager.setImageChooserListener(this);
		try { 
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) { 
			e.printStackTrace();
			SeuLogUtil.error(e);
		} catch (Exception e) { 
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled chooser leaves this window open. After
		// recreation the manager is null and is rebuilt from the saved chooserType and filePath
		// before submit.
		if ((resultCode == RESULT_OK) && ((requestCode == 291) || (requestCode == 294))) {
			if(imageChooserManager == null) { 
				reinitializeImageChooser(); 
			}
			imageChooserManager.submit(requestCode, data);
		}else if (resultCode == RESULT_OK && requestCode == 5021) {
			// Expects data with extras; the list is passed back to this window's caller unchanged.
			ArrayList<ImageFile> selectImages=(ArrayList<ImageFile>) data.getExtras().get("selectImages");
			Intent intent=new Intent();
			intent.putExtra("selectImages", selectImages);
			this.setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType, SettingManager.FILE_PATH_TEMP, true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values are needed by reinitializeImageChooser if the process is recreated while the
		// chooser is open.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("chooser_type")) { 
				chooserType = savedInstanceState.getInt("chooser_type"); 
			} 
			if(savedInstanceState.containsKey("media_path")) {
				filePath = savedInstanceState.getString("media_path");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// The chooser may call back off the main thread, so finishing and setting results are
		// posted to the UI thread.
		runOnUiThread (new Runnable() {
			@Override 
			public void run() {
				// A null image does nothing, and the window stays open.
				if(image != null) {
					if(callback!=null){
						Bitmap bitmap=null;
						try {
							JSONObject jsonObj=new JSONObject();
							// pic holds a data URI of the compressed small thumbnail, and fileName
							// is the current millisecond count followed by .jpg.
							bitmap=ImageUtil.compress(image.getFileThumbnailSmall());
							jsonObj.put("pic","data:image/gif;base64,"+ImageUtil.imgToBase64(bitmap));
							jsonObj.put("fileName", System.currentTimeMillis()+".jpg");
							JsCall.Result result=new JsCall.Result(1,null,jsonObj);
							callback.sendResult(result);
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						} finally{
							// The bitmap is recycled even when building the JSON fails.
							if(bitmap!=null){
								bitmap.recycle();
							}
						}
					}else{
						// Returns three paths: the small thumbnail, the larger thumbnail, and the
						// original file.
						Intent data=new Intent();
						data.putExtra("thumbUrl", image.getFileThumbnailSmall());
						data.putExtra("realUrl", image.getFileThumbnail());
						data.putExtra("oriUrl", image.getFilePathOriginal());
						SelectArticlePicWindow.this.setResult(RESULT_OK, data);
					}
					// The window closes on both branches, including after a JSONException, in
					// which case the callback gets nothing.
					SelectArticlePicWindow.this.finish();
				}
			}
		});
	}

	@Override
	public void onError(String reason) {
		// Errors are only logged, and the window stays open.
		Log.e(TAG, "reason:" + reason);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
