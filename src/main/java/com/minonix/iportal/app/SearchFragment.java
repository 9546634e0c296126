/*
 * A contacts search screen that loads users joined with their department names from the local
 * database and filters them as the user types. onActivityCreated sets up the shared SearchHelper,
 * the result adapter and the listener, then loadAllData fills searchUsers on a worker thread.
 * While filling the list, it feeds each name and phone into the helper, keyed by the user's index
 * in the list. handleSearch sends a query to the helper, and searchResultListener stores the
 * returned hit indexes and match details. The adapter then shows either the whole list or the
 * hits, with name hits before phone hits.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.zennevio.ec4.util.SearchHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

@SuppressLint("ValidFragment")
public class SearchFragment extends SudyFragment {
	/**
	 * Stores the constructor values in plain fields rather than arguments; setRetainInstance(true)
	 * keeps this same instance when the activity is recreated, so userId and allCompany survive.
	 */
	public SearchFragment(long userId, boolean allCompany) {
		this.userId = userId;
		this.allCompany = allCompany;
		setRetainInstance(true);
	}

	public static SearchFragment newInstance(long userId, boolean allCompany) {
		SearchFragment f = new SearchFragment(userId, allCompany);
		return f;
	}

	private SherlockFragmentActivity mCtx;

	private long userId;

	private Bundle bundle;

	/**
	 * The index of each user in this list is the id the search helper reports back, so the hit
	 * arrays and both match tables point into it.
	 */
	private ArrayList<SearchSimpleUser> searchUsers;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private SettingManager mgr;

	private static final String KEY_CONTENT = "ContactsFragmentContainer:Content";

	private ListView listView;
	private TextView azLabel;

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity or the cast throws; invalidating the menu
		// makes onCreateOptionsMenu run and clear the host's items.
		mCtx = (SherlockFragmentActivity) activity;
		mgr = SettingManager.getSettingsManager(mCtx);
		mCtx.supportInvalidateOptionsMenu();
	}

	/**
	 * Ignored until onActivityCreated has built the adapter, and str must not be null. Blank or
	 * whitespace-only input leaves search mode and shows the full list again; other input starts a
	 * search whose results arrive through searchResultListener.
	 */
	public void handleSearch(String str) {
		if (srAdapter != null) {
			if (str.trim().length() == 0) {
				isSearching = false;
				srAdapter.notifyDataSetChanged();
				return;
			} else {
				isSearching = true;
				searchHelper.searchContact(str);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The listener and adapter must exist before loadAllData, because the loader's success
		// message attaches srAdapter to the list.
		searchUsers = new ArrayList<SearchSimpleUser>();
		searchHelper = SearchHelper.getInstance();

		searchHelper.setOnSearchResultListener(searchResultListener);

		srAdapter = new SearchResultAdapter(getSherlockActivity());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}

		});

		loadAllData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		SearchHelper searchHelper = SearchHelper.getInstance();
		// SearchHelper is obtained through getInstance, so this clears the same index that
		// loadAllData built.
		searchHelper.destroyTree();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(KEY_CONTENT, bundle);
	}

	private DBHelper dbhelper;

	private User myUser;

	private SearchHelper searchHelper;

	private SearchResultAdapter srAdapter;

	/**
	 * Start empty so getCount and getItem work in search mode before the first result arrives.
	 */
	private int[] nameHitsArr = new int[0];
	private int[] phoneHitsArr = new int[0];
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();

	/**
	 * Company names keyed by companyId, read only when allCompany is true.
	 */
	private Hashtable<Long, String> hashCompany = new Hashtable<Long, String>();

	private boolean isSearching = false;
	private static final int MSG_LOADDATA_OK = 0;
	private static final int MSG_LOADDATA_FAIL = 1;

	/**
	 * Created with the fragment, so it handles the loader's messages on the thread that built the
	 * fragment; only MSG_LOADDATA_OK is acted on, attaching the adapter and hiding the progress
	 * spinner.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_LOADDATA_OK) {
				listView.setAdapter(srAdapter);
				try {
					mCtx.setSupportProgressBarIndeterminateVisibility(false);
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * A Runnable run directly, not a thread; it only hides azLabel.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	private boolean allCompany = false;

	private void loadAllData() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {
			public void run() {
				// Gives the worker thread a Looper; loop() is never called, so nothing is
				// dispatched on it.
				Looper.prepare();
				long t1 = System.currentTimeMillis();
				try {
					ArrayList<SearchSimpleUser> tmpUsers = new ArrayList<SearchSimpleUser>();
					// The index is reset before rows are re-added, so helper ids restart at 0 and
					// match the new list.
					searchHelper.resetTree();
					Dao<User, Long> userDao = dbhelper.getUserDao();
					// Without allCompany, only users whose companyId equals myUser's id are read;
					// ordering by pinyin lets findItemPositionStartWithLetter stop at the first
					// match.
					String sql = "select t1.userId,t1.userName,t1.phoneString,t2.departmentName,t1.avatar,t1.pinyin,t1.gender,t1.jobTitle,t1.companyId from tbl_user as t1,tbl_department as t2 where t1.companyId="
							+ myUser.getId()
							+ " and t1.departmentId=t2.departmentId order by t1.pinyin";
					if (allCompany) {
						sql = "select t1.userId,t1.userName,t1.phoneString,t2.departmentName,t1.avatar,t1.pinyin,t1.gender,t1.jobTitle,t1.companyId from tbl_user as t1,tbl_department as t2 where t1.departmentId=t2.departmentId order by t1.pinyin";

					}

					int cnt = 0;
					GenericRawResults<String[]> rawResults = userDao
							.queryRaw(sql);
					// Columns are read by position in the order of the select list.
					for (String[] resultArray : rawResults) {
						SearchSimpleUser su = new SearchSimpleUser();
						su.userId = Long.parseLong(resultArray[0]);
						su.userName = resultArray[1];
						su.phoneStr = resultArray[2];
						su.deptName = resultArray[3];
						su.userIco = resultArray[4];
						su.pinyin = resultArray[5];
						su.gender = Integer.valueOf(resultArray[6]);
						su.title = resultArray[7];
						su.companyId = Long.parseLong(resultArray[8]);
						tmpUsers.add(su);
						// cnt equals the user's index in tmpUsers, which is the id the helper
						// returns in its hit arrays.
						searchHelper.addContact(su.userName, cnt, su.phoneStr);
						cnt++;
					}
					rawResults.close();
					// The list is swapped in only once it is complete, so the adapter keeps the
					// old list while rows are still loading.
					searchUsers = tmpUsers;
					handler.sendEmptyMessage(MSG_LOADDATA_OK);
				} catch (SQLException e) {
					handler.sendEmptyMessage(MSG_LOADDATA_FAIL);
					SeuLogUtil.error(e);
				}
				long t2 = System.currentTimeMillis();
			}
		}).start();
	}

	/**
	 * substr and matchPos are filled in by getItem during a search and stay on the object
	 * afterwards.
	 */
	public class SearchSimpleUser {
		public Long userId;
		public String userName;
		public String phoneStr;

		public String deptName;
		public String userIco;
		public int gender;
		public String title;
		public Long companyId;

		public String pinyin;
		public String substr;
		public int[] matchPos;
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			azLabel.setVisibility(View.GONE);
		}
	}

	public class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		
		public SearchResultAdapter(Activity activity) {
			mInflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// In search mode, rows are name hits followed by phone hits; for example, 3 name hits
			// and 2 phone hits give 5 rows.
			return isSearching ? (nameHitsArr.length + phoneHitsArr.length)
					: searchUsers.size();
		}

		/**
		 * Returns the whole pinyin string, not one letter. Positions map as in getItem: with 3
		 * name hits, position 4 reads phoneHitsArr[1].
		 */
		public String getFirstLetter(int position) {
			String firstLetter;
			if (isSearching) {
				int localId;
				if (position < nameHitsArr.length) {
					localId = nameHitsArr[position];
				} else {
					localId = phoneHitsArr[position - nameHitsArr.length];
				}
				SearchSimpleUser su = searchUsers.get(localId);
				firstLetter = su.pinyin;
			} else {
				firstLetter = searchUsers.get(position).pinyin;
			}

			return firstLetter;
		}

		@Override
		public Object getItem(int position) {
			SearchSimpleUser user;
			if (isSearching) {
				int localId;
				if (position < nameHitsArr.length) {
					localId = nameHitsArr[position];
				} else {
					localId = phoneHitsArr[position - nameHitsArr.length];
				}
				user = searchUsers.get(localId);
				// Writes the current search's match text into the shared user object, so every
				// holder of that object sees it.
				user.substr = subStringHash.get(localId);
				user.matchPos = matchPosHash.get(localId);
			} else {
				user = searchUsers.get(position);
			}
			return user;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the database userId, not the list position.
			SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			return su.userId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUser holder = new ViewHolderUser();
			SearchSimpleUser su = (SearchSimpleUser) getItem(position);

			if (convertView != null) {
				convertView = convertView;
				holder = (ViewHolderUser) convertView.getTag();
			}
			holder.txtTitle.setText(su.title);
			holder.txtUsername.setText(su.userName);
			
			if (holder.txtDeptname.getVisibility()==View.GONE){
				holder.txtDeptname.setVisibility(View.VISIBLE);
			}
			if (allCompany) {
				holder.txtDeptname.setText(hashCompany.get(su.companyId) +" "+su.deptName);
			} else {
				holder.txtDeptname.setText(su.deptName);
			}

			// An empty avatar string uses the bundled default image with rounded corners;
			// otherwise ImageLoader displays the URL with memory and disk caching, and the default
			// is used if that call throws.
			if (su.userIco.equals("")) {
				Resources res = getResources();
				if (su.gender == User.GENDER_MALE) {
				}
				BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.nologon_my);
				Bitmap bm = bd.getBitmap();
				bm = ImageUtil.toRoundCorner(bm);
				holder.imgAvatar.setImageBitmap(bm);
			} else {
				try {
					imageLoader.displayImage(
							su.userIco,
							holder.imgAvatar,
							defaultOptions);
				} catch (Exception e) {
					Resources res = getResources();
					if (su.gender == User.GENDER_MALE) {
					}
					BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.nologon_my);
					Bitmap bm = bd.getBitmap();
					bm = ImageUtil.toRoundCorner(bm);
					holder.imgAvatar.setImageBitmap(bm);
					SeuLogUtil.error(e);
				}
			}

			if (isSearching) {
				// Each "/" becomes one space, so the string length is unchanged and match
				// positions still line up; for example, "138/5" with matchPos {0,2} shows "138 5"
				// with the 1 and the 8 in red.
				String s = su.substr.replaceAll("/", " ");
				SpannableStringBuilder style = new SpannableStringBuilder(s);
				// highlight each matched character
				for (int i = 0; i < su.matchPos.length; i++) {
					int pos = su.matchPos[i];
					style.setSpan(new ForegroundColorSpan(Color.RED), pos,
							pos + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				}
				holder.txtUserPhone.setText(style);
			} else {
				// A phone string that is blank after the replacement hides the phone line instead
				// of showing empty text.
				String s = su.phoneStr.replaceAll("/", " ");
				if (s.trim().equals("")) {
					holder.txtUserPhone.setVisibility(View.GONE);
				} else {
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(s);
				}

			}

			return null;
		}

	}

	public class ViewHolderUser {
		public ImageView imgAvatar;
		public TextView txtUsername;
		public TextView txtTitle;
		public TextView txtDeptname;
		public TextView txtUserPhone;
	}

	/**
	 * Replaces all four result fields together before refreshing, so getCount and getItem read one
	 * consistent result set.
	 */
	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {

		@Override
		public void onSearchResult(int[] _nameHitsArr, int[] _phoneHitsArr,
				Hashtable<Integer, String> _subStringHash,
				Hashtable<Integer, int[]> _matchPosHash) {
			nameHitsArr = _nameHitsArr;
			phoneHitsArr = _phoneHitsArr;
			subStringHash = _subStringHash;
			matchPosHash = _matchPosHash;
			srAdapter.notifyDataSetChanged();
		}

	};

	/**
	 * Lowercases s and returns the first row whose pinyin starts with it; with no match it returns
	 * 0, the same as a match on the first row.
	 */
	private int findItemPositionStartWithLetter(String s) {
		int position = 0;
		s = s.toLowerCase();
		for (int i = 0; i < listView.getCount(); i++) {
			if (srAdapter.getFirstLetter(i).startsWith(s)) {
				position = i;
				break;
			}
		}
		return position;
	}

}
