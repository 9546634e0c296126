/*
 * Lets the user search a locally stored contact directory, and optionally a server, then open,
 * favorite or befriend a result. On create, a worker thread loads every user (or only one
 * department subtree) from the database into tmpUsers and searchUsers. It registers each user with
 * the shared SearchHelper under a running index equal to that user's list position. Typing calls
 * handleSearch; SearchHelper answers through searchResultListener with arrays of name and phone
 * hit indices, and the adapter shows either those hits or the whole list depending on isSearching.
 * A remote search replaces searchUsers with server results, and the next edit restores the local
 * list from tmpUsers. Row buttons send HTTP requests to add a favorite contact or to check and add
 * a friend.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.MyAzView;
import com.zennevio.ec4.util.SearchHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check for toLowerCase calls without a Locale, used on login names and on
 * index letters.
 */
@SuppressLint("DefaultLocale")
public class SearchContactActivity extends SudyActivity {

	/**
	 * MSG_LOADDATA_OK makes the handler attach and refresh the adapter; MSG_LOADDATA_FAIL is sent
	 * when the query fails, and the handler's switch has no case for it.
	 */
	private static final int MSG_LOADDATA_OK = 0;
	private static final int MSG_LOADDATA_FAIL = 1;
	

	private LinearLayout clearsell;
	private EditText textView;

	private DBHelper dbhelper;

	/**
	 * Indices into searchUsers (the cnt values given to addContact) of entries that match by name
	 * and by phone or login; name hits fill the first rows and phone hits follow. They start empty
	 * so the search-mode row count is 0 before any result arrives.
	 */
	private int[] nameHitsArr = new int[0];
	private int[] phoneHitsArr = new int[0];
	/**
	 * Keyed by the same searchUsers index: the text to show in a hit's second line, and the
	 * character positions within it that get coloured red.
	 */
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();

	private ListView listView;
	private SearchResultAdapter srAdapter;
	private TextView azLabel;
	private MyAzView azView;
	/**
	 * Selects what the adapter shows: true means rows are the hit arrays, false means rows are
	 * searchUsers in order.
	 */
	private boolean isSearching = false;
	private TextView totalView;

	private SearchHelper searchHelper;
	/**
	 * Rows backing the adapter; after the local load its order matches SearchHelper's indices, and
	 * a remote search replaces it with server results.
	 */
	private ArrayList<SearchSimpleUser> searchUsers;
	private long myId; // uid of current user

	private OverlayThread overlayThread = new OverlayThread();
	private long deptId;

	/**
	 * True only while remote results are shown; with ContactActivity.fromType 0 it is the only
	 * case where rows show the add-friend button.
	 */
	private boolean remoteSearchTag = false;
	private LinearLayout remoteSearchLayout;
	private DBHelper dbHelper = null;
	private Dao<Friend, Long> friendDao;

	/**
	 * Single holder shared across getView calls and reassigned on each one.
	 */
	ViewHolderUser holder = null;
	/**
	 * Local directory built by loadAllData, kept so that leaving remote results can refill
	 * searchUsers with the list whose order matches the search indices.
	 */
	ArrayList<SearchSimpleUser> tmpUsers = null;

	/**
	 * Set false when a remote search starts; while false, row clicks do nothing. The next text
	 * edit sets it true again.
	 */
	private boolean isLocal = true;
	
	/**
	 * JSON array of favorite contacts, each object carrying an "id"; read from preferences at
	 * start and after the detail screen returns OK, and replaced after a successful add.
	 */
	private String idsNames;

	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {
		@Override
		public void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> subStrings,
				Hashtable<Integer, int[]> matchPositions) {
			// Stores the latest result sets, which getCount, getItem and getView read when the
			// list refreshes.
			nameHitsArr = nameHits;
			phoneHitsArr = phoneHits;
			subStringHash = subStrings;
			matchPosHash = matchPositions;
			srAdapter.notifyDataSetChanged();
			totalView.setText(new StringBuilder(String.valueOf(srAdapter.getCount())).toString());
			
			// Same value as getCount; the list scrolls to the top only when there is at least one
			// row.
			int size = isSearching ? (nameHitsArr.length + phoneHitsArr.length) : searchUsers.size();
			
			if (size > 0)
			{
				listView.setSelection(0);
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Order matters: a pending remote request is cancelled first, then remote results are
		// swapped back for the local list, and only then is the local search run, because hit
		// indices refer to the local list's order.
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				// 0 is the value of View.VISIBLE, so the clear button shows while there is text.
				clearsell.setVisibility(0);
			} else {
				clearsell.setVisibility(View.GONE);
			}

			if (reqHanlder != null) {
				SeuHttpClient.getClient().cancel(reqHanlder);
				isSearchingOnNet = false;
			}
			
			// If remote results are on screen, searchUsers is refilled from tmpUsers so later hit
			// indices point at the right users.
			if(isLocal == false){
				// 网络搜索
				searchUsers.clear();
				searchUsers.addAll(tmpUsers);
				
				srAdapter.notifyDataSetChanged();
			}
				
			isLocal = true;
			
			remoteSearchTag = false;
			azView.setVisibility(View.VISIBLE);
			// An empty or blank string leaves search mode and shows the full list again.
			handleSearch(s.toString());
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the main thread, since the Handler is created with the activity. On any message,
		// text passed in the "searchContent" extra is put into the field; the text watcher then
		// runs a local search on it, and the cursor is moved to the end.
		public void handleMessage(Message msg) {
			// 如果是搜索页面，设置txt收索内容
			if (getIntent().getStringExtra("searchContent") != null) {
				textView.setText(getIntent().getStringExtra("searchContent"));
				//将光标移到文本末尾
				CharSequence text = textView.getText();
			    if (text instanceof Spannable) {
			         Spannable spanText = (Spannable)text;
			         Selection.setSelection(spanText, text.length());

			         }
			}

			switch (msg.what) {
			case MSG_LOADDATA_OK:
				// The adapter is attached only after loading, so its first getView sees a filled
				// list.
				listView.setAdapter(srAdapter);
				srAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private boolean isSearchingOnNet = false;
	private RequestHandle reqHanlder;

	private View.OnClickListener remoteSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isSearchingOnNet blocks a second request while one is pending; it is cleared on
			// parse errors, failure, success with data, a non-"1" result, or when typing cancels
			// the request.
			if (isSearchingOnNet) {
				toast(getResources().getString(R.string.tip_contact_http_searching));
			} else {
				isSearchingOnNet = true;
				String tmpSearchStr = textView.getText().toString().trim();
				if (tmpSearchStr.equals("")) {
					toast(getResources().getString(R.string.tip_contact_search_tip));
					isSearchingOnNet = false;
				} else {
					// The flag makes rows offer add-friend; the A–Z bar is hidden while remote
					// results are shown.
					remoteSearchTag = true;
					azView.setVisibility(View.INVISIBLE);
					remoteSearch(tmpSearchStr);
				}
			}
		}
	};

	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			textView.setText("");
		}
	};

	/**
	 * Lazily fetches the shared DBHelper into dbHelper, the field checkFriend and the adapter's
	 * insert task use; dbhelper, set in onCreate, comes from the same getInstance call.
	 */
	private DBHelper getHelper() {
    	if (dbHelper == null) {
    		dbHelper = DBHelper.getInstance(this);
    	}
    	return dbHelper;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_contact_activity);
		
		// Resizes the window for the keyboard and keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// deptId 0 loads every user; any other value limits the query to that department and its
		// descendants.
		deptId = getIntent().getLongExtra("deptId", 0);
		
		idsNames = PreferenceUtil.getInstance(getApplicationContext())
                .queryPersistUserString("general_contact");

		remoteSearchLayout = (LinearLayout) findViewById(R.id.remote_search_layout);

		// The remote search entry appears only when ContactActivity.fromType is 0, Urls.NeedMsg is
		// nonzero and Urls.NanWaiTeacher is not 1.
		if (ContactActivity.fromType == 0 && Urls.NeedMsg != 0 && Urls.NanWaiTeacher != 1) {
			remoteSearchLayout.setVisibility(View.VISIBLE);
		} else {
			remoteSearchLayout.setVisibility(View.GONE);
		}

		remoteSearchLayout.setOnClickListener(remoteSearchListener);

		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		textView = (EditText) findViewById(R.id.searchtext_sc);
		textView.addTextChangedListener(textWatcher);

		listView = (ListView) findViewById(R.id.listView_sc);
		totalView = (TextView) findViewById(R.id.total_searchcontact);
		dbhelper = DBHelper.getInstance(this);
		searchUsers = new ArrayList<SearchSimpleUser>();
		searchHelper = SearchHelper.getInstance();
		searchHelper.setOnSearchResultListener(searchResultListener);

		// With no current user the activity finishes; srAdapter then stays null, and handleSearch
		// checks for that before doing anything.
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			finish();
		} else {
			myId = user.getId();

			srAdapter = new SearchResultAdapter(this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
					// Maps a list row to a searchUsers index while searching. Example: nameHits
					// {4, 9} and phoneHits {2} give phoneStart 2, so row 1 maps to 9 and row 2
					// maps to phoneHits[0] = 2. The "user" extra is the row id, which the
					// adapter's getItemId makes the userId.
					if(isLocal){
						int personStart = 0;
						int phoneStart = nameHitsArr.length;
	
						// 搜索状态下将列表位置映射为用户下标
						if (isSearching) {
							if (position>=personStart && position<phoneStart) {
								position = nameHitsArr[position - personStart];
							} else if (position>=phoneStart && position - phoneStart < phoneHitsArr.length) {
								position = phoneHitsArr[position - phoneStart];
							}
						}
	
						Intent intent = new Intent(SearchContactActivity.this, ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("fromActivity", "SearchContactActivity");
						intent.putExtra("userName", searchUsers.get(position).userName);
						intent.putExtra("user", id);
	
						// Request code 3030 is what onActivityResult checks before reloading
						// favorites.
						startActivityForResult(intent, 3030);
					}
				}
			});
			azLabel = (TextView) findViewById(R.id.az_letter);
			azView = (MyAzView) findViewById(R.id.myaz_view);
			azLabel.setVisibility(View.INVISIBLE);
			azView.setOnTouchingLetterChangedListener(new MyAzView.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// Shows the touched letter, then hides it 500 ms after the last touch;
					// removing the earlier post restarts the delay.
					azLabel.setText(s);
					azLabel.setVisibility(View.VISIBLE);
					handler.removeCallbacks(overlayThread);
					handler.postDelayed(overlayThread, 500);

					// A result of 0 means either no match or a match in the first row, and in both
					// cases the list is not moved.
					int y = findItemPositionStartWithLetter(s);
					if (y > 0)
						listView.setSelection(y);
				}
			});
			
			SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);
			
			loadAllData();
		}
	}

	/**
	 * search using searchHelper
	 * 
	 * @param key
	 */
	public void handleSearch(String key) {
		// srAdapter is null when onCreate finished early for lack of a user.
		if (srAdapter != null) {
			// Only the blank check uses the trimmed key; searchContact receives the key as typed.
			if (key.trim().length() == 0) { // time to restore all contents
				isSearching = false;
				srAdapter.notifyDataSetChanged();
				totalView.setText(new StringBuilder(String.valueOf(srAdapter.getCount())).toString());
			} else {
				isSearching = true; // set searchTag to true
				searchHelper.searchContact(key);
			}
		}
	}

	/**
	 * search 返回数据集合
	 * 
	 * @param keyword
	 */
	private void remoteSearch(final String keyword) {
		// Marks results as remote from the moment the request is sent, so row clicks stop working
		// straight away.
		isLocal = false;
		
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.setNeedLogin(true);
		// The handle is kept so afterTextChanged can cancel the request when the user types again.
		reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {

			/* JSON对象 */
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						// Result "1" means success; each data entry must carry uid, uname and
						// oname, and uid must parse as a long.
						if (result.equals("1")) {
							searchUsers.clear();
							JSONArray dataList = response.getJSONArray("data");
							String uid = "";
							String uname = "";
							String oname = "";
							if (dataList != null) {
								// This local list hides the tmpUsers field, so the field keeps the
								// local directory that is used for restoring it later.
								ArrayList<SearchSimpleUser> tmpUsers=new ArrayList<SearchSimpleUser>();
								for (int i = 0; i < dataList.length(); i++) {
									JSONObject obj = dataList.getJSONObject(i);
									uid = obj.getString("uid");
									uname = obj.getString("uname");
									oname = obj.getString("oname");

									SearchSimpleUser suser = new SearchSimpleUser();
									suser.userId = Long.parseLong(uid);

									// The current user is left out of the remote results.
									if (myId != suser.userId) {
										suser.userName = uname;
										suser.deptName = oname;
										tmpUsers.add(suser);
									}
								}

								searchUsers = tmpUsers;
								// With isSearching false, the adapter shows the new searchUsers
								// directly and ignores the old hit arrays.
								isSearching = false;
								listView.setAdapter(srAdapter);
								srAdapter.notifyDataSetChanged();
								totalView.setText(new StringBuilder(String.valueOf(srAdapter.getCount())).toString());
								isSearchingOnNet = false;
							}
						} else {
							// Any result other than "1" logs the server's reason and frees the
							// remote search button.
							SeuLogUtil.error(TAG, response.getString("reason"));
							isSearchingOnNet = false;
						}
					} catch (JSONException e) {
						isSearchingOnNet = false;
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isSearchingOnNet = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	@SuppressLint("DefaultLocale")
	private void loadAllData() {
		searchUsers.clear();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives the worker thread a Looper, which Android requires before a Handler can be
				// created on that thread.
				Looper.prepare();
				try {
					tmpUsers = new ArrayList<SearchSimpleUser>();

					// Clears SearchHelper's index so the contacts added below are numbered from 0,
					// matching their positions in tmpUsers.
					searchHelper.resetTree();

					Dao<User, Long> userDao = dbhelper.getUserDao();
					
					String sql = "";
					
					// group by u.id yields one row per user even if they belong to several
					// departments, with a single department name; order by pinyin keeps the A–Z
					// bar's letters in order.
					if(deptId==0){
						sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName from t_m_user u "
								+ "join t_m_dept_user du on du.userId=u.id "
								+ "join t_m_department d on d.id=du.deptId group by u.id order by u.pinyin";
					}else{
						// Matches the department itself or any department whose path contains
						// "/id/"; for example, deptId 12 matches a path such as "/3/12/40/".
						sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName from t_m_user u "
								+ "join t_m_dept_user du on du.userId=u.id "
								+ "join t_m_department d on d.id=du.deptId where d.id=? or d.path like ?"
								+ " group by u.id order by u.pinyin";
					}
					
					int cnt = 0;

					GenericRawResults<String[]> rawResults =null;
					
					if (deptId == 0) {
						rawResults = userDao.queryRaw(sql);
					} else {
						// The selection arguments are given as strings: the id, and the pattern
						// "%/id/%".
						rawResults = userDao.queryRaw(sql, deptId + "", "%/" + deptId + "/%");
					}
					
					for (String[] resultArray : rawResults) {
						SearchSimpleUser su = new SearchSimpleUser();
						// Column indices follow the select list: 0 id, 1 userName, 2 mobilePhone,
						// 3 pinyin, 4 department name, 5 telephone, 6 loginName.
						su.userId = Long.parseLong(resultArray[0]);
						// The current user is skipped only when fromType is nonzero; skipped rows
						// do not advance cnt, so indices stay aligned with tmpUsers.
						if (ContactActivity.fromType != 0 && su.userId == myId) {
							continue;
						}

						su.userName = resultArray[1];
						
						// When NanWaiTeacher is 1, mobile, telephone and login are stored in the
						// masked form, and that masked text is also what phone search matches.
						if(Urls.NanWaiTeacher == 1){
							// 用户手机号码，隐藏显示
							su.phoneStr = SeuUtil
									.getMobileHideStyle(resultArray[2]);
						}else{
							su.phoneStr = resultArray[2];
						}
						
						su.pinyin = resultArray[3];
						su.deptName = resultArray[4];
						
						if(Urls.NanWaiTeacher == 1){
							// 用户固定电话，隐藏显示
							su.telephone = SeuUtil
									.getMobileHideStyle(resultArray[5]);
						}else{
							su.telephone = resultArray[5];
						}
						
						if(Urls.NanWaiTeacher == 1){
							// 用户工号，隐藏显示
							su.loginName = SeuUtil
									.getMobileHideStyle(resultArray[6]);
						}else{
							su.loginName = resultArray[6];
						}
						
						

						// Collects the secondary search strings. Example: a mobile number, no
						// telephone and login "AB12" give {mobile, "ab12"}. If mobile, telephone
						// and login are all null, the array stays null.
						String[] phoneArrays = null;
						String loginLower = su.loginName != null ? su.loginName.toLowerCase() : "";
						if (su.phoneStr != null && su.telephone == null) {
							phoneArrays = new String[] { su.phoneStr,
									loginLower };
						} else if (su.phoneStr == null && su.telephone != null) {
							phoneArrays = new String[] { su.telephone,
									loginLower };
						} else if (su.phoneStr != null && su.telephone != null) {
							phoneArrays = new String[] { su.phoneStr,
									su.telephone, loginLower };
						} else if (su.loginName != null) {
							phoneArrays = new String[] { su.loginName
									.toLowerCase() };
						}

						tmpUsers.add(su);

						// cnt equals su's index in tmpUsers, so hit indices from SearchHelper
						// index searchUsers directly.
						searchHelper.addContact(su.userName, cnt, phoneArrays);

						cnt++;
					}
					rawResults.close();

					// Filled on the worker thread; the count label and adapter are updated
					// afterwards on the UI thread.
					searchUsers.addAll(tmpUsers);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							totalView.setText(new StringBuilder(String.valueOf(searchUsers.size())).toString());
						}
					});
					// The handler runs on the main thread, so the adapter is attached and
					// refreshed there.
					handler.sendEmptyMessage(MSG_LOADDATA_OK);

				} catch (SQLException e) {
					handler.sendEmptyMessage(MSG_LOADDATA_FAIL);
					SeuLogUtil.error(e);
				}

			}
		}).start();
	}

	private int findItemPositionStartWithLetter(String s) {
		// Compares the lowercased letter with the start of each row's pinyin and returns the first
		// matching row, or 0 when none matches.
		String lower = s.toLowerCase();
		for (int i = 0; i < listView.getCount(); i++)
			if (srAdapter.getFirstLetter(i).startsWith(lower))
				return i;
		return 0;
	}

	@Override
	public void onDestroy() {
		// Tears down the shared SearchHelper tree that loadAllData built.
		SearchHelper searchHelper = SearchHelper.getInstance();
		searchHelper.destroyTree();
		textView.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}
	
	@Override
    protected void onStop() {   
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {   
        super.onSaveInstanceState(outState);   
  
        // Saves the static MainActivity.isLogin flag, and onRestoreInstanceState puts it back, so
        // it survives the activity being recreated.
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }   
  
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {   
        super.onRestoreInstanceState(savedInstanceState);   
  
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
    }   
  
	/**
	 * A Runnable posted to the handler, not a separate thread; it hides the floating letter.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			azLabel.setVisibility(View.GONE);
		}
	}


	/**
	 * Rows come from searchUsers, either in full or, while searching, through the hit arrays: rows
	 * [0, nameHits.length) use nameHits and later rows use phoneHits.
	 */
	public class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		
		public SearchResultAdapter( Activity context) {
			mInflater = context.getLayoutInflater();
			ctx = context;
		}
		private Activity ctx;

		@Override
		public int getCount() {
			return isSearching ? (nameHitsArr.length + phoneHitsArr.length) : searchUsers.size();
		}

		public String getFirstLetter(int position) {
			String fl = "";
			if (isSearching) {
				// Applies the same row-to-index mapping as getItem, then returns that user's
				// pinyin.
				if (position < nameHitsArr.length) {
					position = nameHitsArr[position];
				} else {
					position = phoneHitsArr[position - nameHitsArr.length];
				}
				SearchSimpleUser su = searchUsers.get(position);
				fl = su.pinyin;
			} else {
				fl = searchUsers.get(position).pinyin;
			}
			return fl;
		}

		
		public Object getItem(int position) {
			if (isSearching) {
				if (position < nameHitsArr.length) {
					position = nameHitsArr[position];
				} else {
					position = phoneHitsArr[position - nameHitsArr.length];
				}
				

				SearchSimpleUser user = searchUsers.get(position);
				// Attaches the highlight text and positions for this index to the shared user
				// object, so getView can draw them.
				user.substr = subStringHash.get(position);
				user.matchPos = matchPosHash.get(position);
				return user;
			} else {
				return searchUsers.get(position);
			}
		}

		
		/**
		 * The item id is the userId, and it reaches onItemClick as the id argument.
		 */
		public long getItemId(int position) {
			SearchSimpleUser su = (SearchSimpleUser) getItem(position);

			return su.userId;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is filled only for newly inflated views; recycled views reuse the
			// holder stored in their tag at the end of this method.
			holder = new ViewHolderUser();
			final SearchSimpleUser su = (SearchSimpleUser) getItem(position);

			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.item_searchresult_contact, parent, false);
				holder.txtUsername = (TextView) view.findViewById(R.id.name_searchresult);
				holder.txtUserPhone = (TextView) view.findViewById(R.id.mobile_searchresult);
				holder.txtAddFriendView = (TextView) view.findViewById(R.id.user_conncat_add_friend_view);
				holder.txtAddedFriendView = (TextView) view.findViewById(R.id.user_conncat_added_friend_view);
				holder.txtAddView = (TextView) view.findViewById(R.id.txt_user_conncat_search_add);
				holder.txtAddedView = (TextView) view.findViewById(R.id.txt_user_conncat_search_added);
				holder.deptNameView = (TextView) view.findViewById(R.id.deptname_searchresult);
			} else {
				view = convertView;
				holder = (ViewHolderUser) view.getTag();
			}

			holder.txtUsername.setText(su.userName);
			holder.deptNameView.setText(su.deptName);

			if (isSearching) {
				// Replacing "/" with a space keeps the length unchanged, so each match position
				// still points at the same character, and each one colours one character. Every
				// hit must have substr and matchPos set.
				String text = su.substr.replaceAll("/", " ");
				SpannableStringBuilder style = new SpannableStringBuilder(text);

				for (int i = 0; i < su.matchPos.length; i++) {
					int pos = su.matchPos[i];
					style.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + 1,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				holder.txtUserPhone.setText(style);

			} else {
				// Outside search mode the second line shows only the mobile number, and it is
				// hidden when blank.
				String s = su.phoneStr != null ? su.phoneStr : "";
				s = s.replaceAll("/", " ");
				if (s.trim().equals(""))
					holder.txtUserPhone.setVisibility(View.GONE);
				else {
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(s);
				}
			}
			// isClicking ignores further taps until the friend check answers with success or
			// failure.
			holder.txtAddFriendView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isClicking) {
						isClicking = true;
						checkFriendById(su.userId, su.userName);
					}
				}
			});

			// With fromType 0, favorite buttons are hidden and add-friend shows only for remote
			// results that are not the user. Otherwise friend buttons are hidden and favorites
			// show "add" or "added".
			if (ContactActivity.fromType == 0) {
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);
				if (remoteSearchTag) {
					if (su.userId.longValue() == myId) {
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					} else {
						holder.txtAddFriendView.setVisibility(View.VISIBLE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					}
				} else {
					holder.txtAddFriendView.setVisibility(View.GONE);
					holder.txtAddedFriendView.setVisibility(View.GONE);
				}
			} else {
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);
				
				if (su.userId.longValue() == myId) {
					holder.txtAddedView.setVisibility(View.GONE);
					holder.txtAddView.setVisibility(View.GONE);
				} else {
					// With no stored favorites, every other user gets the add button.
					if(idsNames == null || idsNames.length() == 0){
						// 尚未添加
						holder.txtAddView.setVisibility(View.VISIBLE);
						holder.txtAddView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactItem item = new ContactItem();
								item.setId(su.userId);
								item.setName(su.userName);
								
								addGeneralContactToNet(item);
							}
						});
						holder.txtAddedView.setVisibility(View.GONE);
					}else{
						// Looks for this userId among the stored favorites' "id" values; a parse
						// error leaves it marked as not added.
						boolean isAddedTag = false;
						
						try {
							JSONArray idsNamesArray = new JSONArray(idsNames);
							
							
							for (int i = 0; i < idsNamesArray.length(); i++) {
								JSONObject immortalObj = idsNamesArray.getJSONObject(i);
                                
                                String fuid = immortalObj.get("id").toString().trim();
                                
                                if (Long.parseLong(fuid) == su.userId)
                                {
                                	isAddedTag = true;
                                	
                                	break;
                                }
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						
						
                                
                        if (isAddedTag)
                        {
        					holder.txtAddView.setVisibility(View.GONE);
        					holder.txtAddedView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                        	holder.txtAddView.setVisibility(View.VISIBLE);
        					holder.txtAddView.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							ContactItem item = new ContactItem();
        							item.setId(su.userId);
        							item.setName(su.userName);
        							
        							addGeneralContactToNet(item);
        						}
        					});
        					holder.txtAddedView.setVisibility(View.GONE);
						}
					}
				}
			}

			// IndexBarType 0 hides all four action buttons, whatever was decided above.
			if (Urls.IndexBarType == 0) {
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);
			}

			// The tag is set after binding, so a recycled view hands back the same holder.
			view.setTag(holder);
			return view;
		}

		boolean isClicking = false;

		/**
		 * Server result "1" returns an existing friend record, which is cached locally; group -10
		 * then asks whether to add again, otherwise a toast says you are already friends. "0" is
		 * only logged, and any other result opens the add confirmation screen.
		 */
		private void checkFriendById(final long userId, final String userName) {

			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					isClicking = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The tap guard is released before the response is parsed, on both success and
					// failure.
					isClicking = false;
					if (response != null) {
						try {

							String result = response.getString("result");
							if (result.equals("1")) {
								JSONObject data = response.getJSONObject("data");
								Friend friend = new Friend();
								friend.setId(Long.parseLong(data.get("id").toString()));
								friend.setUserId(Long.parseLong(data.get("userId").toString()));
								friend.setLoginName(data.getString("loginName"));
								friend.setIconUrl(data.getString("iconUrl"));
								friend.setHasPhoto(data.getString("hasPhoto") != null
										&& data.getString("hasPhoto").equals("1"));
								friend.setSex(data.getString("sex"));
								friend.setMobilePhone(data.getString("mobilePhone"));
								friend.setTelephone(data.getString("telePhone"));
								friend.setEmail(data.getString("email"));
								friend.setPinyin(data.getString("pinyin"));
								
								String remark = data.getString("noteName");
								if (remark != null && !remark.equals("")) {
									friend.setRemark(remark);
								} else {
									friend.setRemark("");
								}
								friend.setUserName(data.getString("userName"));
								friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
								// Field4 and isActivated are optional and default to "" and false.
								friend.setField4(data.has("Field4") ? data.getString("Field4") : "");
	                            friend.setActivated(data.has("isActivated") ? (data.getString("isActivated").equals("1") ? true : false) : false);

								
								//本地数据库缓存数据   获取到好友，本地缓存数据
								long myId = SeuMobileUtil.getLoginUserId(ctx);
								friend.setOwnerId(myId);
								//本地数据库缓存数据  
								new MyInsertArticleDBTask().execute(friend);
								//获取个人详情时，判断userId 是否在黑名单列表  如果在，提示是否添加好友
								if(friend.getGroupId() == -10 ){
									//在黑名单中，提示是否继续添加
									 ctx.runOnUiThread(new Runnable() {

										 public void run() {										 

											 AlertDialog dialog= new AlertDialog.Builder(ctx).create();
											 									
											 dialog.setTitle("提示");
											 dialog.setMessage("该人员已经在你的黑名单中，是否继续添加好友？");
											 
											 dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
												 new DialogInterface.OnClickListener() {
														
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(ctx,
																MsgFriendsAddConfirmActivity.class);
														intent.putExtra("userId", userId);
														intent.putExtra("userName", userName);
														intent.putExtra("from", "SearchContactActivity");
														ctx.startActivity(intent);
														
													}
												});
											 dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
												 
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
													 dialog.dismiss();									
												 }
											 });
											 
											 dialog.show();
										 }
									 });
									
								}else{
									//不在黑名单中
									toast("你们已经是好友");
								}	
							} else if (result.equals("0")) {

								SeuLogUtil.error(TAG, "请求失败");
							} else {
								Intent intent = new Intent(ctx,
										MsgFriendsAddConfirmActivity.class);
								intent.putExtra("userId", userId);
								intent.putExtra("userName", userName);
								intent.putExtra("from", "SearchContactActivity");
								// The screen is started with FLAG_ACTIVITY_NEW_TASK on the
								// adapter's context.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(intent);
							}

						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
				public void onFinish() {
					super.onFinish();

				}
			});
		}

		/**
		 * Writes the activity's dbHelper field, the same one the activity's own getHelper fills.
		 */
		private DBHelper getHelper() {
			if (dbHelper == null) {
				dbHelper = DBHelper.getInstance(ctx);
			}
			return dbHelper;
		}

		/**
		 * Runs in the background: it deletes any cached row for this (userId, ownerId) pair and
		 * then saves the friend again. Errors are only logged.
		 */
		class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected Friend doInBackground(Object... params) {
				final Friend fri = (Friend)params[0];
				try {
					// Sets the activity's friendDao field, which insertFriendDB reads, so this
					// must run before that call.
					friendDao = getHelper().getFriendDao();
					friendDao.executeRaw(" delete from t_m_friend where userId=? and ownerId=? ",
							fri.getUserId()+"",fri.getOwnerId()+"");
					insertFriendDB(fri);

					
				} catch (Exception e) {
					 e.printStackTrace();
					 SeuLogUtil.error(e);
				}

				return fri; // 这个数据会传递给onPostExecute方法
			}

			@Override
			protected void onPostExecute(Friend result) {
				super.onPostExecute(result);
			

			}
		}
		
		private void insertFriendDB(final Friend fri) throws Exception {
			// Runs the save through ORMLite's batch mechanism, which inserts the row or updates it
			// if the id already exists.
			friendDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					friendDao.createOrUpdate(fri);
					return null;
				}
			});
		}
	}

	/**
	 * One result row; substr and matchPos are set only by getItem while searching, and telephone
	 * and loginName only by the local load.
	 */
	public class SearchSimpleUser {
		public Long userId;
		public String userName;
		public String phoneStr;
		public String pinyin;
		public String deptName;
		public String substr;
		public int[] matchPos;
		public String telephone;
		public String loginName;

	}

	/**
	 * Views of one result row, kept in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolderUser {
		public TextView txtUsername;
		public TextView txtUserPhone;
		public TextView deptNameView;
		public TextView txtAddFriendView;
		public TextView txtAddedFriendView;

		public TextView txtAddedView;
		public TextView txtAddView;
	}
	


	/**
	 * 发送添加常用联系人请求
	 * 
	 * @param item
	 */
	private void addGeneralContactToNet(final ContactItem item) {
		// Sends act=add for the userId. On result "1" the server returns the full favorites array,
		// which is saved to preferences and to idsNames so rows switch to "added". A toast follows
		// either branch.
		RequestParams params = new RequestParams();
		params.put("act", "add"); 
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {

			/* JSON对象 */
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				String info = "";

				if (response != null) {
					try {

						String result = response.getString("result");
						if (result.equals("1")) {
							JSONArray idsNamesarray = response.getJSONArray("data");
					
							PreferenceUtil.getInstance(SearchContactActivity.this)
							.savePersistUser("general_contact", idsNamesarray.toString());
							
							info ="添加成功";
							idsNames=idsNamesarray.toString();
							srAdapter.notifyDataSetChanged();
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(TAG, info);
						}

					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}

					toast(info);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});

	}
	
	/**
     * 检查userId是否是好友关系
     */
    private boolean checkFriend(long userId) {
        // Looks up the cached friend row for this user under the current owner; it counts as a
        // friend only if it exists and is not in group -10. A query error gives false.
        Friend friend = null;
        boolean isfriendTag = false;
        try {
           friendDao = getHelper().getFriendDao();
           friend = friendDao.queryBuilder().where().
               eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
           
        } catch (SQLException e) {
        	e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (friend != null && friend.getGroupId() != -10 ){
        	isfriendTag = true;
        }
        return isfriendTag;
        
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the detail screen started with code 3030 returns OK, favorites are reloaded from
		// preferences and rows are redrawn.
		if (resultCode == RESULT_OK && requestCode == 3030) {
			idsNames = PreferenceUtil.getInstance(getApplicationContext())
                    .queryPersistUserString("general_contact");
			
			srAdapter.notifyDataSetChanged();
		}
	}
	
    
    @Override
    public void onBackPressed() {
    	// Sets RESULT_OK and finishes before the default back handling runs.
    	exitActivity();
    	
        super.onBackPressed();
    }
    
    /**
     * 推出搜素
     */
    private void exitActivity(){
    	setResult(RESULT_OK);
		finish();
    }

}
