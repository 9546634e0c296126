/*
 * Lets the user walk an organisation tree one level at a time and mark departments or people as
 * message recipients in the shared GroupMsgSelectReceiverActivity.dataOption list. The first level
 * comes from getDeptsFromNet, which also files each returned department under its parent id in
 * orgsMap. Tapping a department then shows its sub-departments from orgsMap together with its
 * members, read from the local database or paged from the server by getUserFromNet. Each level
 * shown is copied into map under its parent id, and a stack of grandparent ids plus the depth
 * counter count let exitActivity step back to the cached list one level up. After each load the
 * added flags are set from dataOption so the adapter can show add or added buttons.
 */
package com.minonix.iportal.msg.groupmsg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录机构页面
 *
 */
@SuppressLint("UseSparseArrays")
public class GroupMsgOrgContacterActivity extends SudyActivity implements XListView.IXListViewListener{
	
	private XListView orgContacterLsitview;
	private GroupMessageOrgContacterAdapter adapter;
	
	/**
	 * Rows currently on screen; the adapter holds this same list object, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	
	/**
	 * Id of the department whose children are shown; 0 is the root level, where top departments
	 * are filed.
	 */
	private long currentParentId = 0;// 当前的父亲节点
	private long currentParentParentId = 0;// 上一次的爷爷节点
	/**
	 * Next page of users to request from the server; reset to 1 when a department is opened and
	 * advanced only when a page returns users.
	 */
	private long page = 1;
	/**
	 * Page size sent with the user request; a shorter page turns off load-more.
	 */
	private long pageSize = 10;
	
	/**
	 * Depth in the tree: 1 at the root after onCreate, incremented per department opened and
	 * decremented per back step, finishing the screen at 0.
	 */
	private int count = 0;// 控制返回键退出的次数
	/**
	 * Each load path stores a copy of data here, so reopening a department or going back reuses
	 * the list without reloading.
	 */
	private Map<Long, List<ContactItem>> map = new HashMap<Long, List<ContactItem>>();//<key, value> = < 父亲节点id, 父亲节点对于的子节点列表 >
	
	/**
	 * Stack of grandparent ids, pushed on each department tap and popped on each back step.
	 */
	private List<Long> currentParentParentIds = new ArrayList<Long>();//存取当前父亲的爷爷节点的id
	
	private DBHelper dbHelper;
	/**
	 * Filled from ShowHeadUtil after users load and read by the adapter to draw each person's
	 * avatar.
	 */
	private Map<Long, ShowHeadResult> resultMap = new HashMap<Long, ShowHeadResult>();//存放用户的头像处理的结果,key是userId
	
	public boolean initRootDept = false;//初始化根节点,就是ROOT机构
	/**
	 * Built by getDeptsFromNet: each department is listed under its parentDeptId, with top
	 * departments moved under 0; used to prepend sub-departments when a level opens.
	 */
	public Map<Long, List<ContactItem>> orgsMap = new HashMap<Long, List<ContactItem>>();//所有的列表项目,按照父节点分类
	/**
	 * Filled with the tapped department's hasPerm; getUserFromNet reads it for currentParentId,
	 * and the root is entered as false in onCreate so getUserFromNet never requests users for the
	 * root.
	 */
	private Map<Long, Boolean> permMap = new HashMap<Long, Boolean>();//用来标记当前的节点是否具备查看子机构或者子个人的权限
	
	/**
	 * Fetches the DBHelper singleton on first use and keeps it for the local department and user
	 * queries.
	 */
	private DBHelper getHelper() {
		if(null==dbHelper) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Another screen may have changed dataOption, so each row's flag is recomputed: set when
		// an entry has the same id and the same kind (both departments or both people), cleared
		// otherwise.
		if(GroupMsgSelectReceiverActivity.dataOption!= null && data!=null && data.size()>0){
			for (ContactItem d: data) {
				//true是用来判断dataOption总是否存在
				boolean exist = false;
				for (ContactItem d_: GroupMsgSelectReceiverActivity.dataOption) {
					if (d_.getId() == d.getId() && !d_.isDept() && !d.isDept()) {
						exist = true;
					}
					if ((d_.getId() == d.getId() && d_.isDept() && d.isDept())) {
						exist = true;
					}
				}
				d.setAdd(exist);
			}
		}
		// A person also counts as added when the department it was listed under is itself in
		// dataOption.
		if (data != null && data.size() > 0) {
			for(ContactItem c:data){
				if(!c.isDept()){
					long id = c.getParentDeptId();
					if(contain(id, GroupMsgSelectReceiverActivity.dataOption)){
						c.setAdd(true);
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_org);
		initActionBar();
		permMap.put(0l, false);
		orgContacterLsitview = (XListView) findViewById(R.id.org_contacter_lsitview);
		adapter = new GroupMessageOrgContacterAdapter(this, data);
		orgContacterLsitview.setAdapter(adapter);
		orgContacterLsitview.setXListViewListener(this);
		orgContacterLsitview.setPullRefreshEnable(true);
		orgContacterLsitview.setOnItemClickListener(itemClicklistener);
		// Marks the root level as depth 1; exitActivity finishes once count drops back to 0.
		count++;
		
		// Without a current user the screen closes before any request is sent.
		User u = SeuMobileUtil.getCurrentUser();
		if (u == null) {
			finish();
		} else {
			initData();
		}
	}
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	/**
	 * Steps one level up: at depth 1 it finishes; otherwise it restores the list cached in map for
	 * the grandparent, recomputes paging, and pops the stack. Trace: root 0, open A (push 0), open
	 * B (push A); back shows map[A], pops A, current becomes A and grandparent 0; back again shows
	 * map[0], pops 0, current 0; a third back finishes.
	 */
	public void exitActivity() {
		count--;
		if(count == 0){
			finish();
		}else{
			data.clear();
			adapter.notifyDataSetChanged();
			// Only people count toward paging; departments come from orgsMap and are not paged.
			int userCount = 0;
			for (ContactItem ci : map.get(currentParentParentId)) {
				data.add(ci);
				if (!ci.isDept()) {
					userCount++;
				}
			}
			
			//计算分页
			if (userCount % SettingManager.PageSize == 0) {
				// When userCount is a multiple of PageSize, e.g. 20 with PageSize 10, the next
				// page is 20/10+1 = 3; otherwise, e.g. 15, it is 15/10+2 = 3.
				page = (userCount / SettingManager.PageSize) + 1;
			} else {
				page = (userCount / SettingManager.PageSize) + 2;
			}
			
			//下拉是否显示
			if (userCount == 0) {
				// Load-more stays on only for a nonzero multiple of PageSize: 0 or 15 users turn
				// it off, 20 turn it on.
				orgContacterLsitview.setPullLoadEnable(false);
			} else if (userCount % SettingManager.PageSize < SettingManager.PageSize && userCount % SettingManager.PageSize > 0) {
				orgContacterLsitview.setPullLoadEnable(false);
			} else if (userCount % SettingManager.PageSize == 0) {// 只有是数据都为SettingManager.PageSize的时候才是显示下拉
				orgContacterLsitview.setPullLoadEnable(true);
			}
	
			
			// The pop happens before currentParentId is reassigned, so the new grandparent is read
			// from the shortened stack; an empty stack means the root.
			currentParentParentIds.remove(currentParentParentIds.size()-1);
			currentParentId= currentParentParentId;
			if(currentParentParentIds.size()>0){
				currentParentParentId = currentParentParentIds.get(currentParentParentIds.size()-1);
			}else{
				currentParentParentId = 0;
			}
			adapter.notifyDataSetChanged();
			//更新控件显示
			orgContacterLsitview.setSelection(1);
		}
	}
	
	/**
	 * Guards so a second pull gesture is ignored until the running request's callbacks clear the
	 * flag.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	
	/**
	 * Loads the members of currentParentId. Without a chosen department or without permission on
	 * this node it skips the network and shows only sub-departments from orgsMap; otherwise it
	 * posts parentId, pageSize and page and appends the people returned, prepending
	 * sub-departments only for page 1 so later pages do not repeat them.
	 */
	private void getUserFromNet() {
		orgContacterLsitview.setPullLoadEnable(true);
		boolean perm = permMap.get(currentParentId);
		if (GroupMsgSelectRolesActivity.currentDept == null || !perm) {
			if(this.page == 1 && orgsMap.get(this.currentParentId)!=null && orgsMap.get(this.currentParentId).size()>0){
				data.addAll(orgsMap.get(this.currentParentId));
			}
			if(GroupMsgSelectReceiverActivity.dataOption!= null && data!=null && GroupMsgSelectReceiverActivity.dataOption.size()>0 && data.size()>0){
				for (ContactItem d: data) {
					for (ContactItem d_: GroupMsgSelectReceiverActivity.dataOption) {
						if (d_.getId() == d.getId() && !d_.isDept() && !d.isDept()) {
							d.setAdd(true);
						}
						if ((d_.getId() == d.getId() && d_.isDept() && d.isDept())) {
							d.setAdd(true);
						}
					}
				}
			}
			if (data != null && data.size() > 0) {
				for(ContactItem c:data){
					if(!c.isDept()){
						long id = c.getParentDeptId();
						if(contain(id, GroupMsgSelectReceiverActivity.dataOption)){
							c.setAdd(true);
						}
					}
				}
			}
			// Caches a copy, not data itself, because data is cleared and refilled when other
			// levels open.
			List<ContactItem> list = new ArrayList<ContactItem>();
			list.addAll(data);
			map.put(currentParentId, list);
			isRefreshing = false;
			isLoadingMore = false;
			adapter.notifyDataSetChanged();
			// Nothing more to page here, so load-more is turned off and any running refresh or
			// load indicator is stopped.
			orgContacterLsitview.setPullLoadEnable(false);
			orgContacterLsitview.stopLoadMore();
			orgContacterLsitview.stopRefresh();
			return;
		}
				
		final SudyJsonHttpResponseHandler userHandler = new SudyJsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Clears both guards so the user can retry by pulling again.
				isRefreshing = false;
				isLoadingMore = false;
				orgContacterLsitview.stopLoadMore();
				orgContacterLsitview.stopRefresh();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (null != response) {
					try {
						String rs = response.getString("result");
						// Only result "1" is treated as success; any other value just stops the
						// indicators.
						if (rs.equals("1")) {
							if(page == 1 && orgsMap.get(currentParentId)!=null && orgsMap.get(currentParentId).size()>0){
								data.addAll(orgsMap.get(currentParentId));
							}
							JSONArray jArray = response.getJSONArray("data");
							
							if (jArray.length() > 0) {
								// Advances only when the page had users, so an empty response lets
								// the next load ask for the same page.
								page ++;
								List<User> list = new ArrayList<User>();
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject jObj = jArray.getJSONObject(i);
									User user = new User();
									// userId is read through String.valueOf so both a numeric and
									// a string JSON value parse.
									user.setId(Long.parseLong(String.valueOf(jObj.get("userId"))));// id
									user.setUserName(jObj.getString("userName"));// userName
									// The avatar path is built from userId rather than taken from
									// the response.
									user.setIconUrl("/_ids/parsePicServlet?userId="+jObj.get("userId").toString());
									// True when the hasPhoto key is missing or holds anything
									// other than "0".
									boolean hasPhoto = !jObj.has("hasPhoto") 
											|| jObj.getString("hasPhoto")==null || !jObj.getString("hasPhoto").equals("0");
									user.setHasPhoto(hasPhoto);
									user.setOrgId(Long.parseLong(jObj.get("orgId").toString()));//orgId
									ContactItem ci = new ContactItem(user);
									// Setting the parent lets the parent-department rule mark this
									// person when the opened department is selected.
									ci.setParentDeptId(currentParentId);
									data.add(ci);
									list.add(user);
								}
								String[] ids = new String[list.size()];
								for(int i=0;i<list.size();i++){
									ids[i] = list.get(i).getId()+"";
								}
								// This local map shadows the cache field only inside this block;
								// the put after the block still writes to the field.
								Map<Long,ShowHeadResult> map = new HashMap<Long,ShowHeadResult>();
								// Head display results are fetched for the whole page at once and
								// merged into resultMap by user id.
								map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
								resultMap.putAll(map);
							}
							// A page shorter than pageSize, e.g. 7 of 10, is taken as the last
							// one.
							if(jArray.length() < pageSize){
								orgContacterLsitview.setPullLoadEnable(false);
							}
							if(GroupMsgSelectReceiverActivity.dataOption!= null && data!=null && GroupMsgSelectReceiverActivity.dataOption.size()>0 && data.size()>0){
								for (ContactItem d: data) {
									for (ContactItem d_: GroupMsgSelectReceiverActivity.dataOption) {
										if (d_.getId() == d.getId() && !d_.isDept() && !d.isDept()) {
											d.setAdd(true);
										}
										if ((d_.getId() == d.getId() && d_.isDept() && d.isDept())) {
											d.setAdd(true);
										}
									}
								}
							}
							if (data != null && data.size() > 0) {
								for(ContactItem c:data){
									if(!c.isDept()){
										long id = c.getParentDeptId();
										if(contain(id, GroupMsgSelectReceiverActivity.dataOption)){
											c.setAdd(true);
										}
									}
								}
							}
							List<ContactItem> list_ = new ArrayList<ContactItem>();
							list_.addAll(data);
							map.put(currentParentId, list_);
							isRefreshing = false;
							isLoadingMore = false;
							adapter.notifyDataSetChanged();
							orgContacterLsitview.stopLoadMore();
							orgContacterLsitview.stopRefresh();
						} else {
							SeuLogUtil.error(TAG,"获取json数据失败");
							isRefreshing = false;
							isLoadingMore = false;
							orgContacterLsitview.stopLoadMore();
							orgContacterLsitview.stopRefresh();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
						isRefreshing = false;
						isLoadingMore = false;
						orgContacterLsitview.stopRefresh();
						orgContacterLsitview.stopLoadMore();
						orgContacterLsitview.setPullLoadEnable(false);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		};
		
		RequestParams params = new RequestParams();
		params.put("parentId", String.valueOf(currentParentId));
		params.put("pageSize", String.valueOf(pageSize));
		params.put("page", String.valueOf(page));
		
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchUser17_5_Url, params, userHandler);
	}
	
	/**
	 * Loads the organisation tree for the department chosen in GroupMsgSelectRolesActivity. One
	 * response lists all orgs plus a tops array; departments named in tops are shown at the
	 * current level with their parent reset to 0, and every department is filed in orgsMap under
	 * its parent so deeper levels open without another org request. Returns at once when no
	 * department is chosen.
	 */
	private void getDeptsFromNet() {
		
		orgContacterLsitview.setPullLoadEnable(true);
		
		if(GroupMsgSelectRolesActivity.currentDept==null){
			return;
		}
		
		final SudyJsonHttpResponseHandler handler = new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isRefreshing = false;
				orgContacterLsitview.stopRefresh();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (null != response) {
					try {
						String rs = response.getString("result");
						if (rs.equals("1")) {
							JSONObject jObj = response.getJSONObject("data");
							JSONArray jArray = jObj.getJSONArray("orgs");

							if (jArray.length() > 0) {
								for (int i = 0; i < jArray.length(); i++) {
									// tops is read again for each org; its entries are compared as
									// strings against the org id.
									JSONArray jArrayTop = jObj.getJSONArray("tops");
									JSONObject jObjOrg = jArray.getJSONObject(i);

									Department d = new Department();
									d.setId(Long.parseLong(jObjOrg.get("deptId").toString()));
									d.setName(jObjOrg.get("deptName").toString());
									d.setParentDeptId(Long.parseLong(jObjOrg.get("parentDeptId").toString()));
									// A missing hasPerm counts as permitted; otherwise only "1"
									// grants it.
									boolean perm = jObjOrg.has("hasPerm")?jObjOrg.getString("hasPerm").equals("1"):true;
									d.setHasPerm(perm);
									ContactItem c = new ContactItem(d);
									if (jArrayTop.length() > 0) {
										for (int j = 0; j < jArrayTop.length(); j++) {
											String deptId = jArrayTop.get(j).toString();
											if (deptId.
													equals(c.getId()+"")) {
												// Resetting the parent to 0 files top departments
												// under the root key in orgsMap below.
												c.setParentDeptId(0);
												data.add(c);
											}
										}
									}
									List<ContactItem> list = orgsMap.get(c.getParentDeptId());
									if(list == null){
										list = new ArrayList<ContactItem>();
									}
									// Skips an entry the list already contains, as judged by
									// ContactItem's equals.
									if(!list.contains(c)){
										list.add(c);
									}
									orgsMap.put(c.getParentDeptId(), list);
								}
							}
							if(GroupMsgSelectReceiverActivity.dataOption!= null && data!=null && GroupMsgSelectReceiverActivity.dataOption.size()>0 && data.size()>0){
								for (ContactItem d: data) {
									for (ContactItem d_: GroupMsgSelectReceiverActivity.dataOption) {
										if (d_.getId() == d.getId() && !d_.isDept() && !d.isDept()) {
											d.setAdd(true);
										}
										if ((d_.getId() == d.getId() && d_.isDept() && d.isDept())) {
											d.setAdd(true);
										}
									}
								}
							}
							if (data != null && data.size() > 0) {
								for(ContactItem c:data){
									if(!c.isDept()){
										long id = c.getParentDeptId();
										if(contain(id, GroupMsgSelectReceiverActivity.dataOption)){
											c.setAdd(true);
										}
									}
								}
							}
							
							List<ContactItem> list = new ArrayList<ContactItem>();
							list.addAll(data);
							map.put(currentParentId, list);
							
							// The whole level counts for paging here: fewer than pageSize rows,
							// e.g. 6 of 10, disables load-more.
							if(data.size() < pageSize){
								orgContacterLsitview.setPullLoadEnable(false);
							}else{
								orgContacterLsitview.setPullLoadEnable(true);
							}
							
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							orgContacterLsitview.stopLoadMore();
							orgContacterLsitview.stopRefresh();

						} else {
							SeuLogUtil.error(TAG,"获取json数据失败");
							isRefreshing = false;
							orgContacterLsitview.stopRefresh();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
						isRefreshing = false;
						orgContacterLsitview.stopRefresh();
						orgContacterLsitview.stopLoadMore();
						orgContacterLsitview.setPullLoadEnable(false);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		};

		// For -1 the ouId sent is the logged-in user's id instead of a department id.
		long deptId = GroupMsgSelectRolesActivity.currentDept.getId();
		RequestParams params = new RequestParams();
		String param = "";
		if(deptId == -1){
			param = SeuMobileUtil.getLoginUserId(getApplicationContext())+"";
		}else{
			param = deptId+"";
		}
		params.put("type", deptId==-1?0:1);// 如果是选取根目录下面的话就是传递0,其余传递1
		params.put("ouId", param);// 机构Id
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchOrg17_5_Url, params, handler);
	}
	
	/**
	 * True when the list has a department entry with this id; people with a matching id are
	 * ignored. Called with dataOption to test whether a person's department is itself selected.
	 */
	private boolean contain(long id,List<ContactItem> list){
		boolean b = false;
		for(ContactItem c:list){
			if(b){
				break;
			}
			if(c.isDept() && id==c.getId()){
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * 点击事件监听器
	 */
	private AdapterView.OnItemClickListener itemClicklistener = new AdapterView.OnItemClickListener() {
		// Taps within 200 ms of the previous accepted tap are dropped so one tap cannot open two
		// levels.
		private long lastClickTime = 0;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (System.currentTimeMillis() - lastClickTime < 200) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			// The list's position 0 is not a data row, so data row n sits at position n+1. Tapping
			// a person does nothing.
			if(data.get(position-1).isDept()){
				// Descend: depth grows, paging restarts, the tapped department's parent is pushed
				// as grandparent for exitActivity, and its permission is recorded for
				// getUserFromNet.
				count ++;
				page = 1;
				currentParentParentId = data.get(position-1).getParentDeptId();
				currentParentParentIds.add(currentParentParentId);
				currentParentId = data.get(position-1).getId();
				permMap.put(currentParentId, data.get(position-1).isHasPerm());
				adapter.notifyDataSetChanged();
			}else{
				return;
			}
			// A level opened before is restored from map, with its paging state recomputed the
			// same way as in exitActivity.
			if(map.get(currentParentId) != null){// 可以直接从缓存中去数据
				data.clear();
				int userCount = 0;
				for (ContactItem ci : map.get(currentParentId)) {
					data.add(ci);
					if (!ci.isDept()) {
						userCount++;
					}
				}
				//计算分页
				if (userCount % SettingManager.PageSize == 0) {
					page = (userCount / SettingManager.PageSize) + 1;
				} else {
					page = (userCount / SettingManager.PageSize) + 2;
				}
				
				//下拉是否显示
				if (userCount == 0) {
					orgContacterLsitview.setPullLoadEnable(false);
				} else if (userCount % SettingManager.PageSize < SettingManager.PageSize && userCount % SettingManager.PageSize > 0) {
					orgContacterLsitview.setPullLoadEnable(false);
				} else if (userCount % SettingManager.PageSize == 0) {// 只有是数据都为SettingManager.PageSize的时候才是显示下拉
					orgContacterLsitview.setPullLoadEnable(true);
				}
				// Only the parent-department rule is reapplied here; the cached list holds the
				// same ContactItem objects, so their own flags carry over.
				if(data!= null && data.size()>0){
					for (ContactItem d: data) {
						if (!d.isDept() && contain(d.getParentDeptId(), GroupMsgSelectReceiverActivity.dataOption)) {
							d.setAdd(true);
						}
					}
				}
				adapter.notifyDataSetChanged();
				orgContacterLsitview.setSelection(0);
			}else{// 从本地获取数据
				// Otherwise the department is looked up in the local database; if it is also among
				// the rows on screen, that row's converted copy replaces it, so the hasPerm from
				// the server wins. This must run before data is cleared.
				Department d = null;
				try {
					d = getHelper().getDeptDao().queryForId(currentParentId);
				} catch (SQLException e1) {
					e1.printStackTrace();
					SeuLogUtil.error(e1);
				}
				if(d!=null&&data!=null){
					for(ContactItem c:data){
						if(c.isDept() && d.getId() == c.getId()){
							d = c.convert2Department();
						}
					}
				}
				data.clear();
				// With permission, the level is built locally: sub-departments from orgsMap
				// followed by the department's members from t_m_user joined with t_m_dept_user,
				// ordered by user id.
				if(d != null && d.isHasPerm()){
					try {
						List<ContactItem> totalList = orgsMap.get(currentParentId);
						List<ContactItem> all = new ArrayList<ContactItem>();
						if(totalList != null){
							all.addAll(totalList);
						}
						GenericRawResults<String[]> users = getHelper().getUserDao().queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.id",""+currentParentId);
						Iterator<String[]> iterator = users.iterator();
						List<User> users_ = new ArrayList<User>();
						while(iterator.hasNext()){
							// Columns follow the select order: id, userName, iconUrl, hasPhoto,
							// sex, isActivated; the two flags are 1 for true.
							String[] result = iterator.next();
							User user = new User();
							user.setId(Long.parseLong(result[0]));
							user.setUserName(result[1]);
							user.setIconUrl(result[2]);
							user.setHasPhoto(Integer.parseInt(result[3])==1);
							user.setSex(result[4]);
							user.setActivated(Integer.parseInt(result[5])==1);
							user.setOrgId(currentParentId);
							users_.add(user);
							all.add(new ContactItem(user));
						}
						String[] ids = new String[users_.size()];
						for(int i=0;i<users_.size();i++){
							ids[i] = users_.get(i).getId()+"";
						}
						Map<Long,ShowHeadResult> headMap = new HashMap<Long,ShowHeadResult>();
						headMap = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
						resultMap.putAll(headMap);
						users.close();
						data.clear();
						adapter.notifyDataSetChanged();
						data.addAll(all);
						
						if (GroupMsgSelectReceiverActivity.dataOption != null && data!=null
								&& GroupMsgSelectReceiverActivity.dataOption.size() > 0
								&& data.size() > 0) {
							for (ContactItem d_ : data) {
								for (ContactItem d__ : GroupMsgSelectReceiverActivity.dataOption) {
									if (d__.getId() == d_.getId()
											&& !d__.isDept() && !d_.isDept()) {
										d_.setAdd(true);
									}
									if (d__.getId() == d_.getId()
											&& d__.isDept() && d_.isDept()) {
										d_.setAdd(true);
									}
								}
							}
						}
						if (data != null && data.size() > 0) {
							for(ContactItem c:data){
								if(!c.isDept()){
									long id_ = c.getParentDeptId();
									if(contain(id_, GroupMsgSelectReceiverActivity.dataOption)){
										c.setAdd(true);
									}
								}
							}
						}
						List<ContactItem> tempData = new ArrayList<ContactItem>();
						tempData.addAll(data);
						map.put(currentParentId, tempData);
						adapter.notifyDataSetChanged();
						
						orgContacterLsitview.setSelection(0);
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					// Local data is not paged, so load-more is off.
					orgContacterLsitview.setPullLoadEnable(false);
					return;
				}else{
					// No local record or no permission: getUserFromNet decides between orgsMap
					// only and a server request.
					getUserFromNet();//从网络中获取数据
				}
			}
		}
	};
	
	/**
	 * 头部控件的点击监听器
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * 头部控件的点击监听器
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Confirm: opens the edit screen, reusing an existing instance via CLEAR_TOP and
			// SINGLE_TOP, and closes this screen with RESULT_OK.
			Intent intent = new Intent(GroupMsgOrgContacterActivity.this,GroupMsgEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			GroupMsgOrgContacterActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Starts the screen from an empty list by requesting the department tree.
	 */
	private void initData(){
		data.clear();
		adapter.notifyDataSetChanged();
		initRootDept = true;
		if(this.initRootDept){
			this.initRootDept = false;
			getDeptsFromNet();
		}else{
			getUserFromNet();
		}
	}
	private void initActionBar(){
		// The back arrow runs exitActivity like the hardware back key; the right text button
		// confirms the selection.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择收信人", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("确定",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBar,
						getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onPause() {
		// Image loading is paused while hidden and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	/**
	 * Draws rows from the activity's own data list, passed in by reference, so
	 * notifyDataSetChanged after changing data is enough to refresh.
	 */
	private class GroupMessageOrgContacterAdapter extends BaseAdapter{
		private Context ctx;
		private List<ContactItem> data;
		private LayoutInflater inflater;
		
		public GroupMessageOrgContacterAdapter(Context ctx, List<ContactItem> data){
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(this.ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			ContactItem item = (ContactItem) getItem(position);
			
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_group_message_receiver, null);
				holder = new ViewHolder();
				
				holder.contacterName = (TextView) v
						.findViewById(R.id.contacter_name);
				holder.contacterImg = (ImageView) v
						.findViewById(R.id.contacter_img);
				holder.addView = (TextView) v
						.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) v
						.findViewById(R.id.group_msg_added_view);
				holder.contacterAddArrow = (ImageView) v
						.findViewById(R.id.contacter_add_arrow);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			// Only departments show the arrow that marks them as openable.
			if(item.isDept()){
				holder.contacterAddArrow.setVisibility(View.VISIBLE);
			}else{
				holder.contacterAddArrow.setVisibility(View.INVISIBLE);
			}
			// People and permitted departments get add/added buttons; departments without
			// permission get neither.
			if(!item.isDept() || (item.isDept() && item.isHasPerm())){
				if(!item.isAdd()){
					holder.addView.setVisibility(View.VISIBLE);
					holder.addedView.setVisibility(View.GONE);
				}else{
					holder.addedView.setVisibility(View.VISIBLE);
					holder.addView.setVisibility(View.GONE);
				}
				holder.addView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adds once: the flag stops a second tap from adding the same row again,
						// and the row goes into dataOption only when that list exists.
						if (!item.isAdd()) {
							item.setAdd(true);
							if(GroupMsgSelectReceiverActivity.dataOption != null)
							GroupMsgSelectReceiverActivity.dataOption.add(data.get(position));
							notifyDataSetChanged();
						}
					}
				});
			}else{
				holder.addedView.setVisibility(View.GONE);
				holder.addView.setVisibility(View.GONE);
			}
			holder.contacterName.setText(item.getName());
			// Avatars use the ShowHeadResult fetched for this user id; departments use a fixed
			// icon.
			if (!item.isDept()) { // 如果是人
				ShowHeadUtil.getInstance(ctx).showListHead(resultMap.get(item.getId()),
						holder.contacterImg, item.getId());
			} else {
				holder.contacterImg.setImageResource(R.drawable.group_round);
			}
			
			// The holder is tagged after binding for new and reused views alike, so the next
			// recycle finds it.
			v.setTag(holder);
			return v;
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are the contact ids, shared by departments and people.
			return data.get(position).getId();
		}
		
		private class ViewHolder {
			TextView contacterName;
			ImageView contacterImg;
			TextView addView;
			TextView addedView;
			ImageView contacterAddArrow;
		}
		
	}
	
	@Override
	public void onRefresh() {
		// Refresh reloads the current level from page 1: the department tree at depth 1, the
		// members of currentParentId deeper down.
		if(!isRefreshing){
			isRefreshing = true;
			data.clear();
			adapter.notifyDataSetChanged();
			page = 1;
			if (count == 1) {
				getDeptsFromNet();
			} else {
				getUserFromNet();
			}
		}
	}
	
	private void loadMore(){
		getUserFromNet();
	}
	
	@Override
	public void onLoadMore() {
		// Ignored while a load is running; getUserFromNet appends the next page to data.
		if(!isLoadingMore){
			isLoadingMore = true;
			loadMore();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The chosen department lives in a static field of GroupMsgSelectRolesActivity, so it is
		// stored here and written back on restore.
		outState.putSerializable("currentDept", GroupMsgSelectRolesActivity.currentDept);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After restore, navigation restarts at the root at depth 1 and the tree is reloaded.
		GroupMsgSelectRolesActivity.currentDept = (Department) savedInstanceState.get("currentDept");
		currentParentId=0;
		count = 1;
		onRefresh();
	}
	
}
