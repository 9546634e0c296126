/*
 * Shows the chat-details screen for one other user and lets the owner manage that conversation.
 * The target id and name come from the launching intent; they drive the head image, the name
 * label, a local friend lookup and several HTTP calls. Those calls read and set a do-not-disturb
 * toggle, clear the chat on the server and then locally, and move the friend between groups after
 * MsgGroupManageActivity returns. The fields friend, groupId and groupName are shared by
 * checkFriend, onActivityResult and the move callbacks. The clear flag is reported to the caller
 * as RESULT_OK when the screen is left.
 */
package com.minonix.iportal.msg.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogPersonDetailActivity extends SudyActivity {
  /**
   * Login user id; used to find the friend row and to build the "u:"-prefixed session ids.
   */
  private long ownerId;// 当前用户id

  private Friend friend;// 朋友

  /**
   * Holds only the part after the colon of the intent's "targetId" extra; stays null when that
   * extra is absent.
   */
  private String targetId = null;// 查看对话详情的人

  private String targetName = null;// 查看对话人的姓名

  private ImageView photoView;

  private TextView targetNameView;// 对话者姓名(信息简易)

  private LinearLayout photoLayout;

  private LinearLayout friendGroupLayout;// 朋友的分组layout

  private TextView groupNameView;

  /**
   * Id of the friend's current group, or 0 if no group row was found; the value -10 makes
   * onActivityResult use the blacklist move endpoint.
   */
  private long groupId;

  private String groupName;// 当前分组名字

  private ProgressDialog progressDialog;

  /**
   * True while a disturb-config update is in flight; the toggle listener ignores changes until
   * that request's success or failure callback resets it.
   */
  private boolean gmsgChannelTag = false;

  /**
   * Sent to the server as the string "1" or "0" in isEnableGroupNotice.
   */
  private final int TYPE_ON = 1;

  private final int TYPE_OFF = 0;

  private LinearLayout clearChatLayout;

  /**
   * Set when the clear-chat confirm dialog opens so repeated taps open no second dialog; reset
   * when the dialog is cancelled or declined.
   */
  private boolean deleting = false;

  /**
   * Set once local conversation rows are deleted; back navigation then returns RESULT_OK so the
   * caller can refresh.
   */
  private boolean clear = false;

  private ToggleButton gmsgChannelToggle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_dialog_person_detail);
    this.ownerId = SeuMobileUtil.getLoginUserId(this);
    initIntent();// 获取对话者ID和姓名
    initView();
    checkFriend();
    getUserDisturbConfig();
    initEvent();
  }

  // 获取对应用户的消息免打扰设置
  private void getUserDisturbConfig() {
    RequestParams params = new RequestParams();
    params.put("targetUserId", this.targetId);
    params.setNeedLogin(true);
    SeuHttpClient.getClient().post(Urls.GET_USER_DISTURB_CONFIG, params,
        new SudyJsonHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (response != null) {
              try {
                // Throughout this file, a "result" value of "1" marks a successful server
                // response.
                if (response.getString("result").equals("1")) {
                  String data = response.getString("data");
                  if (data == null) {
                    return;
                  }
                  if (data.equals("1")) {
                    gmsgChannelToggle.setChecked(true);
                  } else {
                    gmsgChannelToggle.setChecked(false);
                  }
                } else {
                  SeuLogUtil.error(TAG, response.getString("reason"));
                }
              } catch (JSONException e) {
                SeuLogUtil.error(e);
              }
            }
            super.onSuccess(statusCode, headers, response);
          }
        });
  }

  /**
   * Takes the first Friend row matching owner and target. If one exists, the group row is shown,
   * the name is resolved through the friend's groupId and the row becomes clickable; otherwise the
   * row is hidden. This is also re-run when a FriendInitCompleteEvent arrives.
   */
  private void checkFriend() {
    Friend f;
    try {
      Dao<Friend, Long> friendDao = DBHelper.getInstance(this).getFriendDao();
      f = friendDao.queryBuilder().where().eq("ownerId", this.ownerId).and().eq("userId", targetId)
          .queryForFirst();
      this.friend = f;
      if (friend != null) {
        friendGroupLayout.setVisibility(View.VISIBLE);

        Dao<Group, Long> groupDao = DBHelper.getInstance(this).getGroupDao();
        // If the group id matches no row, groupId and groupName keep their previous values and the
        // label is left unchanged.
        Group g = groupDao.queryBuilder().where().eq("id", friend.getGroupId()).queryForFirst();
        if (g != null) {
          this.groupId = g.getId();
          this.groupName = g.getName();
          this.groupNameView.setText(groupName);
        }
        friendGroupLayout.setOnClickListener(changeGroupListener);
      } else {
        friendGroupLayout.setVisibility(View.GONE);
      }
    } catch (SQLException e) {
      e.printStackTrace();
      SeuLogUtil.error(e);
    }

  }

  /**
   * The head image is requested by targetId; the name label is set only when the intent supplied a
   * name.
   */
  private void initView() {
    initActionBar();
    photoView = (ImageView) findViewById(R.id.photo_view);
    ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(
        targetId, photoView);
    targetNameView = (TextView) findViewById(R.id.target_name_view);
    if(targetName != null){
      targetNameView.setText(targetName);
    }

    photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
    friendGroupLayout = (LinearLayout) findViewById(R.id.friend_group_layout);
    groupNameView = (TextView) findViewById(R.id.group_name_tview);
    gmsgChannelToggle = (ToggleButton) findViewById(R.id.gmsg_channel_toggle);
    clearChatLayout = (LinearLayout) findViewById(R.id.clear_chat_layout);
  }

  private void initEvent() {
    photoLayout.setOnClickListener(loadPhotoListener);
    gmsgChannelToggle.setOnCheckedChangeListener(gmsgChannelListener);
    clearChatLayout.setOnClickListener(clearChatListener);
  }

  /**
   * Asks for confirmation before clearing the whole conversation with the target, both on the
   * server and on the device.
   */
  private View.OnClickListener clearChatListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (!deleting) {
        deleting = true;
        AlertDialog dialog = new AlertDialog.Builder(
            DialogPersonDetailActivity.this).create();
        dialog.setTitle("提示");
        // Not cancelable, so the dialog is closed only by its two buttons.
        dialog.setCancelable(false);
        dialog.setMessage("确定清空聊天记录吗？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                // Both ids get the "u:" prefix; for example ownerId 42 and targetId "7" give
                // "u:42" and "u:7", and these same strings are later used in the local deletes.
                deleteMsgFromNet("u:" + ownerId, "u:" + targetId);
              }
            });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleting = false;
              }
            });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialogInterface) {
            deleting = false;
          }
        });
        dialog.show();
      }
    }
  };

  /**
   * Local rows are deleted only after the server answers with result "1"; an HTTP failure or any
   * other result leaves the local chat untouched.
   */
  private void deleteMsgFromNet(final String _userId, final String _targetId) {
    RequestParams params = new RequestParams();
    params.put("ownerId", _userId);
    params.put("targetId", _targetId);
    SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
        new SudyJsonHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable,
              JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers,
              JSONObject response) {
            if (response != null) {
              try {
                if (response.getString("result").equals("1")) {
                  deleteConFromLocal(_userId, _targetId);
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
          public void onFinish() {
            super.onFinish();
          }
        });
  }

  // 清除个人会话
  private void deleteMsgFromLocal(String _userId, String _targetId) {
    try {
      Dao<Chat, String> chatDao = DBHelper.getInstance(this).getChatDao();
      chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?",
          _targetId, _userId);
      BusProvider.getInstance().post(new RefreshMainActivityEvent());
    } catch (SQLException e) {
      e.printStackTrace();
      SeuLogUtil.error(e);
    }
  }

  /**
   * Deletes the conversation row first and then the chat rows. clear is set even if the chat
   * delete fails, because deleteMsgFromLocal catches its own exception; it is skipped only if the
   * conversation delete throws.
   */
  private void deleteConFromLocal(String _userId, String _targetId) {
    try {
      Dao<Conversation, Long> conDao = DBHelper.getInstance(this)
          .getConversationDao();
      conDao.executeRaw(
          "delete from t_m_conversation where userId=? and targetId=? ",
          _userId, _targetId);
      deleteMsgFromLocal(_userId, _targetId);
      clear = true;
    } catch (SQLException e) {
      e.printStackTrace();
      SeuLogUtil.error(e);
    }
  }

  /**
   * Turns each user toggle into a server update, but only when no earlier update is still pending.
   */
  private CompoundButton.OnCheckedChangeListener gmsgChannelListener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (!gmsgChannelTag) {
        gmsgChannelTag = true;
        gmsgChannelToggle.setChecked(isChecked);
        int type;
        if (isChecked) {
          type = TYPE_ON;
        } else {
          type = TYPE_OFF;
        }
        updateUserDisturbConfig(type);
      }
    }
  };

  // 更新对应用户的消息免打扰设置
  private void updateUserDisturbConfig(int type) {
    RequestParams params = new RequestParams();
    params.put("targetUserId", targetId);
    params.put("isEnableGroupNotice", String.valueOf(type));
    params.setNeedLogin(true);
    SeuHttpClient.getClient().post(Urls.SET_USER_DISTURB_CONFIG, params,
        new SudyJsonHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            gmsgChannelTag = false;
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            gmsgChannelTag = false;
            if (response != null) {
              try {
                if (!response.getString("result").equals("1")) {
                  String info = response.getString("reason");
                  SeuLogUtil.error(DialogPersonDetailActivity.this.getApplicationContext().getClass().getName(),
                      info);
                }
              } catch (JSONException e) {
                SeuLogUtil.error(e);
              }
            }
            super.onSuccess(statusCode, headers, response);
          }
        });
  }

  /**
   * Opens the contact detail screen for the target, passing the name and the numeric user id.
   */
  private View.OnClickListener loadPhotoListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(DialogPersonDetailActivity.this,
          ContactSomeOneDetailActivity.class);
      intent.putExtra("userName", targetName);
      // targetId must be a numeric string; parseLong throws if it is null or not a number.
      intent.putExtra("user", Long.parseLong(targetId));

      startActivity(intent);
    }
  };

  private void initActionBar() {
    SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
    builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
    builder.centerViewOptions(0, null); // 居中显示icon
    builder.centerTextViewOptions("聊天详情",0);
    builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
    SeuActionBarView barView = new SeuActionBarView(this, null);
    barView.init(builder);
    CommonActionBar.getInstance().setActionBar(this, barView,
        getResources().getDrawable(R.drawable.actionbar_bg_my));
  }

  /**
   * Identical to onBackPressed, so the toolbar back button and the system back key report the same
   * result.
   */
  private View.OnClickListener backListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (clear) {
        setResult(RESULT_OK);
      }
      finish();
    }
  };

  @Override
  public void onBackPressed() {
    if(clear){
      setResult(RESULT_OK);
    }
    finish();
  }

  /**
   * The "targetId" extra is expected in the form "prefix:id"; for example "u:123" yields "123". An
   * extra without a colon makes split return one element, and indexing [1] then throws.
   */
  private void initIntent() {
    Intent intent = getIntent();
    if (intent.getStringExtra("targetId") != null) {
      this.targetId = intent.getStringExtra("targetId").split(":")[1];
    }
    if (intent.getStringExtra("targetName") != null) {
      this.targetName = intent.getStringExtra("targetName");
    }
  }

  /**
   * The bus registration lasts only while the screen is resumed, so friend-init events are handled
   * only in the foreground. Image loading is resumed here and paused in onPause.
   */
  @Override
  public void onResume() {
    super.onResume();
    ImageLoader.getInstance().resume();
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    ImageLoader.getInstance().pause();
    BusProvider.getInstance().unregister(this);
  }

  /**
   * A message of "1" means friends have finished initialising, so the friend and group lookup is
   * repeated; this may now show the group row.
   */
  @Subscribe
  public void onReciveChat(FriendInitCompleteEvent event) {
    if (event.msg.equals("1")) {
      checkFriend();
    }
  }

  /**
   * Opens group selection with the current groupId; request code 5013 is matched in
   * onActivityResult.
   */
  private View.OnClickListener changeGroupListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(DialogPersonDetailActivity.this, MsgGroupManageActivity.class);
      intent.putExtra("groupId", groupId);
      startActivityForResult(intent, 5013);
    }
  };

  /**
   * Handles only request 5013 with RESULT_OK. groupIdNew stays 0 if no groupId extra is returned,
   * and groupName keeps its old value if no name is returned. friend must be non-null here, which
   * holds because the group row is clickable only after checkFriend found a friend.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
    if (requestCode == 5013 && resultCode == RESULT_OK) {
      long groupIdNew = 0;

      if (datas != null && datas.getExtras() != null) {
        if(datas.getExtras().get("groupId") != null){
          groupIdNew = Long.parseLong(datas.getExtras().get("groupId").toString());
        }
        if(datas.getExtras().get("groupName") != null){
          groupName = datas.getExtras().get("groupName").toString();
        }
      }
      // Builds the comma-separated id list the move methods expect, holding one id: for userId 7,
      // ",7" becomes "7" after the leading comma is removed.
      StringBuilder builder = new StringBuilder();
      builder.append("," + friend.getUserId());
      builder.delete(0, 1);
      // The progress dialog is not created while finishing; the callbacks dismiss it only if it is
      // non-null.
      if (!isFinishing()) {
        progressDialog = CommonProgressDialog.createCommonProgressDialog(this,
            progressDialog, getResources().getString(R.string.tip_move_group_ing));
      }
      if (groupId == -10) {
        moveGroupFromBlackListNet(builder.toString(), groupIdNew);
      } else {
        moveGroupFromNet(builder.toString(), groupIdNew);
      }
    }
  }

  // 从黑名单中移动朋友到新的组
  private void moveGroupFromBlackListNet(final String selectedIds, final long gId) {
    RequestParams params = new RequestParams();
    String url = Urls.Move_Friend_From_Blacklist;
    params.put("groupId", gId);
    params.put("userId", selectedIds);
    params.setNeedLogin(true);
    SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {
          try {
            if (response.getString("result").equals("1")) {
              groupId = gId;
              toast(getResources().getString(R.string.tip_move_group_ed));

              // 更新本地好友
              String friendId = response.getJSONObject("data").getString("friendId");
              try {
                DBHelper
                    .getInstance(getApplicationContext())
                    .getFriendDao()
                    .executeRaw("update t_m_friend set id=?, groupId=? where id=?", friendId, gId + "",
                        friend.getId() + "");
                groupNameView.setText(groupName);
                // 保存friend
                friend = DBHelper.getInstance(getApplicationContext()).getFriendDao()
                    .queryForId(Long.parseLong(friendId));
              } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
              }

            } else if (response.getString("reason").startsWith("1")) {
              Intent intent = new Intent(getApplicationContext(), MsgFriendsAddActivity.class);
              startActivity(intent);
            } else {
              SeuLogUtil.error(TAG, response.getString("reason"));
            }
          } catch (JSONException e) {
            SeuLogUtil.error(e);
          }
        }
        super.onSuccess(statusCode, headers, response);
      }
    });
  }

  /** 移动分组 */
  private void moveGroupFromNet(final String selectedIds, final long gId) {
    RequestParams params = new RequestParams();
    JSONObject groupidObj = new JSONObject();
    JSONArray userIdsAry = new JSONArray();
    try {
      groupidObj.put("groupId", gId);

      String[] str = selectedIds.split(",");
      for (String st : str) {
        userIdsAry.put(st);
      }
      groupidObj.put("userId", userIdsAry);
    } catch (JSONException e1) {
      e1.printStackTrace();
      SeuLogUtil.error(e1);
    }
    params.put("friendMove", groupidObj);
    params.setNeedLogin(true);
    SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params,
        new SudyJsonHttpResponseHandler() {
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable,
              JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers,
              JSONObject response) {
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            if (response != null) {
              try {
                if (response.getString("result").equals("1")) {
                  toast(getResources().getString(R.string.tip_move_group_ed));
                  groupId = gId;
                  // The in-memory friend is updated before it is saved, so the label and later
                  // moves use the new group even if the save throws.
                  friend.setGroupId(gId);
                  try {
                    DBHelper.getInstance(getApplicationContext()).getFriendDao()
                        .createOrUpdate(friend);
                    groupNameView.setText(groupName);
                  } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                  }

                } else {
                  SeuLogUtil.error(TAG, response.getString("reason"));
                }
              } catch (JSONException e) {
                SeuLogUtil.error(e);
              }
            }
            super.onSuccess(statusCode, headers, response);
          }
        });
  }

}
