/*
 * Lets the user pick a location to send in a chat. The map follows the device's location, and each
 * time the camera stops moving, the map centre is reverse-geocoded into a list of nearby
 * addresses. The first address of every lookup is preselected, and a tap moves the single
 * selection. Sending captures a screenshot of the map, saves it as a JPEG and returns its path,
 * the selected position and a random chat id as the activity result. Fixes flow from the system
 * LocationManager into the map through the LocationSource callbacks, and the activity forwards its
 * lifecycle to the map view.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 发送位置：地图中心点定位，列出附近地址，发送时截取地图图片
 */
public class DialogMapActivity extends SudyActivity implements LocationSource, LocationListener {
	private MapView mapView;
	private AMap aMap;
	private float scale = 16.5f;
	private LocationManager locationManager;
	private OnLocationChangedListener locationListener;
	/**
	 * Set by the first fix, so later fixes only move the location dot and do not pull the camera
	 * back from where the user has panned.
	 */
	private boolean located = false;
	private List<ChatPosition> pois = new ArrayList<ChatPosition>();
	private PoiAdapter adapter;
	/**
	 * Blocks a second screenshot while one is pending; it is cleared only on failure, because
	 * success finishes the activity.
	 */
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_map);
		mapView = (MapView) findViewById(R.id.dialog_map_select_view);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
			}

			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				// A lookup runs on every camera stop, including the move made by the first fix, so
				// the list describes the current centre.
				new PoiTask().execute(position.target);
			}
		});

		ListView listView = (ListView) findViewById(R.id.dialog_map_poi_listview);
		adapter = new PoiAdapter(this, pois);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks only the tapped row, keeping at most one selected item for the send button
				// to find.
				for (int i = 0; i < pois.size(); i++) {
					pois.get(i).setSelect(i == position);
				}
				adapter.notifyDataSetChanged();
			}
		});
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("位置", 0);
		builder.rightViewOptions(R.drawable.app_bg, sendListener);
		builder.rightTextViewOptions("发送", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChatPosition selected = null;
			// Keeps the last selected item. pois stays empty until the first lookup finishes,
			// which is the case reported as still locating.
			for (ChatPosition poi : pois) {
				if (poi.isSelect()) {
					selected = poi;
				}
			}
			if (selected == null) {
				toast("正在定位，请稍候");
				return;
			}
			if (sending) {
				return;
			}
			sending = true;
			final ChatPosition chatPosition = selected;
			aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
				@Override
				public void onMapScreenShot(Bitmap bitmap) {
					// nextLong can be negative, giving names such as map_-42.jpg; the same value
					// is returned as chatId, so the image and the message share an id.
					String chatId = String.valueOf(RandomUtils.nextLong());
					File file = new File(SettingManager.DIALOG_IMAGE_PATH, "map_" + chatId + ".jpg");
					try {
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
					} catch (IOException e) {
						SeuLogUtil.error(e);
						toast("获取地图照片失败");
						sending = false;
						return;
					}
					Intent data = new Intent();
					data.putExtra("realUrl", file.getAbsolutePath());
					data.putExtra("chatPosition", chatPosition);
					data.putExtra("chatId", chatId);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	};

	/**
	 * 以地图中心点查询附近地址
	 */
	private class PoiTask extends AsyncTask<LatLng, Void, List<ChatPosition>> {
		@Override
		protected List<ChatPosition> doInBackground(LatLng... params) {
			// Asks the platform Geocoder, in the Chinese locale, for up to ten addresses near the
			// centre; any failure is logged and leaves the list empty.
			LatLng center = params[0];
			List<ChatPosition> result = new ArrayList<ChatPosition>();
			try {
				List<Address> addresses = new Geocoder(DialogMapActivity.this, Locale.CHINA).getFromLocation(center.latitude, center.longitude, 10);
				if (addresses != null) {
					for (Address address : addresses) {
						ChatPosition poi = new ChatPosition();
						// getMaxAddressLineIndex is -1 when an address has no lines, so line falls
						// back to empty text; the name falls back to that line when there is no
						// feature name.
						String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
						poi.setName(address.getFeatureName() != null ? address.getFeatureName() : line);
						poi.setAddress(line);
						// X holds longitude and Y latitude; the map centre fills in any coordinate
						// the address lacks.
						poi.setX(address.hasLongitude() ? address.getLongitude() : center.longitude);
						poi.setY(address.hasLatitude() ? address.getLatitude() : center.latitude);
						result.add(poi);
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			// Guarantees at least one entry, a generic item at the exact centre, so there is
			// always something to select and send.
			if (result.isEmpty()) {
				ChatPosition poi = new ChatPosition();
				poi.setName("位置分享");
				poi.setAddress("");
				poi.setX(center.longitude);
				poi.setY(center.latitude);
				result.add(poi);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ChatPosition> result) {
			// Index 0 exists because doInBackground never returns an empty list; replacing pois
			// also drops any earlier selection.
			result.get(0).setSelect(true);
			pois.clear();
			pois.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		locationListener = listener;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Requests updates from each enabled provider, at most every 2000 ms and every 10 m of
			// movement, and replays each provider's last known fix so the map can centre before a
			// fresh one arrives. A missing location permission is only logged, and the map then
			// has no location.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 2000, 10, this);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
			}
		} catch (SecurityException e) {
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void deactivate() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		locationListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Ignores fixes that arrive after deactivate has cleared the listener.
		if (locationListener != null && location != null) {
			locationListener.onLocationChanged(location);
			if (!located) {
				located = true;
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), scale));
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Stops location updates before the map view is torn down.
		deactivate();
		super.onDestroy();
		mapView.onDestroy();
	}
}
