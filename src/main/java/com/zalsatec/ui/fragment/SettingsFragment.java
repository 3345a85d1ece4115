/*
 * Settings screen showing the account name, the quota use, the local cache size and the wifi-only
 * toggle, with actions to clear the cache, upgrade, open About and log out. onAttach keeps the
 * host as MainActivity, which clearCache and the cache size label need. onViewCreated finds the
 * views, creates the loading dialog, fills the values through updateCacheInfo and then registers
 * this fragment as the click listener for five views. onClick dispatches on the view id.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.common.ConfigManager;
import com.zalsatec.common.NetworkUtils;
import com.zalsatec.common.UpgradeTask;
import com.zalsatec.util.StorageUtils;
import com.zalsatec.ui.AboutActivity;
import com.zalsatec.ui.AuthActivity;
import com.zalsatec.ui.MainActivity;

public class SettingsFragment extends Fragment implements View.OnClickListener {
	final static String TAG = SettingsFragment.class.getSimpleName();

	TextView nameText;
	TextView alreadyUsedText;
	TextView totalText;
	ProgressBar cacheProgress;
	ToggleButton wifiToggle;
	TextView cacheNumText;
	View cleanCacheView;
	View upgradeView;
	View aboutView;
	Button logoutButton;
	Dialog loadingDialog;

	MainActivity mainActivity;
	ImageView backButton = null;
	ConfigManager accountManager = ConfigManager.getInstance();

	void clearCache() {
		// Deletes everything in the app's cache directory through NetworkUtils.deleteFile; this
		// needs the mainActivity set in onAttach.
		NetworkUtils.deleteFile(
				StorageUtils.getCacheDirectory(mainActivity));
	}

	public void updateCacheInfo() {
		this.nameText.setText(accountManager.getAccountName());
		long appCacheCapacity = this.accountManager
				.getCacheCapacity(AppContext.context);
		long currentUsedSpace = this.accountManager
				.getUsedSpace(AppContext.context);

		// progress is shown as a percentage
		cacheProgress.setMax(100);
		// A zero capacity would make the division fail, so the bar is left at 0.
		if (appCacheCapacity == 0) {
			cacheProgress.setProgress(0);
		} else {
			// Multiplying before dividing keeps whole percentages in long arithmetic: 300 used of
			// 1200 gives 100*300/1200 = 25, and 1 of 3 truncates to 33.
			cacheProgress.setProgress((int) (100 * currentUsedSpace / appCacheCapacity));
		}

		totalText.setText(StorageUtils.formatSize(appCacheCapacity));
		alreadyUsedText.setText(StorageUtils.formatSize(currentUsedSpace));

		// Unlike the quota figures above, this measures the bytes actually stored in the local
		// cache directory.
		cacheNumText.setText("(已使用"
				+ StorageUtils.formatSize(StorageUtils.getCacheSize(mainActivity)) + ")");

		wifiToggle.setChecked(accountManager.isWifiOnly(AppContext.context));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			mainActivity.showMenu();
			break;
		case R.id.cleancache:
			clearCache();

			// The size is measured again after deleting, so the label shows what is left.
			cacheNumText.setText("(已使用"
					+ StorageUtils.formatSize(StorageUtils.getCacheSize(mainActivity)) + ")");

			NetworkUtils.showMessage(getActivity(),
					getString(R.string.info),
					getString(R.string.setting_clear_ok));
			break;
		case R.id.upgrade:
			// 3 means no network connection
			if (NetworkUtils.getNetworkType(getActivity()) != 3) {
				UpgradeTask task = new UpgradeTask(mainActivity);
				task.execute();
			} else {
				NetworkUtils.showMessage(getActivity(),
						getString(R.string.info),
						getString(R.string.error_net));
			}
			break;
		case R.id.about:
			{Intent i = new Intent(getActivity(), AboutActivity.class);
			startActivity(i);
			break;}
		case R.id.logoutbtn:
			
			// The stored token is emptied first, then the login screen is started before the main
			// activity quits; AppContext logout and LogoutTask come last.
			accountManager
					.setAuthToken("");

			mainActivity.startActivity(new Intent(getActivity(),
					AuthActivity.class));

			mainActivity.quit();

			AppContext.getInstance().logout();

			LogoutTask logout = new LogoutTask(this);
			logout.execute();

			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_settings, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		nameText = (TextView) view.findViewById(R.id.name);
		alreadyUsedText = (TextView) view.findViewById(R.id.alreadyuse);
		totalText = (TextView) view.findViewById(R.id.totally);
		cacheProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
		wifiToggle = (ToggleButton) view.findViewById(R.id.wifibtn);
		cacheNumText = (TextView) view.findViewById(R.id.cachenum);
		cleanCacheView = (View) view.findViewById(R.id.cleancache);
		upgradeView = (View) view.findViewById(R.id.upgrade);
		aboutView = (View) view.findViewById(R.id.about);
		logoutButton = (Button) view.findViewById(R.id.logoutbtn);
		backButton = (ImageView) view.findViewById(R.id.setting_back);

		// The listener is attached before updateCacheInfo runs, so setting the stored wifi-only
		// value there reaches WifiToggleListener whenever it differs from the toggle's initial
		// state.
		wifiToggle.setOnCheckedChangeListener(new WifiToggleListener(this));

		this.loadingDialog = new Dialog(mainActivity,
				R.style.noback_dialog);
		this.loadingDialog.setContentView(R.layout.loading_dialog_content_view);
		this.loadingDialog.setOwnerActivity(getActivity());
		// Back cancels the dialog but a touch outside does not; no cancel listener is set here.
		this.loadingDialog.setCancelable(true);
		this.loadingDialog.setCanceledOnTouchOutside(false);
		updateCacheInfo();

		logoutButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		upgradeView.setOnClickListener(this);
		cleanCacheView.setOnClickListener(this);
	}
}
