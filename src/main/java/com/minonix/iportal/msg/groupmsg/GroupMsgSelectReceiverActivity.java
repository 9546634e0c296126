/*
 * Android screen for picking the recipients of a group message. Each time it resumes it posts a
 * recent-contacts request, rebuilds the shared list `data` from the JSON reply, and marks the rows
 * whose person or department is already in the static selection `dataOption`. Tapping a row's add
 * view appends that row's item to `dataOption`. Other entries open the org contact, common contact
 * and search screens. The back button, the right action-bar button and the system back key all end
 * the screen with RESULT_OK, attaching no Intent data.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgSelectReceiverActivity extends SudyActivity {

	/**
	 * The adapter holds this same list instance, so the fetch clears and refills it in place
	 * rather than replacing it.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private GroupMessageSelectReceiverAdapter adapter;
	private SimpleScrollListView latestContacterLsitview;
	private ScrollView scrollView;
	private LinearLayout orgContacterLayout;
	private LinearLayout commonContacterLayout;
	private LinearLayout searchLayout;
	/**
	 * Maps a user id to its head-image lookup result; it is replaced on each successful fetch and
	 * read in getView for person rows.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private long loginID;
	/**
	 * Static, so the selection outlives this activity instance and is visible across the process;
	 * this class only adds to it, never removes.
	 */
	public static List<ContactItem> dataOption = new ArrayList<ContactItem>();//已选收信人选项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		// getLatestContactFromNet first runs from onResume, which follows onCreate, so loginID is
		// set before any request uses it.
		loginID = SeuMobileUtil.getLoginUserId(this);
	}

	private void loadView(){
		setContentView(R.layout.activity_select_receiver);

		initActionBar();

		orgContacterLayout = (LinearLayout) findViewById(R.id.org_contacter_layout);
		orgContacterLayout.setOnClickListener(selectReceiverListener);
		commonContacterLayout = (LinearLayout) findViewById(R.id.common_contacter_layout);
		commonContacterLayout.setOnClickListener(selectReceiverListener);
		latestContacterLsitview = (SimpleScrollListView) findViewById(R.id.latest_contacter_lsitview);
		adapter = new GroupMessageSelectReceiverAdapter(this, data);
		latestContacterLsitview.setAdapter(adapter);
		searchLayout = (LinearLayout) findViewById(R.id.gmsg_search_layout);
		searchLayout.setOnClickListener(seachFriendListener);

		scrollView = (ScrollView) findViewById(R.id.scrollview_select_receiver);
		scrollView.scrollTo(0, 0);
	}

	private OnClickListener seachFriendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GroupMsgSelectReceiverActivity.this, GroupMsgOrgUserSerarchActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in,R.anim.hold);
		}
	};

	private OnClickListener selectReceiverListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.org_contacter_layout){//学籍通讯录
				Intent intent = new Intent(GroupMsgSelectReceiverActivity.this, GroupMsgOrgContacterActivity.class);
				startActivity(intent);
			} else if(v.getId() == R.id.common_contacter_layout){//常用通讯录
				Intent intent = new Intent(GroupMsgSelectReceiverActivity.this, GeneralContactActivity.class);
				// One extra is a String and the other an int, so the receiving screen must read
				// each with the matching getter.
				intent.putExtra("fromType", "1");
				intent.putExtra("fromSource", 1);
				startActivity(intent);
			}
		}
	};

	/**
	 * The confirm button ends the screen exactly as the back button does.
	 */
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			exitActivity();
		}
	};
	
	private OnClickListener backListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

	/**
	 * 从网络获取最近联系人
	 */
	private void getLatestContactFromNet(){
		RequestParams parmas = new RequestParams();
		String id = "";
		int type = 0;
		// A non-null department takes priority over the intent extras. Example: department id -1
		// sends type 0 with the login user id; department id 42 sends type 1 with id "42".
		if(GroupMsgSelectRolesActivity.currentDept != null){//群发角色
			long deptId = GroupMsgSelectRolesActivity.currentDept.getId();
			if(deptId == -1){		
				type = 0;
				id = loginID+"";
			} else {
				type = 1;
				id = deptId+"";
			}
		}else{//转发
			// Without a department, both values come from the launching intent, and each defaults
			// to 0 when the extra is absent.
			id = this.getIntent().getLongExtra("sendId", 0) + "";
			type = this.getIntent().getIntExtra("type_send", 0);
		}
		parmas.put("type", type);
		parmas.put("id", id);
		parmas.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RecentContacts_URL, parmas,
				new SudyJsonHttpResponseHandler(){
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if(response != null){
							try {
								// The list is emptied before the result check, so a result other
								// than "1" or a JSONException leaves it empty.
								data.clear();
								String result = response.getString("result");
								if(result.equals("1")){
									JSONArray jArray = response.getJSONArray("data");
									List<User> listUser = new ArrayList<User>();

									for(int i = 0 ; i < jArray.length() ; i++){
										JSONObject obj = jArray.getJSONObject(i);
										// Reading through get and String.valueOf accepts id and
										// type whether the JSON holds them as numbers or as
										// strings.
										long id = Long.parseLong(String.valueOf(obj.get("id")));
										String name = obj.getString("name");
										int type = Integer.parseInt(String.valueOf(obj.get("type")));
										// Only types 0 (person) and 1 (department) produce rows;
										// any other type is skipped.
										if(type == 0){//个人
											String iconUrl = "/_ids/parsePicServlet?userId="+id;
											User user = new User();
											user.setId(id);
											user.setUserName(name);
											user.setIconUrl(iconUrl);
											ContactItem contact = new ContactItem(user);
											data.add(contact);
											listUser.add(user);
										}
										//部门								
										else if(type == 1){
											Department dept = new Department();
											dept.setId(id);
											dept.setName(name);
											ContactItem contact = new ContactItem(dept);
											data.add(contact);
										}
									}

									// The person ids are gathered so that head-image results for
									// all of them are queried in a single call.
									String[] userIds = new String[listUser.size()];

									for(int i = 0 ; i < listUser.size() ; i++){

										userIds[i] = listUser.get(i).getId()+"";

									}
									map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds);

									//如果选中过人 这里要判断一下
									if(dataOption != null && data != null && data.size()>0){
										for(ContactItem item : data){
											boolean isA = false;
											for(ContactItem item2 : dataOption){
												if(item2.getId() == item.getId() && !item2.isDept() && !item.isDept()){
													isA = true;
												}else if(item2.getId() == item.getId() && item2.isDept() && item.isDept()){
													isA = true;
												}
											}
											item.setAdd(isA);
										}
									}

									//有人选中了整个院系 里面的人应该是全绿色打钩 不能出加✚号
									if(data != null && data.size()>0){
										for(ContactItem item : data){
											if(!item.isDept() && contain(item.getParentDeptId(), dataOption)){
												item.setAdd(true);
											}
										}
									}

									adapter.notifyDataSetChanged();

								} else {
									//返回结果错误
									SeuLogUtil.error(TAG, "获取json数据失败");
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
							// Refreshes the list in the error paths as well, so an emptied list is
							// redrawn.
							adapter.notifyDataSetChanged();
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * 初始化数据
	 */
	private void initData(){
		// Called on every resume, so the list is refetched and its marks reflect `dataOption` as
		// it stands at that moment.
		getLatestContactFromNet();
	}
	/**
	 * 最近联系人列表适配器
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ContactItem> data;
		private Context ctx;

		public GroupMessageSelectReceiverAdapter(Context ctx,
				List<ContactItem> data) {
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
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;

			// The item is final so the add listener created below can capture it.
			final ContactItem item = (ContactItem) getItem(position);

			if (null == view) {
				view = inflater.inflate(
						R.layout.item_group_message_receiver, null);
				holder = new ViewHolder();

				holder.contacterName = (TextView) view
						.findViewById(R.id.contacter_name);
				holder.addView = (TextView) view
						.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) view
						.findViewById(R.id.group_msg_added_view);
				holder.headImg = (ImageView) view
						.findViewById(R.id.contacter_img);
				holder.awworImg = (ImageView) view.findViewById(R.id.contacter_add_arrow);
				view.setTag(holder);
			} else {

				holder = (ViewHolder) view.getTag();
			}

			// The arrow is hidden on every row of this list.
			holder.awworImg.setVisibility(View.GONE);
			// Recycled views keep their old visibility, so both branches set the add and added
			// views explicitly.
			if(!item.isAdd()){
				holder.addView.setVisibility(View.VISIBLE);
				holder.addedView.setVisibility(View.GONE);
			}else{
				holder.addedView.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
			}
			// A fresh listener is attached on each bind so that it refers to this row's item and
			// position, not to a recycled row's.
			holder.addView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//已经添加就不添加了
					if(!item.isAdd()){
						item.setAdd(true);
						// `data.get(position)` is the same object as `item`. The isAdd check stops
						// this row from being added twice.
						dataOption.add(data.get(position));
						GroupMessageSelectReceiverAdapter.this.notifyDataSetChanged();
					}
				}
			});

			holder.contacterName.setText(item.getName());
			// Departments get a fixed drawable; persons look up their head result by id in `map`.
			if(item.isDept()){
				holder.headImg.setImageResource(R.drawable.group_round);
			}else{
				ShowHeadResult shr = map.get(item.getId());
				ShowHeadUtil.getInstance(this.ctx).showListHead(shr, holder.headImg,item.getId());
			}
			return view;
		}

		private class ViewHolder {
			TextView contacterName;
			TextView addView;
			TextView addedView;
			ImageView headImg,awworImg;
		}

	}

	/**
	 * 判断是否包含
	 * @param id
	 * @param data
	 * @return
	 */
	private boolean contain(long id ,List<ContactItem> data){
		// Returns true only when a department entry in the list has the given id; person entries
		// are ignored, and an empty list gives false.
		List<ContactItem> dataOption = data;
		boolean isContain = false;

		for(ContactItem item : dataOption){
			// The loop stops at the first match.
			if(isContain){
				break;
			}
			if(item.isDept()){//有人选中了整个院系
				if(id == item.getId()){
					isContain = true;
				}
			}
		}

		return isContain;
	}

	@Override
	protected void onPause() {
		// Image loading is paused while the screen is not visible and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
		// The fetch starts after super.onResume, so every return to the foreground reloads the
		// list.
		initData();
	}

	/**
	 * 点击返回
	 */
	@Override
	public void onBackPressed() {
		// exitActivity sets the result and calls finish before the default back handling runs.
		exitActivity();
		super.onBackPressed();
	}

	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(GroupMsgSelectReceiverActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择收信人", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("确定", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	public void exitActivity(){

		// The result has to be set before finish for the caller to receive it.
		setResult(RESULT_OK);
		finish();
	}

}
