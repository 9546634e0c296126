/*
 * Shows one chat's shared location on a 2D AMap map. onCreate reads a chat id from the launching
 * intent, loads that chat through the database helper, puts the position's name and address into
 * two labels, moves the camera to the point and adds a centered marker there. The map view gets
 * onCreate before init() fetches its map object. Each later lifecycle callback of the activity is
 * passed on to the map view.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

public class DialogMapDetailActivity extends SudyActivity {
	
	private MapView mapView;
	
	private String chatId;
	
	private TextView nameView;
	
	private TextView addrView;
	
	private AMap aMap;
	
	//缩放距离
	private float scale = 16.5f;
	
	/**
	 * Built up front so the labels and camera still have a position object when no chat is found
	 * or the query throws.
	 */
	private ChatPosition currentPoi = new ChatPosition();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_map_detail);

		mapView = (MapView) findViewById(R.id.dialog_map_view);
		nameView = (TextView) findViewById(R.id.dialog_map_name);
		addrView = (TextView) findViewById(R.id.dialog_map_address);
		
		// Must run before init() calls getMap(), and it hands the saved state to the map view.
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		
		initActionBar();
		
		init();
		Intent intent = getIntent();
		// Assumes the launching intent carries extras, and its "chatId" value is used as the
		// primary key in queryForId.
		chatId = intent.getExtras().getString("chatId");
		try {
			Chat chat = DBHelper.getInstance(DialogMapDetailActivity.this).getChatDao().queryForId(chatId);
			if (chat != null) {
				currentPoi = chat.getChatPosition();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		nameView.setText(currentPoi.getName());
		addrView.setText(currentPoi.getAddress());
		
		// LatLng takes latitude first, so Y is used as latitude and X as longitude.
		LatLng latlng = new LatLng(currentPoi.getY(), currentPoi.getX());
		// The camera jumps to the point without animation, at the fixed 16.5 zoom from the scale
		// field.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, scale));
        //在缩放到某个中心点后，在中心点位置添加图标
        aMap.addMarker(new MarkerOptions().position(latlng).anchor(0.5f, 0.5f).icon(
        		BitmapDescriptorFactory.fromResource(R.drawable.map_center)));
        
	}
	
	View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private void initActionBar() {
		// 初始化ActionBar
		SeuActionBarView.ActionBarBuilder barBuilder = new SeuActionBarView.ActionBarBuilder(
				DialogMapDetailActivity.this);
		// The back icon uses backListener, which only finishes this activity.
		barBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		barBuilder.centerViewOptions(0, null);
		barBuilder.centerTextViewOptions("查看位置", 0);
		barBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(DialogMapDetailActivity.this, null);
		actionBarView.init(barBuilder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, 
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Fetches the map object only once for each activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	/**
	 * 在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 在activity执行onPause时执行mapView.onPause ()，实现地图生命周期管理
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map view is destroyed after the activity's own teardown, matching the forwarding
		// order of the other callbacks.
		mapView.onDestroy();
	}

}
