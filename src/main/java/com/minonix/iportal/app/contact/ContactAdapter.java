/*
 * Binds a list of contact items to two row layouts: department rows show only a name, while person
 * rows show an avatar and name plus either a chat button or add/added markers. The favourite list
 * is kept in idsNames as JSON array text, and each person row scans it to decide which marker to
 * show. Tapping add posts the user id to the favourite-contacts URL. On success the returned array
 * replaces both the persisted preference and idsNames, and the list is redrawn.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter {

    private List<ContactItem> _list;
    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * JSON array text of objects, each carrying an "id" field; null or an empty string means no
     * favourites are known, so every row offers add.
     */
    private String idsNames;
    /**
     * Id of the viewing user, used to hide the chat button on their own row and as the sender
     * address in the chat intent.
     */
    private long myId = 0;

    public ContactAdapter(Context context, List<ContactItem> list, String idsnames, long myId) {
        ctx = context;
        _list = list;
        mInflater = LayoutInflater.from(ctx);
        this.idsNames = idsnames;
        this.myId = myId;
    }

    /**
     * Sends act=add with the contact's userId as a request that needs login; the response handler
     * runs later, after getView has returned.
     */
    private void addGeneralContactToNet(final ContactItem item) {
        RequestParams params = new RequestParams();
        params.put("act", "add");
        params.put("userId", item.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (null != response) {
                    try {
                        // Only a result of "1" counts as success; its "data" array is taken as the
                        // full favourite list, not just the new entry.
                        if (response.getString("result").equals("1")) {
                            //更新本地缓存
                            JSONArray idsNamesarray = response.getJSONArray("data");
                            PreferenceUtil.getInstance(ctx).savePersistUser(
                                    "general_contact", idsNamesarray.toString());
                            String info = "添加成功";
                            // idsNames must be replaced before notifyDataSetChanged so that
                            // rebinding rows find the new id and switch from add to added.
                            setIds(idsNamesarray.toString());
                            notifyDataSetChanged();
                            ToastUtil.show(info);
                        } else {
                            // On a refused request the reason is only logged; idsNames and the
                            // rows stay as they were.
                            String info = response.getString("reason");
                            SeuLogUtil.error(this.toString(), info);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request just redraws the rows with the unchanged favourite list.
                notifyDataSetChanged();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a department row and 0 a person row; the values must stay below
        // getViewTypeCount so the list reuses a convertView of the same layout, and the Holder
        // read from its tag then has the right views.
        return (_list.get(position).isDept() ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when the list changes order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactItem item = (ContactItem) getItem(position);
        Holder holder;
        View view;
        if (!item.isDept()) {
            // A reused view already went through this branch, so its tag holds a Holder with all
            // five person views filled in.
            if (convertView != null) {
                view = convertView;
                holder = (Holder) view.getTag();
            } else {
                holder = new Holder();
                view = mInflater.inflate(R.layout.item_app_user_conncat, parent, false);
                holder.headView = (ImageView) view
                        .findViewById(R.id.img_user_conncat);
                holder.titleView = (TextView) view
                        .findViewById(R.id.txt_user_conncat);
                holder.addView = (TextView) view
                        .findViewById(R.id.txt_user_conncat_add);
                holder.addedView = (TextView) view
                        .findViewById(R.id.txt_user_conncat_added);
                holder.msgView = (ImageView) view.findViewById(R.id.item_contact_msg);
            }

            if (item != null) {
                ShowHeadUtil.getInstance(ctx).showContactListHead(item.convert2User(), holder.headView);
            }
            holder.titleView.setText(item.getName());
            // A fromType of 0 selects chat mode, where the add markers are hidden. Any other value
            // selects add mode, where the chat button is hidden.
            if (ContactActivity.fromType == 0) {
                holder.addView.setVisibility(View.GONE);
                holder.addedView.setVisibility(View.GONE);
                holder.msgView.setVisibility(View.VISIBLE);
                if (this.myId == item.getId()) {
                    // INVISIBLE rather than GONE keeps the button's space, so the own row lines up
                    // with the others.
                    holder.msgView.setVisibility(View.INVISIBLE);
                } else {
                    holder.msgView.setVisibility(View.VISIBLE);
                    holder.msgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ctx, DialogPersonActivity.class);
                            // Both ids become addresses of kind "u"; for example, myId 42 and a
                            // contact id 7 give Address("u","42") and Address("u","7").
                            intent.putExtra("userId", (new Address("u", ""+myId).toString()));
                            intent.putExtra("targetId",(new Address("u", ""+item.getId()).toString()));
                            intent.putExtra("targetName", item.getName());
                            ctx.startActivity(intent);
                        }
                    });
                }
            } else {
                holder.msgView.setVisibility(View.GONE);
                if (idsNames == null || idsNames.length() == 0) {
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.addView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addGeneralContactToNet(item);
                        }
                    });
                    holder.addedView.setVisibility(View.GONE);

                } else {
                    boolean isAddedTag = false;
                    try {
                        JSONArray idsNamesArray = new JSONArray(idsNames);
                        for (int i = 0; i < idsNamesArray.length(); ++i) {
                            JSONObject obj = idsNamesArray.getJSONObject(i);
                            // The id is read as text, trimmed and parsed, so a stored "7" or "7 "
                            // both match a contact whose id is 7.
                            if (obj.get("id") != null && Long.parseLong(obj.get("id").toString().trim()) == item.getId()) {
                                isAddedTag = true;
                                break;
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        SeuLogUtil.error(e1);
                    }
                    if (isAddedTag) {
                        holder.addView.setVisibility(View.GONE);
                        holder.addedView.setVisibility(View.VISIBLE);
                    } else {
                        holder.addView.setVisibility(View.VISIBLE);
                        holder.addedView.setVisibility(View.GONE);
                        holder.addView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addGeneralContactToNet(item);
                            }
                        });
                    }
                }
                //自己不能加自己
                long myId = SeuMobileUtil.getLoginUserId(ctx);

                if (myId == item.getId()) {
                    holder.addView.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.GONE);
                }
            }
            // These global flags are checked after the mode logic, so either being 0 hides the
            // chat button in every mode.
            if (Urls.IndexBarType == 0){
                holder.msgView.setVisibility(View.GONE);
            }
            if(Urls.NeedMsg == 0){
                holder.msgView.setVisibility(View.GONE);
            }
            // The tag is set again on every bind, which also covers freshly inflated views.
            view.setTag(holder);
        } else {
            // Department rows only ever have titleView filled, so their Holder must not be used
            // for the other person views.
            if (convertView != null) {
                view = convertView;
                holder = (Holder) view.getTag();
            } else {
                holder = new Holder();
                view = mInflater.inflate(R.layout.item_app_department_conncat,
                        parent, false);
                holder.titleView = (TextView) view
                        .findViewById(R.id.txt_dept_conncat);

            }
            holder.titleView.setText(item.getName());
            view.setTag(holder);
        }
        return view;
    }

    public String getIds() {
        return idsNames;
    }

    /**
     * Only replaces the stored text; callers must call notifyDataSetChanged themselves for rows to
     * reflect it.
     */
    public void setIds(String ids) {
        this.idsNames = ids;
    }

}
