/*
 * Shows a group's extra features as a menu in which only the album entry is visible and active;
 * the vote, activity and questionnaire rows are hidden when the view is built. A static
 * hasNewAlbum flag on DialogClusterActivity decides whether the album's dot indicator is visible.
 * onResume shows the dot while the flag is set, and tapping the album entry clears the flag, hides
 * the dot and opens the album list for this box.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.msg.cluster.album.DialogClusterAlbumListActivity;
import com.minonix.iportal.service.xmpp.Address;

public class DialogClusterOtherFragment extends SudyFragment{
	private String targetId;
	private String targetName;
	private SherlockFragmentActivity mCtx;
	private LinearLayout albumLayout;
	private LinearLayout voteLayout;
	private LinearLayout activityLayout;
	private LinearLayout naireLayout;
	
	private TextView albumView;
	private TextView voteView;
	private TextView activityView;
	private TextView naireView;
	
	/**
	 * targetId holds the path of an Address built from mTargetId and is sent as boxId when the
	 * album list opens.
	 */
	public static DialogClusterOtherFragment newInstance(String mTargetId, String mTargetName){
		final DialogClusterOtherFragment msgFragment = new DialogClusterOtherFragment();
		Address address = new Address(mTargetId);
		Bundle args = new Bundle();
		args.putString("targetId", address.getPath());
		args.putString("targetName", mTargetName);
		msgFragment.setArguments(args);
		return msgFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			targetId = args.getString("targetId");
			targetName = args.getString("targetName");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_other, null);
		albumLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_album_layout);
		voteLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_vote_layout);
		activityLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_activity_layout);
		naireLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_naire_layout);
		albumView = (TextView) view.findViewById(R.id.msg_group_other_album_dot);
		voteView = (TextView) view.findViewById(R.id.msg_group_other_vote_dot);
		activityView = (TextView) view.findViewById(R.id.msg_group_other_activity_dot);
		naireView = (TextView) view.findViewById(R.id.msg_group_other_naire_dot);
		
		albumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag is cleared before the activity starts, so when this fragment resumes
				// the dot stays hidden until the flag is set again elsewhere.
				DialogClusterActivity.hasNewAlbum = false;
				albumView.setVisibility(LinearLayout.INVISIBLE);
				
				Intent intent = new Intent(mCtx,DialogClusterAlbumListActivity.class);
				intent.putExtra("boxId", targetId);
				// The album list is always opened with type "0".
				intent.putExtra("type", "0");
				startActivity(intent);
			}
		});
		
		// These three rows get no click handlers and are hidden with GONE, so they take no space
		// in the layout.
		voteLayout.setVisibility(LinearLayout.GONE);
		
		activityLayout.setVisibility(LinearLayout.GONE);
		
		naireLayout.setVisibility(LinearLayout.GONE);
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Registering here is paired with the unregister in onPause, so bus events arrive only
		// while the fragment is resumed.
		BusProvider.getInstance().register(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.resume();
		// The static flag is read again on every resume because it is shared and can change while
		// another screen is in front.
		if(DialogClusterActivity.hasNewAlbum){
			albumView.setVisibility(LinearLayout.VISIBLE);
		}else{
			albumView.setVisibility(LinearLayout.INVISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
