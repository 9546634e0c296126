/*
 * Measures how fast six fixed server test pages, plus an optional URL typed by the user, answer a
 * POST, one request at a time. Tapping the start view rebuilds the list, opens a cancelable
 * spinner and calls testNetSpeed. testSpeed then walks a working copy of the list using the shared
 * index field, and each response callback starts the next request until the last one is done.
 * refresh writes the timings into the list adapter's data, or shows the custom entry's outcome in
 * a separate text view. Request handles are stored by index so that cancelling the dialog can stop
 * the request in flight.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MyTestNetActivity extends SudyActivity {
	private ListView listView;
	private TestNetAdapter adapter;

	private TextView netTestView;
	private TextView customInfo;
	private EditText customUrl;
	/**
	 * Fixed entries shown by the list; refilled on every run so each entry starts again with
	 * result 0.
	 */
	private List<TestNet> data = new ArrayList<TestNet>();
	/**
	 * Position in the current run's working list, shared between testSpeed and its callbacks.
	 */
	private int index = 0;

	/**
	 * Set when a run starts and cleared on completion or cancel, so taps during an active run are
	 * ignored.
	 */
	private boolean isClicking = false;
	private ProgressDialog progressDialog;

	/**
	 * Keyed by the working-list position of the request; each callback removes its own entry.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, RequestHandle> handles = new HashMap<Integer, RequestHandle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_net);

		initActionBar();
		listView = (ListView) findViewById(R.id.app_test_net_listview);
		netTestView = (TextView) findViewById(R.id.app_test_net_start);
		customInfo = (TextView) findViewById(R.id.app_test_net_info);
		customUrl = (EditText) findViewById(R.id.app_test_net_url);
		adapter = new TestNetAdapter(this);
		listView.setAdapter(adapter);

		// Filled at creation so the six servers are listed before any test runs.
		initData();
		netTestView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!isClicking) {
					isClicking = true;
					// Clearing first matters because initData appends, and without it each run
					// would add six more rows.
					data.clear();
					initData();
					showProgressDialog();
					testNetSpeed();
				}

			}
		});
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在测速...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back-button cancel stops every stored request; the request's own onCancel then resets
		// isClicking.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				for (RequestHandle handle : handles.values()) {
					if (handle != null) {
						SeuHttpClient.getClient().cancel(handle);
						Log.e("onCancel", "onCancel");
					}
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * One test target and its outcome; id 0 marks the custom URL entry, which refresh handles
	 * apart from the list.
	 */
	class TestNet {
		int id;
		String name;
		long totalTime;// 毫秒

		long totalSize;// 字节

		String url;

		/**
		 * 0 未测 1 成功 2 失败
		 */
		int result;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public void setTotalTime(long totalTime) {
			this.totalTime = totalTime;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

	}

	/**
	 * The working list holds the same TestNet objects as data, so callbacks update list entries
	 * directly; index resets to 0 for the new run.
	 */
	private void testNetSpeed() {
		final List<TestNet> tempData = new ArrayList<TestNet>();
		tempData.addAll(data);
		String content = customUrl.getText().toString();
		// An empty field gives a six-entry run; with text the custom entry is seventh and runs
		// last.
		if (content.length() > 0) {
			TestNet net = new TestNet();
			net.setId(0);
			net.setName("自定义");
			net.setUrl(content);
			tempData.add(net);
		}

		index = 0;
		testSpeed(tempData);
	}

	/**
	 * Start time is taken before the POST with empty params is sent, so the recorded time spans
	 * the whole request until the callback fires.
	 */
	private void testSpeed(final List<TestNet> tempData) {
		final long startTime = System.currentTimeMillis();
		final TestNet net = tempData.get(index);
		RequestParams params = new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().post(net.getUrl(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// index still names this request here, because it is incremented only further
				// down.
				handles.remove(index);
				long endTime = System.currentTimeMillis();
				// Size is the response body length in bytes, and a null body counts as 0.
				net.setTotalSize(responseBody != null ? responseBody.length : 0);
				net.setTotalTime(endTime - startTime);
				net.setResult(1);
				refresh(tempData);

				index++;
				// Example: with a custom URL the list has 7 entries, so after the seventh callback
				// index is 7 and the spinner is dismissed.
				if (index == tempData.size()) {// 全部完成
					isClicking = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} else {// 继续下一个测试用例
					testSpeed(tempData);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure records result 2 but still advances, so one unreachable server does
				// not halt the remaining tests.
				handles.remove(index);
				long endTime = System.currentTimeMillis();
				net.setTotalSize(responseBody != null ? responseBody.length : 0);
				net.setTotalTime(endTime - startTime);
				net.setResult(2);
				refresh(tempData);

				index++;
				if (index == tempData.size()) {// 全部完成
					isClicking = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} else {// 继续下一个测试用例
					testSpeed(tempData);
				}
			}

			@Override
			public void onCancel() {
				super.onCancel();
				isClicking = false;
				Log.e("handlesonCancel", "handlesonCancel");
			}
		});
		// Stored after post returns, under the same index the callbacks will remove.
		handles.put(index, handle);
	}

	@SuppressLint("DefaultLocale")
	private void refresh(List<TestNet> tempData) {
		for (TestNet tempNet : tempData) {
			if (tempNet.getId() == 0) {
				if (tempNet.getResult() == 1) {
					float length = tempNet.getTotalTime() / 1000f;
					String lengthStr = String.format("%.1f", length);

					// KB/s is bytes*1000 / (ms*1024); for example, 2048 bytes in 500 ms gives
					// 2048000/512000 = 4.0, and the time shows as 0.5s.
					float size = (tempNet.getTotalSize() * 1000f) / (tempNet.getTotalTime() * 1024);
					String sizeStr = String.format("%.1f", size);
					customInfo.setText(lengthStr + "s：" + sizeStr + "kb/s");
					customInfo.setTextColor(Color.parseColor("#FF4B74BA"));
				} else if (tempNet.getResult() == 2) {
					customInfo.setText("无法连接到服务器");
					customInfo.setTextColor(getResources().getColor(R.color.red_tip));
				} else {
					customInfo.setText("");
				}
			} else {
				for (TestNet net : data) {
					if (net.getId() == tempNet.getId()) {
						net.setResult(tempNet.getResult());
						net.setTotalSize(tempNet.getTotalSize());
						net.setTotalTime(tempNet.getTotalTime());
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Builds the action bar with a back arrow wired to backListener, a centred title and the "my"
	 * background, then installs it through CommonActionBar.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("网络测速 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);

		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * 初始化数据结构，添加数据
	 */
	private void initData() {
		TestNet net = null;

		net = new TestNet();
		net.setId(1);
		net.setName("应用中心服务器");
		net.setUrl(Urls.URL_APP_STORE + "/test.html");
		data.add(net);

		net = new TestNet();
		net.setId(2);
		net.setName("资讯服务器");
		net.setUrl(Urls.URL_PUB_SERVER + "/test.html");
		data.add(net);

		net = new TestNet();
		net.setId(3);
		net.setName("认证服务器");
		net.setUrl(Urls.URL_MIDS_SERVER + "/test.html");
		data.add(net);

		net = new TestNet();
		net.setId(4);
		net.setName("通讯录服务器");
		net.setUrl(Urls.URL_AB_SERVER + "/test.html");
		data.add(net);

		net = new TestNet();
		net.setId(5);
		net.setName("即时消息服务器");
		net.setUrl(Urls.URL_IM_SERVER + "/test.html");
		data.add(net);

		net = new TestNet();
		net.setId(6);
		net.setName("UCP服务器");
		net.setUrl(Urls.URL_UCP_SERVER + "/test.html");
		data.add(net);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the outer data list directly, so every change to data needs notifyDataSetChanged to
	 * show.
	 */
	class TestNetAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public TestNetAdapter(Context mCtx) {
			inflater = LayoutInflater.from(mCtx);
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
		public long getItemId(int id) {
			// The position doubles as the row id.
			return id;
		}

		@SuppressLint({ "InflateParams", "DefaultLocale" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TestNetHolder holder;
			TestNet net = (TestNet) data.get(position);
			// New rows are inflated and their views looked up once; recycled rows reuse the holder
			// that the setTag call below stores on every row.
			if (convertView == null) {
				holder = new TestNetHolder();
				convertView = inflater.inflate(R.layout.item_test_net, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_app_test_net_name);
				holder.infoView = (TextView) convertView.findViewById(R.id.item_app_test_net_info);
				holder.urlView = (TextView) convertView.findViewById(R.id.item_app_test_net_url);
			} else
				holder = (TestNetHolder) convertView.getTag();
			holder.nameView.setText(net.getName());

			if (net.getResult() == 2) {
				holder.infoView.setText("无法连接到服务器");
				holder.infoView.setTextColor(getResources().getColor(R.color.red_tip));
			} else if (net.getResult() == 1) {
				// Guards the division in the speed formula; when time or size is zero, only the
				// colour is applied.
				if (net.getTotalTime() != 0 && net.getTotalSize() != 0) {
					float length = net.getTotalTime() / 1000f;
					String lengthStr = String.format("%.1f", length);

					float size = (net.getTotalSize() * 1000f) / (net.getTotalTime() * 1024);
					String sizeStr = String.format("%.1f", size);
					holder.infoView.setText(lengthStr + "s：" + sizeStr + "kb/s");
				}
				holder.infoView.setTextColor(Color.parseColor("#FF4B74BA"));
			} else {
				holder.infoView.setText("");
			}

			holder.urlView.setText(net.getUrl());
			convertView.setTag(holder);
			return convertView;
		}

	}

	/**
	 * Caches a row's three TextViews so recycled rows skip findViewById.
	 */
	class TestNetHolder {
		TextView nameView;
		TextView infoView;
		TextView urlView;
	}
}
