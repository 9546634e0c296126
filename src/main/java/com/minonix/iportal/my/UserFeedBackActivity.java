/*
 * Collects a feedback message of up to 200 characters plus picked photos and posts them to the
 * feedback endpoint. dataList backs the photo grid and ends with a plus-tile marker entry (the
 * thumb URL set by initPlus) while there is room for more photos. Tapping that tile opens the
 * picker, and long-pressing a photo asks whether to remove it. On send, local photos are zipped
 * into one temporary file and web addresses go into a JSON array; if any file was zipped, a
 * network check with the total size runs before uploadMethod posts, and the clickable flag blocks
 * repeat sends meanwhile.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedBackActivity extends SudyActivity{
	private EditText feedbackContent;
	private GridView feedbackAddPhoto; //意见反馈增加照片Grid

	private UserFeedBackAddPidAdapter adapter;	//意见反馈Adapter
	private DisplayImageOptions options;
    private TextView submitFeedBack;	//发送意见反馈
    /**
     * Cleared when a send starts and set back on a zip open failure, a failed network check, and
     * request failure, success or cancel, so extra taps while a send is pending do nothing.
     */
    private boolean clickable = true;	//控制按钮点击次数
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>(); //意见反馈图片地址列表
    private ProgressDialog progressDialog;
    /**
     * Starts true; the back handler uses it to decide whether a tap hides the keyboard or closes
     * the screen.
     */
    boolean isOpen = true;	//软键盘是否打开
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		//控件赋值
		feedbackContent = (EditText) findViewById(R.id.feedback_my);
		
		//标题栏
		initActionBar();

        // Passed to the adapter; loading and failed images show the same placeholder, and images
        // are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg) // 设置图片下载期间显示的图片
                .showImageOnFail(R.drawable.app_icon_bg) // 设置图片Uri为空或是错误的时候显示的图片
                .displayer(new SimpleBitmapDisplayer())
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build(); // 创建配置过得DisplayImageOption对象
        
        //初始化GridView
        feedbackAddPhoto = (GridView)findViewById(R.id.feedback_add_photo);
        // Puts the marker into the still empty list, so the grid starts with a single add tile.
        initPlus();        

        //设置适配器
        adapter = new UserFeedBackAddPidAdapter(this,dataList,options);
        feedbackAddPhoto.setAdapter(adapter);
        
        //长按移除图片
        feedbackAddPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				//确认是否删除
				if(!dataList.get(position).getThumbUrl().equals("2130838024")){
					AlertDialog dialog = new AlertDialog.Builder(UserFeedBackActivity.this).create();
					dialog.setTitle("\u63d0\u793a");
					dialog.setMessage("\u60a8\u786e\u5b9a\u8981\u79fb\u9664\u8be5\u56fe\u7247\u5417\uff1f");
					// Both buttons share one listener class, which tells them apart by the which
					// code it receives.
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u786e\u5b9a", new DialogInterfaceOnClickListener(position));
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u53d6\u6d88", new DialogInterfaceOnClickListener(position));
					dialog.show();
				}
				return true;
			}
        	
        });
        feedbackAddPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a tap on the last item while it is the marker opens the picker; taps on
				// photos do nothing.
				if(position == dataList.size() -1 && dataList.get(dataList.size() -1).getThumbUrl().equals("2130838024")){
					// The size counts the plus tile too, e.g. 3 photos plus the tile gives 4, so
					// the picker opens.
					if(dataList.size() <= 8){
						// Rebuilds the current photos, skipping the marker, as ImageFile entries
						// and hands them to the picker with a cap of 8.
						ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
						for(PublishArticleCreatePhoto pc:dataList){
							if(!pc.getThumbUrl().equals("2130838024")){
								ImageFile file = new ImageFile(pc.getOriUrl());
								file.setThumbPath(pc.getThumbUrl());
								selectImages.add(file);
							}
						}
						Intent intent = new Intent(UserFeedBackActivity.this, SelectArticlePicWindow.class);
						intent.putExtra("limitCount", 8);
						intent.putExtra("selectImages", selectImages);
						// Request code 1000 is the one onActivityResult checks for.
						startActivityForResult(intent, 1000);
					}else{
						toast("\u6700\u591a\u53ea\u80fd\u6dfb\u52a0  8  \u5f20\u56fe\u7247\uff01");
					}
				}
			}
        	
        });
        
        //发送意见反馈
        submitFeedBack = (TextView) findViewById(R.id.submit_feed_back);
        submitFeedBack.setOnClickListener(sendListener);
	}
    /**
     * Holds the grid position captured at long-press time; the positive button (which is -1,
     * AlertDialog.BUTTON_POSITIVE) removes that entry, and any other button just closes the
     * dialog.
     */
    private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
    	int position;
    	public DialogInterfaceOnClickListener(int position){
    		this.position = position;
    	}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==-1){
				dataList.remove(position);
				//如果最后一张不为一个加号，那么需要再添加一个加号
				if(!dataList.get(dataList.size() -1).getThumbUrl().equals("2130838024"))
				{
					PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
					btp.setThumbUrl("2130838024");  //设置加号图片
					dataList.add(btp);	//添加一个加号标志
				}
				adapter.notifyDataSetChanged();
			}else{
				dialog.dismiss();
			}		
		}
    }
    
    /**初始化加号*/
	private void initPlus(){
		// onActivityResult also calls this right after clear() so the list restarts from the lone
		// marker.
		if(dataList != null)
		{
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			btp.setThumbUrl("2130838024");  //设置加号图片
			dataList.add(btp);	//添加一个加号标志
		}
	}
	
    /**返回按钮按键回调*/
    private View.OnClickListener backListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// On the first tap isOpen is refreshed from the window's softInputMode, and a
            	// value of 0 counts as the keyboard being open; that tap then hides it and clears
            	// the flag. Once false the flag stays false, so every later tap finishes the
            	// activity.
            	if (isOpen) {
    				isOpen = getWindow().getAttributes().softInputMode == 0;
    			}
            	if (isOpen) {
    				isOpen = false;
    				SoftInputUtil.hideSoftInput(v);
    			} else {
    				finish();
    			}
            }
    };
    /**初始化标题栏*/
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white,
                R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);       
        builder.centerTextViewOptions("\u610f\u89c1\u53cd\u9988 " , 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

        SeuActionBarView actionBar = new SeuActionBarView(this, null);
        actionBar.init(builder);
       CommonActionBar.getInstance().setActionBar(this, actionBar, getResources().getDrawable(R.drawable.actionbar_bg_my));

    }
    /**提交发送按钮点击*/
    private View.OnClickListener sendListener = new View.OnClickListener() {

        @Override 
        public void onClick(View v) {
            SoftInputUtil.hideSoftInput(v);
            // Trimming first means whitespace-only input counts as empty and the 200-character
            // limit applies to the trimmed text.
            String content = feedbackContent.getText().toString().trim();
            if(content == null || content.length() == 0){
                toast("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
                return;
            }else if(content.length() > 200){
            	toast("\u8f93\u5165\u7684\u957f\u5ea6\u8d85\u8fc7\u6700\u5927\u957f\u5ea6");
            	return;
            }else if(clickable){
            	clickable = false;
            	//提交意见反馈信息
            	createFeedBack(content);
            }
        }
    };
    /**创建意见反馈*/
	private void createFeedBack(final String content){
		final JSONArray imageUrls = new JSONArray(); //网络文件
		// The archive always uses the same name, so each send overwrites the last one; its parent
		// folder is created if missing.
		final String filePath = SettingManager.DIALOG_OTHER_APK_PATH+"/tempZipFile.zip";
		final File zipFile = new File(filePath);
		File parentFile = zipFile.getParentFile();
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			// Reset here because no request will run to reset it later.
			clickable = true;
			return;
		}
		boolean hasFile =false;
		long length = 0;
		int count = 0;
		for(PublishArticleCreatePhoto item:dataList){
			if(!TextUtils.isEmpty(item.getRealUrl())){
				if(item.getRealUrl().startsWith("http://")){
					//添加路径
					imageUrls.put(item.getRealUrl());
				}else{
					hasFile = true;
					File file = new File(item.getRealUrl());
					// The summed byte count is later turned into the size shown by the network
					// check.
					length += file.length();
					// count advances for address items too, so entry names follow list position:
					// with an address first and a local file second, the file is stored as
					// feedback2.jpg.
					ZipUtil.zipFiles(file, out, "", "feedback"+(count+1)+".jpg");
				}
				count++;
			}
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// The zip is created and closed even when no local file was found; in that case
		// uploadMethod is told not to attach it and no network check runs.
		if(hasFile){
			final String size = SeuUtil.changeBtoKb(length);
			SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
				
				@Override
				public void checkFail() {
					clickable = true;
				}
				
				@Override
				public void checkDone() {
					// checkFail only re-enables sending, while checkDone posts with the zip
					// attached.
					uploadMethod(true, content, zipFile,imageUrls);
				}
			}, size);			
		}else{
			uploadMethod(false,content,zipFile,imageUrls);
		}
	}

    /**上传意见反馈*/
	private void uploadMethod(boolean hasFile,String content,File zipFile,JSONArray imageUrls){
    	RequestParams params = new RequestParams();
    	params.put("content", content);
    	if(hasFile){
			try {
				FileInputStream inputStream = new FileInputStream(zipFile);
				// The zip stream is keyed by its absolute path, with file name feedback.zip and
				// type application/zip; if opening it fails, the error is logged and the post
				// still goes out with the text and addresses only.
				params.put(zipFile.getAbsolutePath(), inputStream, "feedback.zip", "zipFile","application/zip");
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
    	}
    	// Always sent as the JSON text of the array, e.g. [] when every photo was local.
    	params.put("imageUrls", imageUrls.toString());
		// 设置需要登录
			params.setNeedLogin(true);
			RequestHandle	httpHandler = SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							progressDialog.dismiss();
							super.onFailure(statusCode, headers, throwable, errorResponse);
							clickable = true;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							clickable = true;
							if(response != null){
								try {
									// A result of "1" means success: the text box is cleared and
									// the screen closes. Any other result only logs the reason and
									// keeps the text for another try.
									if(response.getString("result").equals("1")){
										toast("\u611f\u8c22\u60a8\u7684\u53cd\u9988");
										feedbackContent.setText("");
										finish();
									}else{
										SeuLogUtil.error(TAG, response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								}
							}
							progressDialog.dismiss();
							super.onSuccess(statusCode, headers, response);
						}
						@Override
						public void onCancel() {
							clickable = true;
							super.onCancel();
						}
						@Override
						public void onFinish() {
							super.onFinish();
						}

					});
			// The dialog is built after post() returns and gets the request handle; the failure
			// and success callbacks dismiss it, and onPause does too.
			progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, "\u6b63\u5728\u63d0\u4ea4\u3002\u3002\u3002",httpHandler);
	}
    /**选择图片对话框返回*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// A non-empty list from the picker replaces all photos: the list is cleared, the marker
    	// re-added, and each image is inserted just before the marker.
    	if(resultCode == RESULT_OK && requestCode == 1000){
			if(intent != null){
				ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) intent.getExtras().get("selectImages");
				if(selectImages != null  && selectImages.size() > 0){
					dataList.clear();
					initPlus();
					for(ImageFile file:selectImages){
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(file.getThumbPath());
						// The thumbnail path is stored as the real URL, so the thumbnail file is
						// what gets zipped on send.
						pacp.setRealUrl(file.getThumbPath());
						pacp.setOriUrl(file.getPath());
						dataList.add(dataList.size()-1,pacp);//向倒数第二个位置添加
						// Past 8 items the last entry is dropped: 7 photos plus the tile is 8, and
						// adding an eighth photo gives 9, so the tile goes and no further photos
						// can be added until one is removed.
						if(dataList.size() > 8){
							dataList.remove(dataList.size()-1);
						}
					}
				}else{
					// Without a list, a single image is read from separate extras; here too the
					// thumbnail path is stored as the real URL.
					String  thumbUrl = intent.getStringExtra("thumbUrl"),realUrl = intent.getStringExtra("realUrl"),oriUrl = intent.getStringExtra("oriUrl");
					PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
					pacp.setThumbUrl(thumbUrl);
					pacp.setRealUrl(thumbUrl);
					pacp.setOriUrl(oriUrl);
					dataList.add(dataList.size()-1,pacp);//向倒数第二个位置添加
					if(dataList.size() > 8){
						dataList.remove(dataList.size()-1);
					}
				}
				this.adapter.notifyDataSetChanged();
			}    		
    	}
    }
    @Override
    protected void onPause() {
        // Image loading is paused while the screen is hidden and resumed in onResume, and any open
        // progress dialog is dismissed.
        ImageLoader.getInstance().pause();
        if(progressDialog != null)
        	progressDialog.dismiss();
        super.onPause();
    }
    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume();
        super.onResume();
    }
}
