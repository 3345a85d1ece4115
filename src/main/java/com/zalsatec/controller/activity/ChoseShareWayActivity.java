/*
 * Shows a grid of share targets for a link: a copy-link entry followed by every activity that
 * accepts plain-text ACTION_SEND. Tapping the first entry copies the link to the clipboard; any
 * other entry sends the subject and link straight to that app's activity. The subject and link
 * come from the Object_main and linkUrl extras read in onCreate.
 */
package com.zalsatec.controller.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.model.ShareAppInfo;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.adapter.ShareAppAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoseShareWayActivity extends BaseFragmentActivity {

	GridView gridView = null;
	ShareAppAdapter shareAdapter = null;
	private ImageButton settingButton = null;
	private Button cancelButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_share_way);
		gridView = (GridView) findViewById(R.id.share_way_grid);
		settingButton = (ImageButton) findViewById(R.id.share_setting);
		cancelButton = (Button) findViewById(R.id.cancel);

		List<ShareAppInfo> list = loadShareTargets();
		ShareAppInfo sAppInfo = new ShareAppInfo();
		sAppInfo.setLabel(getString(R.string.copy_link));
		sAppInfo.setIcon(getResources().getDrawable(R.drawable.copy_link_icon));
		// The copy-link entry is inserted at index 0 of the same list the adapter shows, so grid
		// position 0 is always that entry and every later position maps to a resolved app.
		list.add(0, sAppInfo);
		shareAdapter = new ShareAppAdapter(context, list);
		gridView.setAdapter(shareAdapter);

		Bundle bundle = getIntent().getExtras();
		final String subject = bundle.getString("Object_main");
		final String sLinkUrl = bundle.getString("linkUrl");
		bundle.getString("_share");
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					StringUtils.copyToClipboard(sLinkUrl, context);
					Toast.makeText(context, R.string.copy_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_SEND);
					ShareAppInfo sInfo = (ShareAppInfo) shareAdapter
							.getItem(position);
					// An explicit component sends the text to the tapped app's activity without
					// going through the system chooser.
					intent.setComponent(new ComponentName(
							sInfo.getPackageName(), sInfo.getActivityName()));
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, sLinkUrl);
					// The flag starts the target activity in a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Asks the package manager for activities in the default category that handle ACTION_SEND with
	 * text/plain; the empty list created first is replaced by the query result.
	 */
	public List<ResolveInfo> getShareApps(Context context) {
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		mApps = context.getPackageManager().queryIntentActivities(intent, 0);
		return mApps;
	}

	/**
	 * Converts each resolved activity into a ShareAppInfo holding its package, class name, label
	 * and icon, in the order the package manager returned them.
	 */
	private List<ShareAppInfo> loadShareTargets() {
		List<ShareAppInfo> list = new ArrayList<ShareAppInfo>();
		PackageManager pm = this.getPackageManager();
		List<ResolveInfo> mApps = getShareApps(context);
		if (mApps == null) {
			return null;
		}
		for (ResolveInfo info : mApps) {
			ShareAppInfo sInfo = new ShareAppInfo();
			sInfo.setPackageName(info.activityInfo.packageName);
			sInfo.setActivityName(info.activityInfo.name);
			sInfo.setLabel(info.loadLabel(pm).toString());
			sInfo.setIcon(info.loadIcon(pm));
			list.add(sInfo);
		}
		return list;
	}
}
