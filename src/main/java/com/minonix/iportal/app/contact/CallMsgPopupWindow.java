/*
 * Shows a popup activity that lists calling or texting options for a phone number passed in the
 * launching Intent, then opens the dialer or the SMS composer for the tapped row. initView creates
 * the adapter over the shared list field, and initIntent fills that list from the extras and
 * refreshes it. Tapping the cancel view, or touching anywhere the list and views do not handle,
 * closes the popup.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CallMsgPopupWindow extends SudyActivity {

	private TextView cancelView;
	private ListView dataListView;
	private CallAdapter adapter;
	/**
	 * phoneNum holds the raw "phoneNum" extra, which is a delimited list of numbers when
	 * isManyNumber is true.
	 */
	String phoneNum, type = null;
	boolean isManyNumber;
	/**
	 * This is the same list object the adapter displays, so rows added here show up in the
	 * ListView.
	 */
	private List<CallItem> list = new ArrayList<CallMsgPopupWindow.CallItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_msg_dialog);
		SeuUtil.hideActionBar(this);

		// initView must run first, because initIntent calls adapter.notifyDataSetChanged and
		// adapter stays null until initView creates it.
		initView();
		initIntent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the child views do not consume reach here, so tapping outside the list dismisses
		// the popup.
		finish();
		return true;
	}

	private void initIntent() {

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		isManyNumber = intent.getBooleanExtra("isManyNumber", false);
		phoneNum = intent.getStringExtra("phoneNum");

		if (isManyNumber) {
			// Splits on an ASCII comma, a vertical bar or a full-width comma, so "123,456|789"
			// gives three dial rows, each labelled with its own number.
			Pattern pattern = Pattern.compile("(\\,)|(\\|)|(\\，)");
			String tmp[] = pattern.split(phoneNum);
			for (int i = 0; i < tmp.length; i++) {
				CallItem item = new CallItem();
				item.setName(tmp[i]);
				item.setType(1);
				list.add(item);
			}
		} else {
			// A single number always gets a dial row (type 1), and it gets a second SMS row (type
			// 2) only when the "type" extra is "callMsg".
			CallItem item = new CallItem();
			item.setName("拨打电话");
			item.setType(1);
			list.add(item);

			if (type != null && type.equals("callMsg")) {
				CallItem item1 = new CallItem();
				item1.setName("发送短信");
				item1.setType(2);
				list.add(item1);
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void initView() {

		cancelView = (TextView) findViewById(R.id.cancel_view);
		dataListView = (ListView) findViewById(R.id.list_view);

		cancelView.setOnClickListener(cancelListener);
		adapter = new CallAdapter(getApplicationContext(), list);
		dataListView.setAdapter(adapter);
		dataListView.setOnItemClickListener(itetmListener);
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {

			finish();
		}

	};

	private AdapterView.OnItemClickListener itetmListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// Nothing launches if no number was passed, and the popup stays open after launching.
			if (phoneNum != null) {
				Intent intent;
				// In many-number mode the tapped row's label is the number dialed, and otherwise
				// the row type chooses between the dialer and SMS compose.
				if (isManyNumber) {
					intent = new Intent(
							Intent.ACTION_DIAL,
							Uri.parse("tel:" + list.get(arg2).getName()));
				} else {

					if (list.get(arg2).getType() == 1) {
						intent = new Intent(
								Intent.ACTION_DIAL,
								Uri.parse("tel:" + phoneNum)); // 打开拨号界面
					} else {
						intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("smsto:" + phoneNum)); // 发送短信
					}
				}
				startActivity(intent);
			}
		}
	};

	@SuppressLint("InflateParams")
	public class CallAdapter extends BaseAdapter {

		private List<CallItem> data;
		private Context ctx;
		private LayoutInflater inflater;

		public CallAdapter(Context ctx, List<CallItem> data) {
			this.ctx = ctx;
			this.data = data;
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(ctx);
			ViewHolder holder;
			View view;
			// This reads the activity's list rather than data, but initView passes that same list
			// to the constructor, so both refer to one object.
			CallItem item = list.get(position);

			// A recycled row keeps its TextView in the ViewHolder tag, which avoids a findViewById
			// call on every bind.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_call_dialog, null);
				holder = new ViewHolder();
				holder.optionNameView = (TextView) view
						.findViewById(R.id.item_call_view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.optionNameView.setText(item.getName());
			return view;
		}

		private class ViewHolder {
			TextView optionNameView;
		}

	}

	/**
	 * The name is the row label, and in many-number mode it is also the number to dial, while type
	 * 1 means dial and type 2 means SMS.
	 */
	private class CallItem {

		private String name;
		private int type;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

}
