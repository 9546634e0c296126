/*
 * Searches the signed-in user's stored conversations by target name as the user types, and opens
 * the matching dialog screen when a result is tapped. Each text change calls initData, which
 * refills the fcons list shared with ConversationAdapter, and the adapter is then notified.
 * initData also toggles the list, the empty-state text and the clear button. ImageLoader is paused
 * and resumed with the activity's lifecycle.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgConversationSearchActivity extends SudyActivity {
    private EditText searchEditText;
	private ListView conversationSearchListView;
	private ConversationAdapter msgMainAdapter;
	/**
	 * The same list instance is handed to the adapter, so initData edits it in place and never
	 * replaces it; otherwise the adapter would keep showing stale rows.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();
    private Dao<Conversation, Long> conversationDao;
    private DBHelper dbHelper;
    @SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    private ImageView cancelSearchImageView;
    private LinearLayout clearsell;
    private TextView emptyView;
	
	/**
	 * Fetches the DBHelper instance only on first use and reuses the cached field afterwards.
	 */
	private DBHelper getHelper() {
        if (dbHelper == null) {
        	dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_conversation_search);
		SeuUtil.hideActionBar(this);
	    searchEditText = (EditText) findViewById(R.id.search_editText);
		conversationSearchListView = (ListView) findViewById(R.id.friend_search_listview);
		// The adapter gets fcons and map by reference, so later changes to either show up after
		// notifyDataSetChanged.
		msgMainAdapter = new ConversationAdapter(MsgConversationSearchActivity.this, fcons, map);
		conversationSearchListView.setAdapter(msgMainAdapter);
		cancelSearchImageView= (ImageView) findViewById(R.id.cancel_search_img);
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.hold,
						R.anim.push_bottom_out);
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The raw text is checked before trimming, so input of only spaces still shows the
				// clear button. initData then gets "" after trim and takes its empty branch.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					initData(searchEditText.getText().toString().trim());
					msgMainAdapter.notifyDataSetChanged();
				} else {
					// Clearing the field hides results and blanks the empty text, so it does not
					// keep showing the earlier no-results message.
					conversationSearchListView.setVisibility(View.GONE);
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
				}
			}
		});
		conversationSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes fcons directly, which holds only while the list rows mirror
				// fcons one to one.
				Conversation	con = fcons.get(position);
				// Only the exact target id "b:1" opens DialogRequestActivity. Every other
				// conversation opens the cluster screen when isGroupBox is 1, and the person
				// screen for any other value.
				if(con.getTargetId().equals("b:1")){
					Intent intent = new Intent(MsgConversationSearchActivity.this,DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				}else{
					Intent intent = new Intent(MsgConversationSearchActivity.this,con.getIsGroupBox() == 1 ? DialogClusterActivity.class : DialogPersonActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				}
			}
		});
		// emptyView and clearsell are looked up after the listeners above refer to them; this
		// works because those listeners only run after onCreate returns.
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		SeuUtil.setListEmptyView(getApplicationContext(), conversationSearchListView, R.drawable.no_person);
	}
	/**
	 * Setting empty text fires afterTextChanged, which hides the list and this clear button.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			searchEditText.setText("");
		}
	};
	
	/**
	 * Clearing fcons first means every path, including a failed query, leaves no old rows behind.
	 */
	private void initData(String accountOrName) {
		fcons.clear();
		if (accountOrName.equals("")) {//如果账号与姓名都为空，清空之前查询到的列表
            conversationSearchListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            try {
            	dbHelper = getHelper();
                conversationDao = dbHelper.getConversationDao();
                QueryBuilder<Conversation, Long> fbuilder = conversationDao
                        .queryBuilder();
                List<Conversation> fs = new ArrayList<Conversation>();
                if (!accountOrName.equals("")) {
                	// SelectArg binds the pattern as a query parameter. For example, "an" becomes
                	// "%an%" and matches any target name containing "an". Results are limited to
                	// rows whose userId equals the login user's id formatted through Address with
                	// the "u" prefix.
                	fs = fbuilder.where().like("targetName", new SelectArg("%" + accountOrName + "%")).and().eq("userId", new Address("u",""+SeuMobileUtil.getLoginUserId(this)).toString()).query();
                }
                if (fs != null && fs.size() > 0) {
                    fcons.addAll(fs);
                    // Collects the Address path of each result's target id so head results can be
                    // fetched for all of them in one call.
                    String[] ids = new String[fcons.size()];
					for (int i = 0; i < fcons.size(); i++) {
						ids[i] = new Address(fcons.get(i).getTargetId()).getPath();
					}
					// The fetched head results go into ConversationFragment's static map.
					ConversationFragment.map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
					conversationSearchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    conversationSearchListView.setVisibility(View.GONE);
                    emptyView.setText("无结果");
                }
            } catch (SQLException e) {
                // On a query failure fcons stays empty and the visibility of the list and empty
                // view is left as it was.
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes image loading paused in onPause, so row images load again once the screen is
		// visible.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses image loading while the activity is not in the foreground.
		ImageLoader.getInstance().pause();
	}

	
	
}
