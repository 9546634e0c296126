/*
 * Shows the files of one group as a list. When the view is created it posts the group's box id to
 * the file-list URL, parses the "data" array of a successful reply into GroupFile objects and
 * refreshes the adapter that shares the files list. Tapping a row opens a detail screen for that
 * file, and returning from it redraws the list. While the fragment is resumed, a listener on the
 * shared download manager finds row views tagged with a download name and updates their progress
 * bar and open button.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterFileFragment extends SudyFragment{
	private String targetId;
	private String targetName;
	private SherlockFragmentActivity mCtx;
	private NewsListView listView;
	private GifMovieView emptyView;
	/**
	 * The fragment owns this list and hands it to the adapter in onCreateView, so the list on
	 * screen changes by filling or clearing it in place and then calling notifyDataSetChanged.
	 */
	private List<GroupFile> files = new ArrayList<GroupFile>();
	private DialogClusterFileAdapter adapter;
	
	/**
	 * targetId is stored as the path of an Address built from mTargetId rather than the raw id,
	 * and that path is what onCreate reads back and the query sends as boxId.
	 */
	public static DialogClusterFileFragment newInstance(String mTargetId, String mTargetName){
		final DialogClusterFileFragment msgFragment = new DialogClusterFileFragment();
		Address address = new Address(mTargetId);
		Bundle args = new Bundle();
		args.putString("targetId", address.getPath());
		args.putString("targetName", mTargetName);
		msgFragment.setArguments(args);
		return msgFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			targetId = args.getString("targetId");
			targetName = args.getString("targetName");
		}
	}
	
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_file, null);
		listView = (NewsListView) view.findViewById(R.id.msg_group_notice_listview);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);//去掉上拉、下拉
		adapter = new DialogClusterFileAdapter(mCtx, files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is shifted down by one, so position 1 opens files.get(0)
				// and position 0 would index -1.
				GroupFile file = files.get(arg2 - 1);
				Intent intent = new Intent(mCtx,DialogFileDetailActivity.class);
				intent.putExtra("chatId", file.getFileId());
				intent.putExtra("file", file);
				// Request code 5008 is matched in onActivityResult to redraw the list on return.
				startActivityForResult(intent, 5008);
			}
			
		});		
		// The empty view starts as a loading animation and is switched to the no-data image only
		// after a successful reply with zero files.
		emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);
		initData();
		
		return view;
	}
	
	private void initData(){
		httpQueryFiles();
	}
	
	private void httpQueryFiles(){
        RequestParams params = new RequestParams();
        params.put("boxId", targetId);
        // Both paging values are sent as 0 on every query, and no further pages are requested
        // here.
        params.put("beginIndex", 0); 
        params.put("count",0);
        SeuHttpClient.getClient().post(Urls.GROUP_QUERY_FILE_LIST_URL, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				 super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The list is cleared before any check, so each reply replaces it rather than
				// adding to it, and a null reply or a failed result leaves it empty.
				files.clear();
				if(response!=null){
					try {
						JSONObject json = new JSONObject(response.toString());
						String result = json.getString("result");
						// Only a result of "1" counts as success; any other value logs the reply's
						// reason and leaves the adapter un-notified.
						if(result.equals("1")){
							JSONArray jsonArray = json.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject fileObj = jsonArray.getJSONObject(i);
								GroupFile file = ReflectUtil.fromJsonString(fileObj.toString(), GroupFile.class);
								files.add(file);
							}
							if(files.size() == 0){
								emptyView.setMovieResource(R.drawable.no_data);
							}
							adapter.notifyDataSetChanged();
						}else{
							String reason = json.getString("reason");
							SeuLogUtil.error(TAG, reason);
						}
						
					} catch (JSONException e) {
						// A missing key or malformed entry stops the loop; files added before it
						// stay in the list, but the adapter is not notified.
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}        	
        });
	}
	
	/**
	 * Registered with the download manager in onResume and removed in onPause, so progress updates
	 * reach the list only while the fragment is resumed. Each callback matches rows by a view tag
	 * derived from the download name, and if no visible row has that tag the call does nothing.
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange(){
		@Override
		public void onSuccess(String name) {
			ProgressBar progressView = (ProgressBar) listView.findViewWithTag(name);
			if(progressView != null){
				// Hides the bar once the download finishes.
				progressView.setVisibility(ProgressBar.GONE);
			}
		}

		@Override
		public void onFailure(String name) {
			// Tells the user the server could not be reached and the download failed; the row's
			// views are left as they were.
			toast("无法连接到服务器，下载失败");
		}

		@Override
		public void onProgressChange(String name, int progress) {
			ProgressBar progressView = (ProgressBar) listView.findViewWithTag(name);
			if(progressView != null){
				progressView.setVisibility(ProgressBar.VISIBLE);
				progressView.setProgress(progress);
			}
			
			// The same row's open button carries the tag name + "_file" (for name "a.pdf" that is
			// "a.pdf_file") and is relabelled Cancel while a download runs.
			TextView fileOpenView = (TextView) listView.findViewWithTag(name+"_"+"file");
			if(fileOpenView != null){
				fileOpenView.setText("取消");
			}
		}
	};
	
	@Override
	public void onResume() {
		BusProvider.getInstance().register(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.resume();
		FileDownMngr.getInstance().addListenner(progressChange);
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.pause();
		FileDownMngr.getInstance().removeListenner(progressChange);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers a redraw, but the file list itself is not queried again.
		if(requestCode == 5008){
			adapter.notifyDataSetChanged();
		}
	}
}
