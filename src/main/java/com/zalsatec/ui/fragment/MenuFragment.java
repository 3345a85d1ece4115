/*
 * A side menu of radio buttons that switches what the main activity shows. onAttach casts the host
 * to MainActivity, so any other host fails there. onViewCreated shows the user's name and
 * registers this fragment as click and checked-change listener on the disk, collection, transport
 * and settings buttons. A change of check swaps the content fragment according to the button id,
 * and a click reveals the content. The collection button also carries a marker icon:
 * onFavoriteUpdated adds it and a click on that button removes it.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zalsatec.R;
import com.zalsatec.common.ConfigManager;
import com.zalsatec.models.Favorite;
import com.zalsatec.service.ServiceListener;
import com.zalsatec.ui.MainActivity;

public class MenuFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ServiceListener {
	private MainActivity mainActivity;

	private RadioButton userButton;

	private RadioButton diskButton;
	private RadioButton collectionButton;
	private RadioButton transportButton;
	private RadioButton settingsButton;

	private ConfigManager accountManager = ConfigManager.getInstance();


	/**
	 * If the transport button was not already checked, checking it fires onCheckedChanged, which
	 * switches to TransportFragment; showContent then reveals that content.
	 */
	public void checkTransportItem() {
		this.transportButton.setChecked(true);
		mainActivity.showContent();
	}

	@Override
	public void onFavoriteUpdated(Favorite file) {
		Drawable drawable = getResources().getDrawable(
				R.drawable.slidemenu_collection);
		Drawable icon = getResources().getDrawable(
				R.drawable.collection_fragment_update_icon);
		this.collectionButton.setCompoundDrawablesWithIntrinsicBounds(drawable,
				null, icon, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Calls with isChecked false, as for a button losing its check, are ignored, so each
		// switch happens only for the button that became checked.
		if (isChecked) {
			// userButton has no listener registered, so its id never arrives here.
			switch (buttonView.getId()) {
			case R.id.slidemenu_btn_disk:
				this.mainActivity.switchContent(DiskFragment.class);
				break;
			case R.id.slidemenu_btn_collection:
				this.mainActivity.switchContent(CollectionFragment.class);
				break;
			case R.id.slidemenu_btn_transport:
				this.mainActivity.switchContent(TransportFragment.class);
				break;
			case R.id.slidemenu_btn_setting:
				this.mainActivity.switchContent(SettingsFragment.class);
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Runs on every click, including a click on a button that is already checked and so
		// produces no checked-change event.
		mainActivity.showContent();

		if (v.getId() == R.id.slidemenu_btn_collection) {
			Drawable drawable = getResources().getDrawable(R.drawable.slidemenu_collection);
			this.collectionButton.setCompoundDrawablesWithIntrinsicBounds(
					drawable, null, null, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout root is not measured against the container's
		// layout params.
		View v = inflater.inflate(R.layout.lenovocloud_menu, null);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		userButton = (RadioButton) view.findViewById(R.id.slidemenu_user);
		userButton.setText(accountManager.getUserName());

		diskButton = (RadioButton) view.findViewById(R.id.slidemenu_btn_disk);
		collectionButton = (RadioButton) view
				.findViewById(R.id.slidemenu_btn_collection);
		transportButton = (RadioButton) view
				.findViewById(R.id.slidemenu_btn_transport);
		settingsButton = (RadioButton) view
				.findViewById(R.id.slidemenu_btn_setting);
		diskButton.setOnClickListener(this);
		diskButton.setOnCheckedChangeListener(this);
		collectionButton.setOnClickListener(this);
		collectionButton.setOnCheckedChangeListener(this);
		transportButton.setOnClickListener(this);
		transportButton.setOnCheckedChangeListener(this);
		settingsButton.setOnClickListener(this);
		settingsButton.setOnCheckedChangeListener(this);
	}
}
