/*
 * Base screen that places an offline banner over a content area and follows connectivity changes
 * through a receiver registered dynamically. Subclasses put their views in mContentView and
 * override netIsAvailable and netIsUnAvailable. The receiver is registered in onCreate and
 * unregistered in onDestroy, so each registration is paired with one removal.
 */
package com.zalsatec.controller.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.trans.internal.ConnectivtyChangedReceiver;
import com.zalsatec.util.helper.CommonUtils;

public class BaseOffNetActivity extends BaseKickActivity implements ConnectivtyChangedReceiver.ConnectionListener {

	public RelativeLayout mContentView;
	private RelativeLayout offNetLayout;
	public ConnectivtyChangedReceiver nConnectivtyChangedReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_off_net);

		/* 动态注册网络状态监听 */
		nConnectivtyChangedReceiver = new ConnectivtyChangedReceiver(this);
		// This activity is passed to the receiver as its ConnectionListener, so connectivity
		// broadcasts lead to onNetworkChanged.
		registerReceiver(nConnectivtyChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		offNetLayout = (RelativeLayout) findViewById(R.id.rel_off_net);
		mContentView = (RelativeLayout) findViewById(R.id.rel_content_view);

		// Only the initial offline state is set here; later changes arrive through
		// onNetworkChanged.
		if(!CommonUtils.isNetworkAvailable(this)) {
			offNetLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. The receiver would otherwise stay registered
		// after the activity is gone.
		unregisterReceiver(nConnectivtyChangedReceiver);
	}

	/**网络改变时调用*/
	@Override
	public void onNetworkChanged() {
		// The banner and the subclass hooks change only here. The hooks therefore fire on changes,
		// never for the state found at startup.
		if(CommonUtils.isNetworkAvailable(this)) {
			offNetLayout.setVisibility(View.GONE);
			netIsAvailable();
		}else{
			offNetLayout.setVisibility(View.VISIBLE);
			netIsUnAvailable();
		}
	}

	/**网络可用时回掉*/
	public void netIsAvailable() {

	}

	/**网络不可用时回掉*/
	public void netIsUnAvailable() {

	}

}
