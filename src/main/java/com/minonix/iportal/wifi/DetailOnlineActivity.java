/*
 * Shows two tabbed, paged lists: online session records for the current month and past bills, each
 * in its own XListView backed by an adapter over a list field of this activity. A tab tap, a
 * pull-to-refresh and a load-more all end in a request for the tab named by the option field. Each
 * request sends that tab's current page number. A successful reply appends parsed rows to the
 * list, advances the page and decides whether load-more stays enabled. Refresh clears both lists
 * and page counters before requesting again.
 */
package com.minonix.iportal.wifi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.StringUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上网明细
 * 
 */
public class DetailOnlineActivity extends SudyActivity implements
		XListView.IXListViewListener {

	private XListView detailOnlineListView;
	private DetailOnlineAdapter detailOnlineAdapter;

	private XListView historyConsumptionListview;
	private HistoryConsumptionAdapter historyConsumptionAdapter;

	private LinearLayout deatailOnlineLayout;
	private LinearLayout historyConsumptionLayout;

	private TextView detailOnlineEventView;
	private TextView historyConsumptionEventView;

	private View detailOnlineSegmentview;
	private View historyConsumptionSegmentview;

	/**
	 * Shared by reference with the adapters; rows are appended by the response handlers and
	 * removed only by onRefresh.
	 */
	private List<DetailOnline> detailOnlineList = new ArrayList<DetailOnline>();
	private List<HistoryConsumption> historyConsumptionList = new ArrayList<HistoryConsumption>();

	/**
	 * Next page to request for each tab. Starts at 1, grows by one after each reply that has a
	 * results array, and is reset to 1 by onRefresh.
	 */
	private long pageDetailOnline = 1;
	private long pagehistoryConsumption = 1;

	/**
	 * 当前选择的选项
	 * 
	 * 1代表上网明细，2代表历史消费
	 */
	private int option = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initDatas, because the request callbacks and tab switching use
		// the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_online);
		initActionBar();
		initViews();
		initDatas();
	}

	private void initViews() {
		detailOnlineListView = (XListView) findViewById(R.id.detail_online_listview);
		detailOnlineAdapter = new DetailOnlineAdapter(this, detailOnlineList);
		detailOnlineListView.setAdapter(detailOnlineAdapter);
		detailOnlineListView.setXListViewListener(this);
		// Pull-to-refresh is on from the start, while load-more stays off until a reply fills at
		// least one page.
		detailOnlineListView.setPullRefreshEnable(true);
		detailOnlineListView.setPullLoadEnable(false);

		historyConsumptionListview = (XListView) findViewById(R.id.history_consumption_listview);
		historyConsumptionAdapter = new HistoryConsumptionAdapter(this,
				historyConsumptionList);
		historyConsumptionListview.setAdapter(historyConsumptionAdapter);
		historyConsumptionListview.setXListViewListener(this);
		historyConsumptionListview.setPullRefreshEnable(true);
		historyConsumptionListview.setPullLoadEnable(false);

		deatailOnlineLayout = (LinearLayout) findViewById(R.id.detail_online_Layout);
		historyConsumptionLayout = (LinearLayout) findViewById(R.id.history_consumption_Layout);

		detailOnlineEventView = (TextView) findViewById(R.id.detail_online_eventview);
		historyConsumptionEventView = (TextView) findViewById(R.id.history_consumption_eventview);

		detailOnlineEventView.setOnClickListener(detailOnlineListener);

		historyConsumptionEventView
				.setOnClickListener(historyConsumptionListener);

		detailOnlineSegmentview = findViewById(R.id.detail_online_segmentview);
		historyConsumptionSegmentview = findViewById(R.id.history_consumption_segmentview);
	}

	/**
	 * 显示上网明细
	 */
	private void initDetailOnline() {
		// Recording the tab here makes later refresh and load-more calls target it. The selected
		// tab's underline takes the action-bar color and the other turns white.
		option = 1;
		detailOnlineSegmentview.setBackgroundColor(getResources().getColor(
				R.color.actionbar_bg_normal));
		historyConsumptionSegmentview.setBackgroundColor(getResources()
				.getColor(R.color.white_bg));

		deatailOnlineLayout.setVisibility(View.VISIBLE);
		historyConsumptionLayout.setVisibility(View.GONE);

		// Every call, including a repeat tap on the tab already shown, requests the current page
		// and appends its rows to the list.
		initDetailOnlineNet();
	}

	/**
	 * 请求显示上网明细
	 */
	private void initDetailOnlineNet() {
		RequestParams params = new RequestParams();
		params.put("page", pageDetailOnline);
		params.put("pageSize", String.valueOf(SettingManager.PageSize));
		params.put("order", "DESC");
		// Calendar.MONTH is zero-based, so January (0) is sent as 1; only sessions of the current
		// month are requested.
		params.put("month", Calendar.getInstance().get(Calendar.MONTH) + 1);
		params.put("jsonType", "acct");

		SeuHttpClient.getClient().get(Urls.Get_Wifi_Acct, params,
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
						try {
							// Rows are parsed only when reply_code is "0". Any other reply, or a
							// missing key that raises JSONException, leaves the list and page
							// unchanged, and the exception is logged.
							if (response != null
									&& response.getString("reply_code").equals(
											"0")) {
								JSONArray array = response
										.getJSONArray("results");
								if (array != null) {
									pageDetailOnline = pageDetailOnline + 1;
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = (JSONObject) array
												.get(i);
										DetailOnline detail = new DetailOnline();
										// A literal "null" area name from the server is replaced
										// by placeholder text.
										detail.setWifiAddress("null".equals(obj
												.getString("area_name")) ? "未知"
												: obj.getString("area_name"));
										// acctstarttime is in seconds; multiplying by 1000 gives
										// the milliseconds the date formatter takes.
										detail.setWifiDate(DateUtil
												.convertLongToDateString(obj
														.getLong("acctstarttime") * 1000L));
										// Session length in seconds becomes hours with one
										// decimal, e.g. 5400 / 3600 = 1.5, shown as "1.5h".
										detail.setWifiTime(String
												.format("%.1f",
														(Long.parseLong(obj
																.getString("acctsessiontime")) / 3600f))
												+ "h");
										detailOnlineList.add(detail);
									}
									detailOnlineAdapter.notifyDataSetChanged();
									// The test uses the accumulated list size, not this page's row
									// count. If PageSize were 10, a first page of 10 rows would
									// enable load-more, while 7 rows would leave it off.
									if (detailOnlineList.size() < SettingManager.PageSize) {
										detailOnlineListView
												.setPullLoadEnable(false);
									} else {
										detailOnlineListView
												.setPullLoadEnable(true);
									}

									// An empty page still advanced the page counter above before
									// this toast is shown.
									if (array.length() == 0) {
										toast("没有更多数据");
									}
									detailOnlineListView.stopLoadMore();
									detailOnlineListView.stopRefresh();
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						// Stopping the indicators here as well covers failures and non-zero reply
						// codes, which skip the stop calls inside onSuccess.
						detailOnlineListView.stopLoadMore();
						detailOnlineListView.stopRefresh();
						super.onFinish();
					}

				});
	}

	private View.OnClickListener detailOnlineListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			initDetailOnline();
		}
	};

	/**
	 * 请求历史消费接口
	 */
	private void initHistoryConsumptionNet() {
		RequestParams params = new RequestParams();
		// Bills are requested newest first, with no month filter.
		params.put("page", pagehistoryConsumption);
		params.put("pageSize", String.valueOf(SettingManager.PageSize));
		params.put("order", "DESC");
		params.put("jsonType", "bill");

		SeuHttpClient.getClient().get(Urls.Get_Wifi_Bill, params,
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
						try {
							if (response != null
									&& response.getString("reply_code").equals(
											"0")) {
								JSONArray array = response
										.getJSONArray("results");
								if (array != null) {
									pagehistoryConsumption = pagehistoryConsumption + 1;
									for (int i = 0; i < array.length(); i++) {
										HistoryConsumption hc = new HistoryConsumption();
										JSONObject obj = (JSONObject) array
												.get(i);
										Calendar cal = Calendar.getInstance();
										// startDate is in seconds. The row is labelled with its
										// year and one-based month, so Calendar month 2 is shown
										// as 3.
										cal.setTimeInMillis(obj
												.getLong("startDate") * 1000);
										int year = cal.get(Calendar.YEAR);
										int month = cal.get(Calendar.MONTH) + 1;
										hc.setMonth(year + "年" + month + "月");
										// costs_amount is divided by 1000 before the currency
										// suffix is added, e.g. "12500" becomes "12.5元".
										hc.setMoney(StringUtil.toFloat(obj.getString("costs_amount"), 0f)
												/ 1000f + "元");
										historyConsumptionList.add(hc);
									}
									if (array.length() == 0) {
										toast("没有更多数据");
									}
									historyConsumptionAdapter
											.notifyDataSetChanged();
									if (historyConsumptionList.size() < SettingManager.PageSize) {
										historyConsumptionListview
												.setPullLoadEnable(false);
									} else {
										historyConsumptionListview
												.setPullLoadEnable(true);
									}
									historyConsumptionListview.stopLoadMore();
									historyConsumptionListview.stopRefresh();
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						historyConsumptionListview.stopLoadMore();
						historyConsumptionListview.stopRefresh();
						super.onFinish();
					}

				});
	}

	/**
	 * 显示历史消费
	 */
	private void initHistoryConsumption() {
		// Mirrors initDetailOnline for the history tab: it records the tab, swaps the underline
		// colors and layouts, then requests the current page.
		option = 2;
		detailOnlineSegmentview.setBackgroundColor(getResources().getColor(
				R.color.white_bg));
		historyConsumptionSegmentview.setBackgroundColor(getResources()
				.getColor(R.color.actionbar_bg_normal));

		deatailOnlineLayout.setVisibility(View.GONE);
		historyConsumptionLayout.setVisibility(View.VISIBLE);

		initHistoryConsumptionNet();
	}

	private View.OnClickListener historyConsumptionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			initHistoryConsumption();
		}
	};

	@Override
	public void onRefresh() {
		// Both lists and both page counters are reset, but only the tab named by option is
		// requested again. The other tab stays empty until it is selected.
		detailOnlineList.clear();
		historyConsumptionList.clear();
		detailOnlineAdapter.notifyDataSetChanged();
		historyConsumptionAdapter.notifyDataSetChanged();
		pageDetailOnline = 1;
		pagehistoryConsumption = 1;
		initDatas();
	}

	@Override
	public void onLoadMore() {
		// Requests the visible tab again with the page number left by its last successful reply.
		initDatas();
	}

	private void initDatas() {
		// Any option value other than 1 is treated as the history tab.
		if (option == 1) {
			initDetailOnline();
		} else {
			initHistoryConsumption();
		}
	}

	private void initActionBar() {
		// Builds a bar with a back button that finishes the activity and a fixed title, then
		// installs it through CommonActionBar.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("上网明细", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	public void exitActivity() {
		this.finish();
	}

	/**
	 * 上网明细
	 * 
	 */
	class DetailOnlineAdapter extends BaseAdapter {

		private Context mCtx;
		private LayoutInflater inflater;
		private List<DetailOnline> dataList;

		/**
		 * Keeps the activity's list by reference, so rows appended or cleared there appear after
		 * notifyDataSetChanged without creating a new adapter.
		 */
		public DetailOnlineAdapter(Context mCtx, List<DetailOnline> dataList) {
			this.mCtx = mCtx;
			this.inflater = LayoutInflater.from(this.mCtx);
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions, so they change whenever the list is cleared and
			// refilled.
			return position;
		}

		@Override
		public View getView(int position, View covertView, ViewGroup parent) {
			// Recycled rows reuse a holder stored as the view's tag. The tag is set on every call,
			// so a recycled view always carries the holder made when it was inflated.
			DetailOnline item = (DetailOnline) getItem(position);
			ItemHolder holder = null;
			if (covertView == null) {
				holder = new ItemHolder();
				covertView = inflater
						.inflate(R.layout.item_detail_online, null);

				holder.wifiAddressView = (TextView) covertView
						.findViewById(R.id.wifi_address_view);
				holder.wifiDateView = (TextView) covertView
						.findViewById(R.id.wifi_date_view);
				holder.wifiTimeView = (TextView) covertView
						.findViewById(R.id.wifi_time_view);
			} else {
				holder = (ItemHolder) covertView.getTag();
			}

			holder.wifiAddressView.setText(item.getWifiAddress());
			holder.wifiDateView.setText(item.getWifiDate());
			holder.wifiTimeView.setText(item.getWifiTime());

			covertView.setTag(holder);
			return covertView;
		}

		class ItemHolder {
			public TextView wifiAddressView;
			public TextView wifiDateView;
			public TextView wifiTimeView;
		}
	}

	/**
	 * 历史消费
	 * 
	 */
	class HistoryConsumptionAdapter extends BaseAdapter {

		private Context mCtx;
		private LayoutInflater inflater;
		private List<HistoryConsumption> dataList;

		/**
		 * Shares the history list by reference, the same way the session adapter does.
		 */
		public HistoryConsumptionAdapter(Context mCtx,
				List<HistoryConsumption> dataList) {
			this.mCtx = mCtx;
			this.inflater = LayoutInflater.from(this.mCtx);
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View covertView, ViewGroup parent) {
			// Uses the same holder-in-tag recycling as the session adapter, filling the month and
			// amount fields.
			HistoryConsumption item = (HistoryConsumption) getItem(position);
			ItemHolder holder = null;
			if (covertView == null) {
				holder = new ItemHolder();
				covertView = inflater.inflate(R.layout.item_history_consumption,
						null);

				holder.wifiMonthView = (TextView) covertView
						.findViewById(R.id.wifi_month_view);
				holder.wifiMoneyView = (TextView) covertView
						.findViewById(R.id.wifi_money_view);
			} else {
				holder = (ItemHolder) covertView.getTag();
			}

			holder.wifiMonthView.setText(item.getMonth());
			holder.wifiMoneyView.setText(item.getMoney());

			covertView.setTag(holder);
			return covertView;
		}

		class ItemHolder {
			public TextView wifiMonthView;
			public TextView wifiMoneyView;
		}
	}

}
