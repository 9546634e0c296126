/*
 * Shows the logged-in user's frequent contacts and lets the user remove them or pick them as
 * group-message receivers. On each resume it posts a query to the favorite-contacts endpoint and
 * stores the returned id/name JSON array in preferences under "general_contact". A background task
 * then turns each id into a list item, using a local User, then a Friend record, then a
 * placeholder built from the stored name. The same task also refreshes the head-photo map that the
 * adapter reads. A long press asks for confirmation and posts a delete, whose success reloads the
 * list the same way. The static fromType switches rows between a chat button and an
 * add-as-receiver control that writes into GroupMsgSelectReceiverActivity.dataOption.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgEditContentActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgSelectReceiverActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint suppression covers the HashMap keyed by Long that holds head-photo results.
 */
@SuppressLint("UseSparseArrays")
public class GeneralContactActivity extends SudyActivity {

	/**
	 * The adapter is given this same list instance, so clearing and refilling it in onPostExecute
	 * updates the ListView without creating a new adapter.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ListView listView;
	private PersonalFavorAdapter favorAdapter;
	private Dao<User, Long> userDao;
	/**
	 * Login user id, used to drop the user's own entry from the stored contact array.
	 */
	private long myId = 0;
	/**
	 * Head-photo results keyed by contact id; replaced as a whole by the background task and
	 * looked up per row, where a missing id yields null.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * Guard so a long press opens only one delete confirmation at a time; it is cleared on cancel,
	 * on a failed or successful delete, and after every reload.
	 */
	private boolean deleting = false;
	private GifMovieView emptyView;
	/**
	 * Static, so the last instance created sets it for all readers: the action bar setup, the
	 * adapter rows and the selection marking in onPostExecute.
	 */
	public static int fromType = 0;

	/**
	 * When 1, row taps do not open the detail screen and the action bar gets a confirm button
	 * wired to rightListener2.
	 */
	private int fromSource = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_contact);
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		Intent intent = getIntent();
		// Only the exact string "1" gives 1; a missing extra or any other text gives 0.
		if (intent.getStringExtra("fromType") != null
				&& intent.getStringExtra("fromType").equals("1")) {
			fromType = 1;
		} else {
			fromType = 0;
		}

		if (intent.getIntExtra("fromSource", 0) != 0) {
			fromSource = intent.getIntExtra("fromSource", 0);
		}

		// Must run after fromType and fromSource are set, because the action bar layout depends on
		// both.
		initActionBar();
		listView = (ListView) findViewById(R.id.general_contact_listview);
		favorAdapter = new PersonalFavorAdapter(GeneralContactActivity.this,
				data);
		listView.setAdapter(favorAdapter);
		// The empty view shows a loading animation until onPostExecute swaps it for the no-person
		// image when the list ends up empty.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the shared data list directly, so it must match the adapter
				// order.
				final ContactItem item = data.get(position);
				// The detail screen opens only for items not flagged by isNoUser and only when not
				// in fromSource 1 mode.
				if (!item.isNoUser() && fromSource != 1) {
					Intent intent = new Intent(getApplicationContext(),
							ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "GeneralContactActivity");
					intent.putExtra("userName", item.getName());
					intent.putExtra("user", item.getId());
					startActivity(intent);
				}
			}

		});
	}

	/**
	 * Add-friend button for fromType 0: starts a contact refresh through ContactUtilNew, then
	 * opens ContactActivity with fromType "1".
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContactUtilNew.initContactFomeNet(GeneralContactActivity.this,
					false);
			Intent intent = new Intent(GeneralContactActivity.this,
					ContactActivity.class);
			intent.putExtra("fromType", "1");
			startActivity(intent);
		}
	};

	/**
	 * Confirm button for fromSource 1. Together, CLEAR_TOP and SINGLE_TOP bring an existing
	 * GroupMsgEditContentActivity in the task back to the top instead of stacking a new copy. This
	 * activity then returns RESULT_OK and closes.
	 */
	private View.OnClickListener rightListener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GeneralContactActivity.this,
					GroupMsgEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener); // 左侧视图View.OnClickListener
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("常用联系人", 0);

		// When fromType is 0 and fromSource is 1, both blocks run and the fromSource options are
		// applied second.
		if (fromType == 0) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener);// 右侧视图View.OnClickListener
			builder.rightImageViewOptions(R.drawable.addfriend);
		}

		if (fromSource == 1) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener2);// 右侧视图View.OnClickListener
			builder.rightTextViewOptions("确定", 0);
		}

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView titleBarView = new SeuActionBarView(this, null);

		titleBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, titleBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	public void exitActivity() {
		GeneralContactActivity.this.finish();
	}

	/**
	 * Called from onResume, so the list is fetched again every time the screen comes back.
	 */
	void initData() {
		getGeneralContactFromNet();
	}

	/**
	 * Sends act=query as a logged-in request. A result of "1" stores the data array and starts the
	 * reload task; any other result only logs the server's reason. On failure the current list and
	 * empty view stay as they are.
	 */
	private void getGeneralContactFromNet() {
		RequestParams params = new RequestParams();
		params.put("act", "query");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response
											.getJSONArray("data");
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser("general_contact",
													idsNamesarray.toString());
									// The reload reads the array back from preferences, so it must
									// run after the save above.
									new MyReadGeneralContacterDBTask().execute();
								} else {
									SeuLogUtil
											.error(TAG, response
													.getString("reason"));
								}
							} catch (JSONException e) {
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
	 * Posts act=del for one user id. The server's reply carries the updated contact array, which
	 * replaces the stored one.
	 */
	public void deleteGeneralContactFromNet(final long userId,
			final int position) {
		RequestParams params = new RequestParams();
		params.put("act", "del");
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failed request clears the guard so another long press can try again.
						deleting = false;
						favorAdapter.notifyDataSetChanged();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The guard is cleared before the response is checked, so a bad or null
						// response still allows a new delete.
						deleting = false;
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray idsNamesarray = response
											.getJSONArray("data");
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser("general_contact",
													idsNamesarray.toString());
									// Reloads the list from the array just saved, then confirms
									// with a toast.
									new MyReadGeneralContacterDBTask().execute();
									String info = "删除成功";
									toast(info);
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}


	/**
	 * Refetches the list and resumes image loading, which onPause pauses while the screen is
	 * hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initData();
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	/**
	 * The static login flag is saved in the bundle so it can be put back if the activity is
	 * recreated after process loss.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}

	/**
	 * Rebuilds the list off the UI thread from the JSON array stored in preferences, then
	 * publishes it on the UI thread.
	 */
	class MyReadGeneralContacterDBTask extends
			AsyncTask<Object, Integer, List<ContactItem>> {

		@Override
		protected List<ContactItem> doInBackground(Object... params) {
			List<ContactItem> contactItemList = new ArrayList<ContactItem>();
			String idsNamesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString(
					"general_contact");

			try {
				userDao = DBHelper.getInstance(getApplicationContext())
						.getUserDao();
				Dao<Friend, Long> friendDao = DBHelper
						.getInstance(getApplicationContext()).getFriendDao();

				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();

				// With no stored array, the task returns an empty list and leaves the head-photo
				// map unchanged.
				if (idsNamesStr.length() > 0) {
					String[] ids = null;
					List<String> idList = new ArrayList<String>();
					JSONArray idsNamesarray;
					try {
						idsNamesarray = new JSONArray(idsNamesStr);
						for (int i = 0; i < idsNamesarray.length(); i++) {
							JSONObject idNameObj = idsNamesarray
									.getJSONObject(i);
							String id = idNameObj.getString("id");
							String name = idNameObj.getString("name");
							// Skips empty ids, the user's own id and the literal text "null"
							// before any lookup.
							if (id != null && !id.equals("")
									&& !id.equals("" + myId) && !id.equals("null")) {
								idList.add(id);
								// Lookup order, for example id "42": the User table by primary key
								// 42 first. If that misses, the first Friend whose userId is 42.
								// If both miss, a placeholder with the stored name, no photo and
								// type "uc_u".
								User user = userDao.queryForId(Long
										.parseLong(id));
								if (user != null) {
									ContactItem item = new ContactItem(user);
									contactItemList.add(item);
								} else {
									Friend friend = builder.where()
											.eq("userId", Long.parseLong(id)).queryForFirst();
									if(friend != null){
										ContactItem item = new ContactItem(friend);
										contactItemList.add(item);
									}else{
										// Not known locally: build a placeholder entry from the stored id and name
										ContactItem item = new ContactItem();
										item.setId(Integer.parseInt(id));
										item.setName(name);
										item.setHasPhoto(false);
										item.setType("uc_u");
										contactItemList.add(item);
									}
								}
							}
						}
						// The id array is built only after the whole JSON array parses; on a
						// JSONException it stays null when passed to the head-photo query.
						ids = new String[idList.size()];
						ids = idList.toArray(ids);
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					// The new map becomes visible to rows when onPostExecute calls
					// notifyDataSetChanged.
					map = ShowHeadUtil.getInstance(getApplicationContext())
							.queryShowHeadResult(ids);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return contactItemList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			super.onPostExecute(result);
			// Replaces the shared list contents on the UI thread before redrawing.
			data.clear();
			data.addAll(result);
			favorAdapter.notifyDataSetChanged();
			// In receiver-selection mode, each contact already in dataOption with a matching id
			// and not a department is marked as added. For example, if dataOption holds user 42,
			// row 42 shows the added label.
			if (fromType == 1
					&& GroupMsgSelectReceiverActivity.dataOption != null
					&& data != null
					&& GroupMsgSelectReceiverActivity.dataOption.size() > 0
					&& data.size() > 0) {
				for (ContactItem item : data) {
					for (ContactItem item1 : GroupMsgSelectReceiverActivity.dataOption) {
						if (item1.getId() == item.getId()
								&& !item1.isDept()) {
							item.setAdd(true);
						}
					}
				}
			}

			// The list itself is never null here; an empty result switches the empty view to the
			// no-person image.
			if (data == null || data.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_person);

			}
			// Any reload, including one following a delete, reopens long-press deletion.
			deleting = false;
		}
	}

	/**
	 * Binds contacts to rows, with chat buttons for fromType 0 and add controls otherwise.
	 */
	@SuppressLint("InflateParams")
	class PersonalFavorAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		private List<ContactItem> data;

		public PersonalFavorAdapter(Context ctx, List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are contact ids, so the id passed to item listeners identifies the user.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(position);

			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a holder stored as the view
			// tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_general_contact, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) convertView
						.findViewById(R.id.item_general_contact_image);
				holder.funcLayout = (LinearLayout) convertView
						.findViewById(R.id.general_show_layout);
				holder.msgImg = (ImageView) convertView
						.findViewById(R.id.item_general_contact_msg);
				holder.addLayout = (LinearLayout) convertView
						.findViewById(R.id.general_add_layout);
				holder.addText = (TextView) convertView
						.findViewById(R.id.txt_user_general_add);
				holder.addedText = (TextView) convertView
						.findViewById(R.id.txt_user_general_added);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_general_contact_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());
			// The head-photo result may be null for ids without an entry; the contact id is passed
			// as well.
			ShowHeadUtil.getInstance(ctx).showListHead(map.get(Long.valueOf(item.getId())),
					holder.headImg, item.getId());

			// Listeners are set on every bind because recycled rows may have shown a different
			// contact.
			if (fromType == 0) {
				holder.funcLayout.setVisibility(View.VISIBLE);
				holder.addLayout.setVisibility(View.GONE);
				holder.msgImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!item.isDept()) {
							Intent intent = new Intent(
									PersonalFavorAdapter.this.ctx,
									DialogPersonActivity.class);
							// Both ids are sent with a "u:" prefix, for example "u:42", as sender
							// and target.
							intent.putExtra("userId", "u:"
									+ SeuMobileUtil
											.getLoginUserId(PersonalFavorAdapter.this.ctx));
							intent.putExtra("targetId", "u:" + item.getId());
							intent.putExtra("targetName", item.getName());
							ctx.startActivity(intent);
						}
					}
				});
			} else {
				holder.funcLayout.setVisibility(View.GONE);
				holder.addLayout.setVisibility(View.VISIBLE);
				// Already-added rows show the added label with a listener that does nothing, so
				// tapping it has no effect.
				if (item.isAdd()) {
					holder.addedText.setVisibility(View.VISIBLE);
					holder.addText.setVisibility(View.GONE);
					holder.addedText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});
				} else {
					holder.addedText.setVisibility(View.GONE);
					holder.addText.setVisibility(View.VISIBLE);
					holder.addText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Marks the item and appends it to the shared receiver list. The
							// redraw switches the row to the added label, so that row cannot add
							// the same item again.
							item.setAdd(true);
							GroupMsgSelectReceiverActivity.dataOption.add(item);

							notifyDataSetChanged();
						}
					});
				}
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			ImageView headImg;
			LinearLayout funcLayout;
			TextView name;
			ImageView msgImg;
			LinearLayout addLayout;
			TextView addText;
			TextView addedText;
		}
	}

	/**
	 * Returns true so a long press is consumed and does not also fire the item click.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// While a confirmation or delete is in progress, further long presses are ignored but
			// still consumed.
			if (!deleting) {
				deleting = true;
				AlertDialog dialog = new AlertDialog.Builder(
						GeneralContactActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您正在删除这个常用联系人，确认继续？");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The item is read when the user confirms, using the position
								// captured at the long press. If the list was reloaded in between,
								// that position refers to the new contents.
								ContactItem item = data.get(position);
								deleteGeneralContactFromNet(item.getId(),
										position);
							}

						});

				// Declining or cancelling clears the guard at once, while confirming leaves it set
				// until the server responds.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deleting = false;
							}
						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						deleting = false;
					}
				});
				dialog.show();
			}
			return true;
		}
	};
}
