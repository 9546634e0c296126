/*
 * Lets the user search organization members by keyword within the department currently chosen in
 * GroupMsgSelectRolesActivity, and mark results as receivers of a group message by adding them to
 * the static GroupMsgSelectReceiverActivity.dataOption list. A search click resets paging and the
 * list, then goes through initData, which lets a request start only when none is pending. The
 * success handler appends the page, loads head-image results, marks people already chosen and
 * turns pull-to-load on or off. Pull-to-refresh reruns the last keyword from page 1, and load-more
 * fetches the next page. The activity and the adapter share one list instance.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//群发消息选择组织架构人员搜索
public class GroupMsgOrgUserSerarchActivity extends SudyActivity implements
		XListView.IXListViewListener {

	private XListView listView;
	private GroupMessageSelectReceiverAdapter adapter;
	/**
	 * Handed to the adapter by reference and only cleared or appended in place, so
	 * notifyDataSetChanged is enough for the list to show changes.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ImageView searchBack;
	private EditText searchEdit;
	private ImageView searchImg;
	private LinearLayout clearsell;
	private long loginID;
	/**
	 * Next page to request, 1-based; search and refresh reset it to 1, and it only advances when a
	 * response holds at least one row.
	 */
	private long page = 1;
	/**
	 * Rows asked for per request, and also the threshold below which pull-to-load is switched off
	 * after a response.
	 */
	private long pageSize = 10;
	private String searchContent;

	/**
	 * Lets only one request be in flight: initData clears it before posting, and the failure
	 * callback and a non-null success response set it back.
	 */
	private boolean needNet = true;
	// 头像显示结果
	private Map<Long, ShowHeadResult> resultMap = new HashMap<Long, ShowHeadResult>();
	
	/**
	 * Stays null until a search with a non-empty keyword runs, so clearing the box before any
	 * search leaves the empty-state image alone.
	 */
	private GifMovieView emptyView;

	private void loadView() {
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) this.findViewById(R.id.app_search_listview);
		adapter = new GroupMessageSelectReceiverAdapter(this, data);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		// Pull-to-load stays off until a search starts, because there is no keyword to page
		// through yet.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		searchBack = (ImageView) this.findViewById(R.id.search_back);
		searchEdit = (EditText) this.findViewById(R.id.search_edit);
		searchImg = (ImageView) this.findViewById(R.id.search_img);
		User user = SeuMobileUtil.getCurrentUser();
		loginID = user.getId();
		searchBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCurrentFocus can be null when no view has focus, so the keyboard is hidden
				// only when a focused window token exists.
				if (GroupMsgOrgUserSerarchActivity.this.getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									GroupMsgOrgUserSerarchActivity.this
											.getCurrentFocus().getWindowToken(),
									0);
				}
				finish();
			}
		});

		searchImg.setOnClickListener(searchListener);
		clearsell = (LinearLayout) this.findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		// 默认输入框为空时，字体隐藏
		clearsell.setVisibility(View.GONE);
		searchEdit.addTextChangedListener(textWatcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
	}

	/**
	 * Single entry point for fetching; while a request is pending it does nothing, so a load-more
	 * fired during a search is dropped rather than queued.
	 */
	private void initData() {
		if (needNet) {
			needNet = false;
			searchOrgUserFromNet();
		}
	}

	private void searchOrgUserFromNet() {
		long deptId = GroupMsgSelectRolesActivity.currentDept.getId();
		String paramId;
		// Picks the query mode. Department id -1 sends type 0 with the logged-in user's id as
		// ouId; a department id such as 42 sends type 1 with ouId "42".
		if (deptId == -1) {
			// 部门id为-1时传用户id
			paramId = SeuMobileUtil.getLoginUserId(getApplicationContext())
					+ "";
		} else {
			// 否则传部门id
			paramId = deptId + "";
		}
		RequestParams params = new RequestParams();
		String url = Urls.QueryOrgUser_URL;
		params.put("pageSize", String.valueOf(pageSize));
		params.put("page", String.valueOf(page));

		params.put("type", deptId == -1 ? 0 : 1);
		params.put("ouId", paramId + "");
		// Uses the keyword captured at the last search click, not the current text, so refresh and
		// load-more page through the same query even after the box is edited.
		params.put("keyWord", searchContent);
		// 需要登录的接口都设置为true
		params.setNeedLogin(true);


		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isSearching = false;
						needNet = true;
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								isSearching = false;
								needNet = true;
								// Only result "1" changes the list; any other value just logs the
								// server's reason.
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray jArray = response
											.getJSONArray("data");
									// A HashSet drops rows equal under ContactItem's own equality,
									// and its iteration order need not match the server order in
									// which rows are appended.
									Set<ContactItem> set = new HashSet<ContactItem>();
									if (jArray.length() > 0) {
										// Advances only for a non-empty page, so an empty reply
										// leaves the next load-more on the same page.
										page++;
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject obj = jArray
													.getJSONObject(i);
											// Going through String.valueOf (and toString for
											// orgId) accepts ids sent either as JSON numbers or as
											// numeric strings.
											long id = Long.parseLong(String
													.valueOf(obj.get("userId")));
											String name = obj
													.getString("userName");
											String headUrl = obj
													.getString("headUrl");
											User user = new User();
											user.setId(id);
											user.setUserName(name);
											user.setIconUrl(headUrl);
											user.setOrgId(Long.parseLong(obj
													.get("orgId").toString()));
											ContactItem item = new ContactItem(
													user);
											set.add(item);

										}

									}

									data.addAll(set);

									// Counts rows after de-duplication, e.g. with pageSize 10, ten
									// rows holding two duplicates give 8, and load-more is turned
									// off.
									if (set.size() < pageSize) {
										listView.setPullLoadEnable(false);
									} else {
										listView.setPullLoadEnable(true);
									}
									// Queries head results for every loaded id, not only the new
									// page, and merges them into resultMap, which the adapter
									// reads while binding.
									String[] ids = new String[data.size()];
									for (int i = 0; i < data.size(); i++) {
										ids[i] = data.get(i).getId() + "";
									}
									Map<Long, ShowHeadResult> _resultMap = new HashMap<Long, ShowHeadResult>();
									_resultMap = ShowHeadUtil
											.getInstance(
													getApplicationContext())
											.queryShowHeadResult(ids);
									resultMap.putAll(_resultMap);
									if (data.size() > 0) {
										// Marks a row as added when dataOption holds an entry with
										// the same id and the same kind, both people or both
										// departments, so a person and a department sharing an id
										// don't match.
										if (GroupMsgSelectReceiverActivity.dataOption != null
												&& data != null
												&& GroupMsgSelectReceiverActivity.dataOption
														.size() > 0
												&& data.size() > 0) {
											for (ContactItem item : data) {
												for (ContactItem item1 : GroupMsgSelectReceiverActivity.dataOption) {
													if (item1.getId() == item
															.getId()
															&& !item1.isDept()
															&& !item.isDept()) {
														item.setAdd(true);
													} else if (item1.getId() == item
															.getId()
															&& item1.isDept()
															&& item.isDept()) {
														item.setAdd(true);
													}
												}
											}
										}

										// 所属部门已添加的人员标记为已添加
										if (data != null && data.size() > 0) {
											for (ContactItem item : data) {
												if (!item.isDept()) {
													long id = item
															.getParentDeptId();
													if (contain(
															id,
															GroupMsgSelectReceiverActivity.dataOption)) {
														item.setAdd(true);
													}
												}
											}
										}

										adapter.notifyDataSetChanged();
									} else if (emptyView != null) {
										emptyView.setMovieResource(R.drawable.no_person);
									}
									// The refresh and load-more indicators are only stopped on
									// this success path.
									listView.stopLoadMore();
									listView.stopRefresh();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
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

	@Override
	protected void onResume() {
		// Image loading is paused while the activity is hidden and resumed when it returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Detaches the watcher, which refers to clearsell, from the edit box.
		searchEdit.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	private void loadMore() {
		initData();
	}

	@Override
	public void onRefresh() {
		// Restarts at page 1 and empties the list before fetching, so the view clears at once and
		// the new first page is not appended after old rows.
		page = 1;
		data.clear();
		adapter.notifyDataSetChanged();
		loadMore();
	}

	@Override
	public void onLoadMore() {
		 loadMore();
	}

	/**
	 * Binds each row as a contact with an add or added label; the add label writes the row's item
	 * into the shared dataOption list.
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter {

		private List<ContactItem> data;
		private LayoutInflater inflater;
		private Context ctx;
		private DisplayImageOptions options;

		public GroupMessageSelectReceiverAdapter(Context ctx,
				List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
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
			// Row position stands in for the id, since rows have no stable ids here.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses a recycled row when given one and reads its views from the tag rather than
			// searching the layout again.
			View v = convertView;
			ViewHolder holder = null;
			final ContactItem item = (ContactItem) getItem(position);
			if (v == null) {
				v = inflater.inflate(R.layout.item_group_message_receiver,
						null);
				holder = new ViewHolder();
				holder.contacterName = (TextView) v
						.findViewById(R.id.contacter_name);
				holder.addView = (TextView) v
						.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) v
						.findViewById(R.id.group_msg_added_view);
				holder.headImg = (ImageView) v.findViewById(R.id.contacter_img);
				holder.contacterAddArrow = (ImageView) v.findViewById(R.id.contacter_add_arrow);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// The arrow in the row layout is always hidden on this screen.
			holder.contacterAddArrow.setVisibility(View.GONE);
			if (!item.isAdd()) {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addedView.setVisibility(View.GONE);
			} else {
				holder.addedView.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
			}
			// A new listener is attached on every bind and captures this row's item; the isAdd
			// check stops a second click from adding the same item twice.
			holder.addView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!item.isAdd()) {
						item.setAdd(true);
						if (GroupMsgSelectReceiverActivity.dataOption != null) {
							GroupMsgSelectReceiverActivity.dataOption.add(data.get(position));
						}
						notifyDataSetChanged();
					}

				}

			});

			holder.contacterName.setText(item.getName());
			// Departments get a fixed group icon; people get whatever resultMap holds for their
			// id, which may be null before the head query has covered them.
			if (!item.isDept()) {
				ShowHeadUtil.getInstance(ctx).showListHead(
						resultMap.get(item.getId()), holder.headImg,
						item.getId());
			} else {
				holder.headImg.setImageResource(R.drawable.group_round);
			}
			return v;
		}

		private class ViewHolder {

			TextView contacterName;
			TextView addView;
			TextView addedView;
			ImageView headImg;
			ImageView contacterAddArrow;

		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				clearsell.setVisibility(View.VISIBLE);
			} else {
				clearsell.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Resets the text, the list and the empty image, but not page or searchContent, so a later
	 * pull-to-refresh reruns the previous keyword.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			searchEdit.setText("");
			data.clear();
			adapter.notifyDataSetChanged();
			if (emptyView != null) {
				emptyView.setMovieResource(R.drawable.no_person);
			}
		}
	};

	/**
	 * Set when a search starts and cleared by the callbacks; while set, further search clicks are
	 * ignored.
	 */
	private boolean isSearching = false;

	private View.OnClickListener searchListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!isSearching) {
				// Trimmed, so a keyword made only of spaces counts as empty and gives the prompt
				// instead of a request.
				searchContent = searchEdit.getText().toString().trim();
				// Enabled before the reply arrives; the success handler turns it off if the first
				// page comes back short.
				listView.setPullLoadEnable(true);
				page = 1;
				data.clear();
				adapter.notifyDataSetChanged();
				try {
					if (!searchContent.equals("")) {
						emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
						isSearching = true;
						initData();
					} else {
						toast("请输入搜索内容");
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

		}
	};

	/**
	 * Returns true as soon as the list holds a department entry whose id equals the given id;
	 * person entries with that id don't count.
	 */
	private boolean contain(long id, List<ContactItem> list) {
		boolean flag = false;
		for (ContactItem item : list) {
			if (flag) {
				break;
			}
			if (item.isDept() && id == item.getId()) {
				flag = true;
			}
		}
		return flag;
	}

}
