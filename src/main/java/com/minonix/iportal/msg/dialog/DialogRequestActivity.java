/*
 * Shows one conversation's friend-verification messages as a paged list, newest first, reading
 * each page from the local chat table and, when the network is up, first refreshing that page from
 * the server. onResume resets the paging state and starts MyReadChatTask. If a server step is
 * still due, its completion calls getMsgDataFromNet instead of showing rows. A successful response
 * is stored by MyInsertChatDBTask, which then runs MyReadChatTask again, and that second read
 * fills friendChats. The fields lastMsgTime, messageId and useNetMethod carry the paging state
 * between the tasks and the HTTP callback, and chats arriving on the event bus for the same pair
 * are added to the top while the screen is resumed.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.AcceptFriendRequestActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.FriendRequestStateActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class DialogRequestActivity extends SudyActivity implements XListView.IXListViewListener {

	private XListView listView;
	private FriendRequestAdapter adapter;

	private DBHelper dbHelper;
	private Dao<Chat, String> chatDao;
	// The same list instance is handed to the adapter, so changes made here followed by
	// notifyDataSetChanged show up directly; index 0 is the newest chat.
	private List<Chat> friendChats = new ArrayList<Chat>();

	// targetId comes from the intent, while userId is built in onCreate and stays "" if no login
	// user can be parsed.
	private String targetId = "";
	private String userId = "";

    // Exclusive upper bound on timeStamp for the next local page; it starts at the current time so
    // the first page is the newest, and moves to the oldest shown chat after each page.
    private  long lastMsgTime = System.currentTimeMillis();
    // While false, the next MyReadChatTask completion asks the server first; getMsgDataFromNet
    // sets it true so the read that follows the network step displays its rows instead of going to
    // the server again.
    private boolean useNetMethod = false;
    // Id of the oldest chat shown so far, sent to the server as its paging cursor; "" marks the
    // first page.
    private String messageId = "";
    // Head-image results keyed by the numeric user id parsed from each sender address path;
    // rebuilt for every row after each page is shown.
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    
	// Creates the helper on first use and reuses it for both background tasks.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_request);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		targetId = this.getIntent().getStringExtra("targetId");
		
		// The login user is stored as a JSON string; strings of length 0 or 1 are skipped, and a
		// parse error leaves userId as "", so the local query then matches myId "" and the server
		// step returns early.
		String user = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		if (user != null && user.length() > 1) {
			JSONObject login_user;
			try {
				login_user = new JSONObject(user);
				userId = new Address("u", login_user.get("userId") + "").toString();
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		}

		initActionBar();
		
		listView = (XListView) this.findViewById(R.id.dialog_request_listview);

		// The adapter also reads the shared map field when drawing head images.
		adapter = new FriendRequestAdapter(friendChats, getApplicationContext());

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(listener);
		listView.setXListViewListener(this);

		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);

	}

	private void initActionBar() {
		// custom actionbar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("新朋友", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));

	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	public void exitActivity() {
		finish();
	}

	private void initData() {

		new MyReadChatTask().execute();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Paging restarts on every resume, so coming back from a request detail screen reloads
		// from the newest chat and picks up changed request states.
		messageId = "";
		lastMsgTime = System.currentTimeMillis();
		useNetMethod = false;
		
		initData();
		
		ImageLoader.getInstance().resume();
		// Registration here and unregistration in onPause limit bus events to the time the screen
		// is in the foreground.
		BusProvider.getInstance().register(this);

	}

	@Override
	protected void onPause() {

		super.onPause();
		
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);

	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {

        Chat chat = event.chat;
        // Only chats between the logged-in user and this screen's target are accepted; others on
        // the bus are ignored.
        if(chat.getMyId().equals(userId)&&chat.getChatterId().equals(targetId)){
			 // Inserted at index 0 to keep the newest-first order used by the paged query.
			 friendChats.add(0,chat);
			 adapter.notifyDataSetChanged();
			 MessageSaveUtil.updateCurrentConversation(userId,targetId,getApplicationContext());
		}
      
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// list positions are offset by the pull-to-refresh header
			Chat item = (Chat) friendChats.get(position - 1);
			// Only friend-verification rows open a screen; other rows do nothing on click.
			if (item.getImSysSubtype().equals("im_friendVerify")) {
				Intent intent;
				// An "apply" command opens the screen that handles the request, and any other
				// command opens the screen that shows its state.
				if (item.getImFriendVerifyCommand().equals("apply")) {
					intent = new Intent(DialogRequestActivity.this,
							DealFriendRequestActivity.class);
				} else {
					intent = new Intent(DialogRequestActivity.this,
							FriendRequestStateActivity.class);
				}

				intent.putExtra("fromUserId", item.getImFromUserId());
				intent.putExtra("fromUserName", item.getImFromUserName());
				intent.putExtra("myReason", item.getImMyReason());
				intent.putExtra("chatId", item.getId());
				intent.putExtra("categoryId", item.getImCategoryId()); 
				intent.putExtra("noteName", item.getImNoteName());

				startActivity(intent);

			}

		}
	};

	class FriendRequestAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context ctx;
		private List<Chat> friendChats;
		 // 图像加载配置参数
	    private  DisplayImageOptions options;
	
	
		public FriendRequestAdapter(List<Chat> friendChats, Context ctx) {

			this.friendChats = friendChats;
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
			 // These options are used only for the default add-friend icon in getView.
			 options = new DisplayImageOptions.Builder()
		         .showImageOnLoading(R.drawable.nologon_my)
		         .showImageOnFail(R.drawable.nologon_my)
		        .cacheInMemory(true)
		         .cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {

			return friendChats.size();

		}

		@Override
		public Object getItem(int position) {

			return friendChats.get(position);

		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Chat chat = friendChats.get(position);
			ViewHolder holder;
			View view;
			// Holder pattern: a new row gets its views looked up once, a recycled row reuses the
			// holder stored in its tag, and the tag is set again at the end for both paths.
			if (convertView == null) {

				holder = new ViewHolder();

				view = inflater.inflate(R.layout.item_dialog_request, null);

				holder.headView = (ImageView) view
						.findViewById(R.id.item_dialog_request_head);
				holder.nameView = (TextView) view
						.findViewById(R.id.item_dialog_request_name);
				holder.reasonView = (TextView) view
						.findViewById(R.id.item_dialog_request_reason);

				holder.acceptView = (TextView) view
						.findViewById(R.id.item_dialog_request_accept);
				holder.stateyView = (TextView) view
						.findViewById(R.id.item_dialog_request_state_yes);
				holder.statenView = (TextView) view
						.findViewById(R.id.item_dialog_request_state_no);

			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			String fromUserName = chat.getImFromUserName();
			String fromUserId = chat.getImFromUserId();

			// Rows of other subtypes keep whatever reason text and state visibility their recycled
			// view had.
			if (chat.getImSysSubtype().equals("im_friendVerify")) {

				// The user's own reason is appended in parentheses only when it is non-empty, e.g.
				// content "Hi" with reason "classmate" gives "Hi(classmate)".
				holder.reasonView.setText(chat.getContent()
						+ (chat.getImMyReason().equals("") ? "" : "("
								+ chat.getImMyReason() + ")"));

				// A "disagree" row shows neither the accept button nor a state label.
				if (chat.getImFriendVerifyCommand().equals("disagree")) {

					holder.statenView.setVisibility(View.GONE);
					holder.stateyView.setVisibility(View.GONE);
					holder.acceptView.setVisibility(View.GONE);

					// The empty listener replaces any listener left on the accept view by a
					// recycled row.
					holder.acceptView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

						}
					});

				} else {

					// State "0" shows the accept button, "1" the yes label and "2" the no label;
					// other values keep the recycled row's visibility.
					if (chat.getImFriendVerifyState().equals("0")) {

						holder.stateyView.setVisibility(View.GONE);
						holder.statenView.setVisibility(View.GONE);
						holder.acceptView.setVisibility(View.VISIBLE);

						// The listener captures this row's chat, so the extras belong to the row
						// that was tapped even after the view is recycled.
						holder.acceptView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(
												DialogRequestActivity.this,
												AcceptFriendRequestActivity.class);

										intent.putExtra("fromUserId",
												chat.getImFromUserId());
										intent.putExtra("fromUserName",
												chat.getImFromUserName());
										intent.putExtra("chatId", chat.getId());
										intent.putExtra("targetCategoryId", chat.getImCategoryId());
										intent.putExtra("targetNoteName", chat.getImNoteName());

										startActivity(intent);

									}
								});

					} else if (chat.getImFriendVerifyState().equals("1")) {

						holder.statenView.setVisibility(View.GONE);
						holder.stateyView.setVisibility(View.VISIBLE);
						holder.acceptView.setVisibility(View.GONE);

						holder.acceptView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

									}
								});

					} else if (chat.getImFriendVerifyState().equals("2")) {

						holder.statenView.setVisibility(View.VISIBLE);
						holder.stateyView.setVisibility(View.GONE);
						holder.acceptView.setVisibility(View.GONE);

						holder.acceptView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {

									}
								});

					}

				}

			}

			holder.nameView.setText(fromUserName);

            // An id containing ':' is read as an address whose path is a numeric user id; the
            // local userId here shadows the field. If the map has no entry, null is passed on.
            if(fromUserId.indexOf(":") != -1) {
                long userId=Long.parseLong(new Address(fromUserId).getPath());
                ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId),holder.headView,userId);
            }else {
				// Ids without ':' get the bundled add-friend icon.
				ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.ic_contact_addfriend, holder.headView, options);
			}

			view.setTag(holder);

			return view;

		}

		class ViewHolder {
			ImageView headView;
			TextView nameView;
			TextView reasonView;

			TextView acceptView;
			TextView stateyView;
			TextView statenView;

		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Loads the next older page below lastMsgTime and lets that page be fetched from the
		// server again first.
		useNetMethod = false;
		initData();
	}
	 // Stores a page fetched from the server on a background thread, then starts a new local read
	 // so the list shows what the database now holds.
	 class MyInsertChatDBTask extends AsyncTask<Object, Integer, List<Chat>> {

	        @Override
	        protected List<Chat> doInBackground(Object... params) {

	            // params[0] is the list built in the HTTP success callback.
	            List<Chat> chats = (List<Chat>) params[0];
	            try {
	            	chatDao = getHelper().getChatDao();
	                insertChatDB(chats);
	            } catch (Exception e) {
	                e.printStackTrace();
	                SeuLogUtil.error(e);
	            }
	            return chats;
	        }

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }

	        @Override
	        protected void onPostExecute(List<Chat> result) {
	        	
	            // The reread runs even if the insert failed; useNetMethod is true by then, so the
	            // read displays rows and does not call the server again.
	            new MyReadChatTask().execute();
	            super.onPostExecute(result);

	        }
	    }
	 
	 // Reads one page of this conversation from the database in the background and, on the main
	 // thread, either shows it or starts the server step.
	 class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

		    @Override
		    protected List<Chat> doInBackground(Object... params) {

		        List<Chat> chats = new ArrayList<Chat>();
		        try {
		        	
		        	chatDao = getHelper().getChatDao();
		        	
		        	QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
					// Newest first and at most PageSize rows, so one call returns one page.
					builder.limit((long) SettingManager.PageSize);
					builder.orderBy("timeStamp", false);
					// lt is strict, so the chat that set lastMsgTime is not read again on the next
					// page.
					builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
					chats = builder.query();
					
		        } catch (Exception e) {
		            e.printStackTrace();
		            SeuLogUtil.error(e);
		        }
		        return chats;

		    }

		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		    }

		    @Override
		    protected void onPostExecute(List<Chat> chats) {
		    	
		    // Rows are displayed when the server step for this page has already run or when there
		    // is no network; otherwise this pass only starts the server step.
		    if (useNetMethod || !NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
                    
                    // Only the first page clears older rows; load-more pages, which have a
                    // non-empty messageId, are appended.
                    if(messageId.equals("")){
                    	for(int i=friendChats.size()-1;i>=0;i--){ // keeps what the bus added during the load: the query reads only chats before lastMsgTime
                    		if(friendChats.get(i).getTimeStamp()<lastMsgTime) friendChats.remove(i);
                    	}
                    }
                    
                	friendChats.addAll(chats); 
                	
                	// Ids are collected for every row in the list, not only the new page, because
                	// the map is replaced as a whole.
                	String[] ids = new String[friendChats.size()];
                	
                	for(int i=0;i<friendChats.size();i++){
                		ids[i] = new Address(friendChats.get(i).getImFromUserId()).getPath();
                	}
                	map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
                	
                    adapter.notifyDataSetChanged();
                    
                    MessageSaveUtil.updateCurrentConversation(userId,targetId,getApplicationContext());
                    if(chats.size() > 0){
                    	 // The last element is the oldest one because the query is descending, so
                    	 // both cursors move past this page.
                    	 messageId = chats.get(chats.size()-1).getId();
                    	 lastMsgTime = chats.get(chats.size()-1).getTimeStamp(); 
                    }
                    // A page shorter than PageSize means no older chats are left, so load-more is
                    // turned off.
                    if(chats.size() < SettingManager.PageSize){
                    	listView.setPullLoadEnable(false);
                    } else {
                    	listView.setPullLoadEnable(true);
                    }
		    	
                }else{
                	// The HTTP callback leads back here through MyInsertChatDBTask or, on failure,
                	// a direct reread.
                	getMsgDataFromNet();
                }

		        super.onPostExecute(chats);

		    }
		}
	 
	private void getMsgDataFromNet() {

	        // Set before the early return, so with an empty userId no reread follows and the list
	        // keeps its current rows.
	        useNetMethod = true;
	        
	        if(userId.equals("")){
	        	return;
	        }
	        
	        RequestParams params = new RequestParams();
	        params.put("ownerId", userId);
	        params.put("targetId", targetId);
	        params.put("count", SettingManager.PageSize);
	        // An empty messageId asks for the newest page; afterwards it is the oldest chat
	        // already shown.
	        params.put("messageId", messageId);

	        SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {

	            @Override
	            public void onFinish() {
	                super.onFinish();
	            }

	            @Override
	            public void onSuccess(int statusCode, Header[] headers,
	                                  JSONObject response) {
	                if (response != null) {

	                    try {

	                        // Only result "1" is processed; for any other result the reason is
	                        // logged and no reread is started.
	                        if (response.getString("result").equals("1")) {
	                        	JSONArray data = response.getJSONArray("data");
	                            List<Chat> chats = new ArrayList<Chat>();
	                            for (int i=0; i<data.length(); i++) {
	                                Chat chat = new Chat();
	                                JSONObject obj = data.getJSONObject(i);
	                                chat.setContent(obj.getString("content"));
	                                chat.setContentType(Integer.parseInt(obj.getString("contentType")));
	                                chat.setDeliverStatus(2);
	                                chat.setId(obj.getString("messageId"));
	                                // A missing type arriving as the text "null" becomes 0.
	                                chat.setBusinessType(obj.getString("businessType") != null && !obj.getString("businessType").equals("null") ? Integer.parseInt(obj.getString("businessType")) : 0);
	                                if(obj.has("businessTypeName")) {
	                                    chat.setBusinessTypeName(obj.getString("businessTypeName"));
	                                }
	                                if(obj.has("messageType")){
	                                    chat.setMessageType(obj.getInt("messageType"));
	                                }else {
	                                    chat.setMessageType(Chat.MESSAGETYPE_SYSTEM);
	                                }
	                                // isRecent "0" marks the chat as dealt with; any other value
	                                // leaves it not dealt with.
	                                chat.setDeal(obj.getString("isRecent") != null && obj.getString("isRecent").equals("0") ? true : false);
	                                int inout = Integer.parseInt(obj.getString("inout"));
	                                chat.setInOut(inout);
	                                // inout 0 means an incoming message, so the receiver is the
	                                // owner and the sender the chatter; otherwise the roles are
	                                // swapped.
	                                if(inout == 0) {
	                                    chat.setMyId(obj.getString("toUserId"));
	                                    chat.setChatterId(obj.getString("fromUserId"));
	                                    chat.setChatterName(obj.getString("fromName"));
	                                } else {
	                                    chat.setMyId(obj.getString("fromUserId"));
	                                    chat.setChatterId(obj.getString("toUserId"));
	                                    chat.setChatterName(obj.getString("toUserName"));
	                                }
	                                chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
	                                if(obj.has("attributes")) {
	                                    chat.setAttributes(obj.getString("attributes"));
	                                }
	                                chats.add(chat);
	                            }
	                            // Database writes are moved off the main thread; the insert task
	                            // then triggers the read that fills the list.
	                            new MyInsertChatDBTask().execute(chats);
	                        } else {
	                            SeuLogUtil.error(TAG, response.getString("reason"));
	                        }

	                    } catch (JSONException e) {
	                        SeuLogUtil.error(e);
	                    }

	                }
	                super.onSuccess(statusCode, headers, response);
	            }

	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

	                // On failure useNetMethod is already true, so this read shows the local page
	                // instead of trying the server again.
	                new MyReadChatTask().execute();
	                super.onFailure(statusCode, headers, throwable, errorResponse);
	            }
	        });
	    }
	 
	 private void insertChatDB(final List<Chat> chats) throws Exception {
	        // callBatchTasks runs the delete and all upserts as one batch.
	        chatDao.callBatchTasks(new Callable<Void>() {
	            @Override
	            public Void call() throws Exception {
	            	
	                // The deleted range spans the page's timestamps, e.g. chats at 100, 250 and
	                // 180 delete this pair's rows from 100 to 250 inclusive before the three are
	                // written back.
	                long minTime = Long.MAX_VALUE;
	                long maxTime = Long.MIN_VALUE;
	                for (Chat _chat : chats) {
	                	minTime = Math.min(minTime, _chat.getTimeStamp());
	                	maxTime = Math.max(maxTime, _chat.getTimeStamp());
	                }
	                // For an empty list the bounds stay at their start values, so the delete is
	                // skipped.
	                if (!chats.isEmpty()) {
	                	chatDao.executeRaw("delete from t_m_chat where myId=? and chatterId=? and timeStamp>=? and timeStamp<=?", String.valueOf(userId), String.valueOf(targetId), String.valueOf(minTime), String.valueOf(maxTime));
	                }
	                
	                for (Chat _chat : chats) {
	                	
	                	// createOrUpdate writes each chat by its id, so a message already stored
	                	// outside the deleted range is updated, not duplicated.
	                	chatDao.createOrUpdate(_chat);
	                }
	     
	                return null;
	            }
	        });
	    }
}
