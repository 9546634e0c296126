/*
 * Shows the logged-in user's chat file attachments in an expandable list, grouped either by office
 * format or by age. For the "全部" category, the first time the view is built, it posts a
 * document-list query to the server, saves each returned entry into the local ORMLite FileItem
 * table and then rebuilds the list from that table; any other category reads only the table.
 * initData clears the shared lists, derives fileType from the category name, creates the empty
 * groups, queries matching rows newest first, fills the groups and drops the empty ones. While
 * resumed it listens for download progress and bus events: delete events rebuild the list and edit
 * events only refresh it.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for one file category, named by sortName. Its groups live in fileSortList, which the
 * adapter displays.
 */
@SuppressLint("DefaultLocale")
public class MsgFileNetFragment extends SudyFragment {
	
	private SherlockFragmentActivity mCtx;
	private ExpandableListView mLvFile;
	/**
	 * Category label taken from the fragment arguments in onAttach. initData replaces null with
	 * "文档" before deriving fileType.
	 */
	private String sortName = "全部";		//判断是word还是图片
	/**
	 * Derived from sortName in initData. An empty string means the database query is not filtered
	 * by fileType.
	 */
	private String fileType = null;
	/**
	 * Passed to the adapter, and set to true only for the "图片" category.
	 */
	private boolean isPicFile = false;
	public MsgFileNetSortAdapter fileSortAdapter;
	/**
	 * The adapter is built on this same list object, so initData clears and refills it in place
	 * and then calls notifyDataSetChanged.
	 */
	public ArrayList<FileSortItem> fileSortList = new ArrayList<FileSortItem>();	//文件分组的list
	private List<FileItem> fileItemList = new ArrayList<FileItem>();	//查询到的文件list
	private Dao<FileItem, String> msgFilesDao;
	/**
	 * Maps an office group name to a comma-separated list of lowercase extensions. It is filled in
	 * initFileSortList and read with a substring check in initData.
	 */
	Map<String,String> map = new HashMap<String, String>();
	private GifMovieView emptyView;
	/**
	 * Makes the network fetch happen only on the first onCreateView for "全部". Later view creations
	 * go straight to the local table.
	 */
	private boolean remoteRequest = false;
	
	private DBHelper dbHelper;

	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);
		return dbHelper;
	}

	/**
	 * The label is stored both in the field and in the arguments. onAttach reads it back from the
	 * arguments, so a fragment rebuilt from its arguments keeps its category.
	 */
	public static MsgFileNetFragment newInstance(String sortName) {
		MsgFileNetFragment f = new MsgFileNetFragment();
		f.sortName = sortName;
		Bundle args = new Bundle();
		args.putString("sortName", sortName);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity)activity;		
		if (getArguments() != null)
			sortName = getArguments().getString("sortName");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.activity_msg_wordfile, null);
		initViews(rootview);
		// 判断是否从网络获得数据 全部的时候从网络获得数据
		if(! remoteRequest && sortName.equals("全部")) {
			remoteRequest = true;
			remoteRequest(); 
		} else {
			nativeRequest();
		}
		return rootview;
	}

	private void remoteRequest() {
		getMsgDataFromNet();
	}
	
	private void nativeRequest() {
		initData();
	}
	
	private void initViews(View rootview) {
		mLvFile = (ExpandableListView) rootview.findViewById(R.id.elv_file_view);
		// The empty view starts with the loading animation. initData swaps it for no_content when
		// no group survives.
		emptyView = SeuUtil.setListEmptyView(mCtx, mLvFile, R.drawable.file_loading);
		mLvFile.setGroupIndicator(null);
	}

	/**
	 * Order matters here. The groups and the map must exist before the query results are sorted
	 * into them, and empty groups are removed only after every file has been placed.
	 */
	private void initData() {
		//清空数据
		fileSortList.clear();
		fileItemList.clear();
		//判断文件类型
		if (sortName == null) {
			sortName = "文档";
		}
		
		//根据分类名确定文件类型
		if (sortName.equals("文档")) {
			fileType = FileUtil.OFFICE_FILE_TYPE;
		} else if(sortName.equals("视频")) {
			fileType = FileUtil.VEDIO_FILE_TYPE;
		} else if(sortName.equals("图片")) {
			isPicFile = true;
			fileType = FileUtil.PICTURE_FILE_TYPE;
		} else if(sortName.equals("音乐")) {
			fileType = FileUtil.AUDIO_FILE_TYPE;
		} else if(sortName.equals("全部")) {
			fileType = "";//"全部"的情况下，查表的时候就不进行fileType的判断
		}
		// A new adapter is created on every call, bound to the cleared fileSortList, and it
		// receives the current isPicFile value.
		fileSortAdapter = new MsgFileNetSortAdapter(mCtx, fileSortList,isPicFile);
		mLvFile.setAdapter(fileSortAdapter);
		//初始化分组
		initFileSortList();
		
		try {
			msgFilesDao = getHelper().getFileItemDao();
			QueryBuilder<FileItem, String> databseBuilder = msgFilesDao.queryBuilder();
			// Matches the myId column, which the network path fills from toUserId or fromUserId
			// depending on direction.
			String ownId = "u:"
					+ SeuMobileUtil.getLoginUserId(mCtx);
			if (!fileType.equals("")) {
				// Sorting by timeStamp descending makes each group list its files newest first.
				fileItemList = databseBuilder.orderBy("timeStamp", false).where().eq("fileType", fileType).and().eq("myId", ownId).query();
			} else {
				fileItemList = databseBuilder.orderBy("timeStamp", false).where().eq("myId", ownId).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		//开始分组
		if (fileType.equals(FileUtil.OFFICE_FILE_TYPE)) {
			//分组
			for (FileSortItem fileSortItem : fileSortList) {
				for (FileItem fileItem : fileItemList) {
					// Example: format "DOCX" becomes "docx", which is contained in "doc,docx", so
					// the file joins the WORD group.
					if (map.get(fileSortItem.getSortName()).contains(fileItem.getChatDocument().getFile().getFormat().toLowerCase())) {
						fileSortItem.getFileList().add(fileItem);
					}
				}
			}
			//移除值为空的项
			Iterator<FileSortItem> iterator = fileSortList.iterator();
			while (iterator.hasNext()) {
				FileSortItem fileSortItem = iterator.next();
				if (fileSortItem.getFileList().size() == 0) {
					iterator.remove();
				}
			}
		} else {
			//分组
			for (FileSortItem fileSortItem : fileSortList) {
				String sortName = fileSortItem.getSortName();
				for (FileItem fileItem : fileItemList) {
					// Each file's timestamp is turned into a label relative to now. A file is
					// added only to the group whose name equals that label, so a label that
					// matches no group name leaves the file out of the list.
					String date = DateUtil.dataUtil(fileItem.getTimeStamp(), new Date().getTime());
					if (fileSortItem.getSortName().equals(date)) {
						fileSortItem.getFileList().add(fileItem);
					}
				}
			}
			Iterator<FileSortItem> iterator = fileSortList.iterator();
			while(iterator.hasNext()) {
				FileSortItem item = iterator.next();
				if (item.getFileList().size() == 0) {
					iterator.remove();
				}
			}
		}
		// When every group was removed, the no_content image replaces the loading one.
		if (fileSortList.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_content);
		}
		fileSortAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化已分组的对象
	 */
	private void initFileSortList() {
		// Groups are added in display order: format groups when fileType equals OFFICE_FILE_TYPE,
		// otherwise six age groups. The extension map is filled only in the format case.
		if (fileType.equals(FileUtil.OFFICE_FILE_TYPE)) {
			//初始分组
			FileSortItem wordFileSort = new FileSortItem();
			wordFileSort.setSortName("WORD");
			List<FileItem> wordFileList = new ArrayList<FileItem>();
			wordFileSort.setFileList(wordFileList);
			fileSortList.add(wordFileSort);
			
			FileSortItem excelFileSort = new FileSortItem();
			excelFileSort.setSortName("EXCEL");
			List<FileItem> excelFileList = new ArrayList<FileItem>();
			excelFileSort.setFileList(excelFileList);
			fileSortList.add(excelFileSort);
			
			FileSortItem pptFileSort = new FileSortItem();
			pptFileSort.setSortName("PPT");
			List<FileItem> pptFileList = new ArrayList<FileItem>();
			pptFileSort.setFileList(pptFileList);
			fileSortList.add(pptFileSort);
			
			FileSortItem pdfFileSort = new FileSortItem();
			pdfFileSort.setSortName("PDF");
			List<FileItem> pdfFileList = new ArrayList<FileItem>();
			pdfFileSort.setFileList(pdfFileList);
			fileSortList.add(pdfFileSort);
			
			//初始化文件的文件类型
			map.put("WORD", "doc,docx");
			map.put("EXCEL", "xls,xlsx");
			map.put("PPT", "ppt,pptx");
			map.put("PDF", "pdf");
		} else {
			//初始分组
			FileSortItem todayFileSort = new FileSortItem();
			todayFileSort.setSortName("今天");
			List<FileItem> todayFileList = new ArrayList<FileItem>();
			todayFileSort.setFileList(todayFileList);
			fileSortList.add(todayFileSort);
			
			FileSortItem yesterDayFileSort = new FileSortItem();
			yesterDayFileSort.setSortName("昨天");
			List<FileItem> yesterDayFileList = new ArrayList<FileItem>();
			yesterDayFileSort.setFileList(yesterDayFileList);
			fileSortList.add(yesterDayFileSort);
			
			FileSortItem nearWeekFileSort = new FileSortItem();
			nearWeekFileSort.setSortName("一周内");
			List<FileItem> nearWeekFileList = new ArrayList<FileItem>();
			nearWeekFileSort.setFileList(nearWeekFileList);
			fileSortList.add(nearWeekFileSort);
			
			FileSortItem monthBefore = new FileSortItem();
			monthBefore.setSortName("一周前");
			List<FileItem> monthBeforeList = new ArrayList<FileItem>();
			monthBefore.setFileList(monthBeforeList);
			fileSortList.add(monthBefore);
			
			
			FileSortItem twoMonthBefore = new FileSortItem();
			twoMonthBefore.setSortName("一个月前");
			List<FileItem> oneMonthBeforeList = new ArrayList<FileItem>();
			twoMonthBefore.setFileList(oneMonthBeforeList);
			fileSortList.add(twoMonthBefore);
			
			FileSortItem thirdMonthBefore = new FileSortItem();
			thirdMonthBefore.setSortName("两个月前");
			List<FileItem> twoMonthBeforeList = new ArrayList<FileItem>();
			thirdMonthBefore.setFileList(twoMonthBeforeList);
			fileSortList.add(thirdMonthBefore);
		}
	}

	/**
	 * Registration here is paired with removal in onPause, so progress callbacks and bus events
	 * reach the fragment only while it is resumed. The adapter is refreshed so rows reflect the
	 * current state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		FileDownMngr.getInstance().addListenner(pcListener);
		BusProvider.getInstance().register(this);
		if(null != fileSortAdapter)
			fileSortAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		FileDownMngr.getInstance().removeListenner(pcListener);
		BusProvider.getInstance().unregister(this);
	}
	
	/**
	 * Rows are found by view tags: the url for the progress bar and url + "_fileOpen" for the
	 * status text. Rows with no current view return null and are skipped.
	 */
	FileDownMngr.ProgressChange pcListener = new FileDownMngr.ProgressChange(){

		@Override
		public void onSuccess(String url) {
				ProgressBar pb = (ProgressBar) mLvFile.findViewWithTag(url);
				if(pb != null){
					pb.setVisibility(View.GONE);
				}
				
				 if(fileSortAdapter != null)
					fileSortAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onProgressChange(String url,int process) {
			ProgressBar pb = (ProgressBar) mLvFile.findViewWithTag(url);
			TextView state = (TextView) mLvFile.findViewWithTag(url+"_"+"fileOpen");
			if(pb != null){
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(process);
			}
			if (state != null) {
				// While a download is in progress the status text becomes "取消".
				state.setText("取消");
			}
		}

		@Override
		public void onFailure(String url) {
			// A failed download only shows a toast. The progress bar is left as it is.
			toast("无法连接到服务器，下载失败");
		}
		
	};
	
	@Subscribe
	public void onReciveChat(MsgFilesEditEvent event) {
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MsgFileSelectActivity.fromType == 2) {
					if (null != fileSortAdapter){
						fileSortAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	@Subscribe
	public void onReciveChat(MsgFilesDeleteEvent event) {
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		});
	}
	
	/**
	 * Asks the server for the owner's documents starting at index 0. The owner id uses the same
	 * "u:" prefix as the local query.
	 */
	private void getMsgDataFromNet() {
		RequestParams params = new RequestParams();
		String ownId = "u:"
				+ SeuMobileUtil.getLoginUserId(mCtx);
		params.put("ownerId", ownId);
		params.put("beginIndex", 0);
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.QUERY_DOCUMENT_LIST_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only a result of "1" is parsed. Any other value logs the server's reason
						// and leaves the list unfilled.
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<FileItem> fileLists = new ArrayList<FileItem>();
							for(int l = 0; l < data.length(); l++){
								FileItem fileItem = new FileItem();
								JSONObject userObject = data.getJSONObject(l);
								String content = userObject.getString("content");
								fileItem.setContent(content);
								if (userObject.has("attributes")) {
									fileItem.setAttributes(userObject.getString("attributes"));
								} 
								String timeStamp = userObject.getString("timeStamp");
								fileItem.setTimeStamp(Long.parseLong(timeStamp));
								String msgId = userObject.getString("messageId");
								fileItem.setId(msgId);
								// The format and size come from fileItem.getChatDocument(), which
								// is called only after content and attributes have been set on the
								// item.
								String fileType = FileUtil.fileTypeByPostFix(fileItem.getChatDocument().getFile().getFormat());
								fileItem.setFileType(fileType);
								String fileSize = FileUtil.changeBtoKb(fileItem.getChatDocument().getFile().getSize());
								fileItem.setFileSize(fileSize);
								int inout = Integer.parseInt(userObject.getString("inout"));
								fileItem.setInOut(inout);
								if(inout == 0) {
									// 如果是接收的消息则chaterid = fromid,myid=toid
									fileItem.setMyId(userObject.getString("toUserId"));
									fileItem.setChatterId(userObject.getString("fromUserId"));
									if (userObject.has("fromName")){
										fileItem.setChatterName(userObject.getString("fromName"));
									}
								} else {
									fileItem.setMyId(userObject.getString("fromUserId"));
									fileItem.setChatterId(userObject.getString("toUserId"));
									if (userObject.has("toUserName")){
										fileItem.setChatterName(userObject.getString("toUserName"));
									}
								}
								// Marks the row as coming from the server listing.
								fileItem.setNet(true);
								fileLists.add(fileItem);
							}
							//更新数据库
							try {
								msgFilesDao = getHelper().getFileItemDao();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							// Each row is saved in its own try block, so a row that fails is
							// logged and the remaining rows are still written.
							for (FileItem fileItem : fileLists) {
								try {
									// The messageId set earlier is the row's id, so fetching the
									// same message again updates its stored row instead of adding
									// a duplicate.
									msgFilesDao.createOrUpdate(fileItem);
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
							}
							//数据库更新完成之后，本地进行分组
							nativeRequest();
						}else {
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG,reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// The superclass handler is called after parsing, whether or not the response was
				// usable.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
