/*
 * Binds group members to rows showing a name, a head image, a role badge and, in multi-select
 * mode, a check icon, and picks what a row tap does from fromType. Mode 0 opens the member's
 * contact detail screen. Mode 1 toggles the member in the shared
 * MsgClusterMembersActivity.dataSelect list. Mode 2 posts an administrator grant; on success it
 * writes the local database row, drops the member from this list and finishes the host activity
 * with RESULT_OK.
 */
package com.minonix.iportal.msg.cluster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class MsgClusterAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ClusterMember> data;
	private DisplayImageOptions options;
	//0 查看成员详情；1 成员多选；2 设置管理员
	private int fromType;
	private Context ctx;
	private String clusterId;
	/**
	 * Head-image results keyed by numeric user id; getView looks each row up by parsing getUserId,
	 * so keys must match that parse.
	 */
	private Map<Long,ShowHeadResult> map;

	/**
	 * ctx must be an Activity when fromType is 2, because a successful grant casts it to Activity
	 * to set the result and finish. The data list reference is kept as given, so removals here
	 * change the caller's list.
	 */
	public MsgClusterAdapter(Context ctx, List<ClusterMember> data,
			int fromType, String clusterId, Map<Long,ShowHeadResult> map) {
		this.ctx = ctx;
		this.data = data;
		this.fromType = fromType;
		this.clusterId = clusterId;
		this.map = map;
		this.inflater = LayoutInflater.from(ctx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView and its ViewHolder tag when given one, so every view state set below must
	 * be reset on each bind; that is why the badge is hidden for levels other than 1 and 2 instead
	 * of left as it was.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final ClusterMember item = (ClusterMember) this.getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_msg_cluster_members, null);
			holder = new ViewHolder();
			holder.headImg = (ImageView) view.findViewById(R.id.cluster_img);
			holder.name = (TextView) view.findViewById(R.id.cluster_name);
			holder.levelView = (TextView) view
					.findViewById(R.id.member_level_txtview);
			holder.selectIconView = (ImageView) view
					.findViewById(R.id.select_icon_imgview);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.name.setText(item.getUserName());
		// User ids are stored as strings and parsed to long here and in the click handler; a
		// non-numeric id throws NumberFormatException.
		ShowHeadUtil
		.getInstance(ctx)
		.showListHead(
				map.get(Long.parseLong(item.getUserId())),
				holder.headImg,
				Long.parseLong(item.getUserId()));

		// Level 2 gets the owner badge and level 1 the administrator badge, each with white text
		// on its own rounded background.
		if (item.getUserLevel() == 2) {
			holder.levelView.setVisibility(View.VISIBLE);
			holder.levelView.setText("群主");
			holder.levelView.setTextColor(ctx.getResources().getColor(
					R.color.white_bg));
			holder.levelView
					.setBackgroundResource(R.drawable.corner_view_app_install_test);
		} else if (item.getUserLevel() == 1) {
			holder.levelView.setVisibility(View.VISIBLE);
			holder.levelView.setText("管理员");
			holder.levelView.setTextColor(ctx.getResources().getColor(
					R.color.white_bg));
			holder.levelView
					.setBackgroundResource(R.drawable.corner_view_app_install);
		} else {
			holder.levelView.setVisibility(View.GONE);
		}
		if (fromType == 0) {
			holder.selectIconView.setVisibility(View.GONE);
		} else if (fromType == 1) {
			holder.selectIconView.setVisibility(View.VISIBLE);
			if (item.isSelect()) {
				holder.selectIconView
						.setImageResource(R.drawable.selecte_y);
			} else {
				holder.selectIconView.setImageResource(R.drawable.selecte_b);
			}
		}
		// The listener is replaced on every bind, so the captured icon belongs to the row now
		// showing this item.
		final ImageView selectIcon = holder.selectIconView;
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromType == 0) {
					Intent intent = new Intent(ctx,
							ContactSomeOneDetailActivity.class);
					intent.putExtra("userName", item.getUserName());
					intent.putExtra("user", Long.parseLong(item.getUserId()));
					ctx.startActivity(intent);
				}else if(fromType == 1){
					// Toggles the flag and keeps dataSelect in step: selecting adds the item and
					// deselecting removes it.
					item.setSelect(item.isSelect()?false:true);
					if(item.isSelect()){
						selectIcon.setImageResource(R.drawable.selecte_y);
						MsgClusterMembersActivity.dataSelect.add(item);
					}else{
						selectIcon.setImageResource(R.drawable.selecte_b);
						MsgClusterMembersActivity.dataSelect.remove(item);
					}
				}else if(fromType == 2){
					// The level is set to 1 in memory before the request so the database update on
					// success stores the new role.
					item.setUserLevel(1);
					setManagerToNet(item);
				}
			}
		});
		return view;
	}
	/**
	 * Posts groupId, userId and isAdmin=1; only a JSON body whose result is the string "1" counts
	 * as success, and any other result logs the reason field.
	 */
	private void setManagerToNet(final ClusterMember item) {
		RequestParams params = new RequestParams();
		params.put("groupId", clusterId);
		params.put("userId", item.getUserId());
		params.put("isAdmin", 1);

		SeuHttpClient.getClient().post(Urls.GROUP_SET_ADMINISTRATOR_URL, params,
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
									try {
										// The database row is written first, then the list and
										// view are refreshed, then RESULT_OK tells the launching
										// activity the grant succeeded before this screen finishes
										// and the shared selection is emptied.
										DBHelper.getInstance(ctx).getClusterMemberDao().update(item);
										data.remove(item);
										notifyDataSetChanged();
										ToastUtil.show("添加成功");
										((Activity)ctx).setResult(Activity.RESULT_OK);
										((Activity)ctx).finish();
										if(MsgClusterMembersActivity.dataSelect != null && MsgClusterMembersActivity.dataSelect.size() > 0){
											MsgClusterMembersActivity.dataSelect.clear();
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									SeuLogUtil.error(this.toString(),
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

	private class ViewHolder {
		private ImageView headImg;
		private TextView name;
		private TextView levelView; // 用户等级：群主、管理员
		private ImageView selectIconView;
	}

}
