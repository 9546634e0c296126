/*
 * Shows a grid of roles fetched from the server and lets the user mark one of them before moving
 * on to compose a group message. onCreate binds the grid to an adapter over the shared roleList,
 * then initData clears that list and posts the request. The response handler fills the list,
 * preselects the first entry and only then enables the next-step button. A tap clears every flag,
 * sets the tapped one and stores that department in the static currentDept.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgSelectRolesActivity extends SudyActivity {

	/**
	 * The adapter holds this same list object, so items the response handler adds appear after
	 * notifyDataSetChanged without passing new data to the adapter.
	 */
	private List<Department> roleList = new ArrayList<Department>();
	private GridViewRolesAdapter gridveiwAdapter;
	private GridView gridviewRoles;
	private TextView nextStepBtn;
	/**
	 * Static and public, so the choice is held at class level rather than per instance. It is set
	 * to the first fetched item on load and to the tapped item on each click, and it stays null if
	 * the response holds no items.
	 */
	public static Department currentDept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_roles);

		initActionBar();

		nextStepBtn = (TextView) findViewById(R.id.btn_next_step);
		gridviewRoles = (GridView) findViewById(R.id.gridview_roles);
		gridveiwAdapter = new GridViewRolesAdapter(this, roleList);
		gridviewRoles.setAdapter(gridveiwAdapter);
		gridviewRoles.setOnItemClickListener(selectRolesListener);

		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This listener is attached only after a response yields at least one role, so the button does
	 * nothing before data arrives.
	 */
	private OnClickListener nextStepListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GroupMsgSelectRolesActivity.this, GroupMsgEditContentActivity.class);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemClickListener selectRolesListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Every flag is cleared before one is set, so at most one cell shows the selection
			// image. For example, tapping position 2 while 0 is marked unsets 0, then sets 2.
			for(Department item : roleList){
				if(item.isAdd()){
					item.setAdd(false);
				}
			}
			Department contact = (Department) roleList.get(position);
			contact.setAdd(true);
			currentDept = contact;
			gridveiwAdapter.notifyDataSetChanged();
		}
	};

	private void initData(){
		roleList.clear();
		getRolesDeptFromNet();
	}

	private class GridViewRolesAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Department> data;
		private Context ctx;

		public GridViewRolesAdapter(Context ctx,
				List<Department> data) {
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
			// Entries whose type is not "1" all get id -1, so these ids can repeat within the
			// grid.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;

			Department item = (Department) getItem(position);
			// Recycled cells keep their ViewHolder in the tag. Visibility is set in both branches
			// below so a reused cell never keeps an old check mark.
			if (null == view) {
				view = inflater.inflate(R.layout.item_group_message_select_roles,
						null);
				holder = new ViewHolder();
				holder.departName = (TextView) view.findViewById(R.id.depart_name);
				holder.isSelectImg = (ImageView) view.findViewById(R.id.select_roles_is);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.departName.setText(item.getName());
			if(item.isAdd()){
				holder.isSelectImg.setVisibility(View.VISIBLE);
			}else{
				holder.isSelectImg.setVisibility(View.GONE);
			}

			return view;
		}

		private class ViewHolder {
			TextView departName;
			ImageView isSelectImg;
		}

	}


	/**
	 * 从网络获取角色
	 */
	private void getRolesDeptFromNet(){
		// Posts type=1 with login required to the role-department address.
		RequestParams parmas = new RequestParams();
		parmas.put("type", "1");
		parmas.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RoleDepartment_URL, parmas,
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
						String result = response.getString("result");
						// Only result "1" is parsed; any other value is just logged. A missing key
						// throws JSONException, which is logged, and items added before it stay in
						// roleList.
						if(result.equals("1")){
							JSONArray jArray = response.getJSONArray("data");
							for(int i = 0 ; i < jArray.length() ; i++){
								JSONObject jObj = jArray.getJSONObject(i);
								String type = jObj.get("type").toString();
								Department depart = new Department();
								// Type "1" entries take orgId as their id. Others keep only
								// orgName and get id -1.
								if(type.equals("1")){
									depart.setId(Long.parseLong(jObj.get("orgId").toString()));
									depart.setName(jObj.get("orgName").toString());	
								}else{
									depart.setId(-1);
									depart.setName(jObj.get("orgName").toString());	
								}
								// The element at index 0 is marked and becomes currentDept, so a
								// default choice exists before any tap.
								if(i == 0){//默认第一个为选中
									depart.setAdd(true);
									currentDept = depart;
								}
								roleList.add(depart);
							}
							gridveiwAdapter.notifyDataSetChanged();
							if(roleList.size() > 0 ){
								nextStepBtn.setBackgroundResource(R.drawable.app_bg);
								nextStepBtn.setOnClickListener(nextStepListener);
							}
						} else {
							//返回结果错误
							SeuLogUtil.error(TAG, "获取json数据失败");
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// The base handler runs after parsing, whether or not the response was null.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private OnClickListener backListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(GroupMsgSelectRolesActivity.this);
		// The back button on the left calls exitActivity, which closes this screen.
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("角色选择", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	public void exitActivity(){

		finish();
	}

}
