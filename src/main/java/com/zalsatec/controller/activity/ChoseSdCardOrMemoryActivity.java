/*
 * Lets the user pick internal storage or the SD card as the local side of a transfer, then opens
 * the upload or download position screen for it. onCreate reads the storage volume list once,
 * along with the caller's extras. onClick checks that the chosen volume exists and is mounted,
 * then passes the remote path, path type, folder id and mount point on. Index 0 of the volume list
 * is treated as internal storage and index 1 as the SD card.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.util.StorageUtil;

import java.util.List;

public class ChoseSdCardOrMemoryActivity extends BaseFragmentActivity {

	private View internalStorageView = null;
	private View sdCardView = null;
	private ImageView backButton = null;
	private TextView titleView = null;
	/**
	 * Volume paths from StorageUtil, read once in onCreate; position 0 backs the internal storage
	 * entry and position 1 the SD card entry.
	 */
	private List<String> storageMounts;
	private boolean isUpload = false;
	private String remotePath;
	private int currentDirNeid;
	private String pathType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_sdcard_or_memory);
		storageMounts = StorageUtil.getVolumePaths(this);
		internalStorageView = findViewById(R.id.chose_memory);
		sdCardView = findViewById(R.id.chose_sdcard);
		backButton = (ImageView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.title);

		// With no volumes both entries are hidden; with exactly one, only the SD card entry is
		// hidden, since index 1 does not exist.
		if (storageMounts.isEmpty()) {
			internalStorageView.setVisibility(View.GONE);
			sdCardView.setVisibility(View.GONE);
		} else {
			if (storageMounts.size() == 1) {
				sdCardView.setVisibility(View.GONE);
			}
		}

		internalStorageView.setOnClickListener(this);
		sdCardView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		isUpload =  bundle.getBoolean("is_upload");
		remotePath = getIntent().getStringExtra("remote_url");
		pathType = getIntent().getStringExtra("path_type");
		// Defaults to -1 when the caller sends no folder id; the value is forwarded unchanged to
		// the next screen.
		currentDirNeid = getIntent().getIntExtra("currentDir_neid", -1);
		if (isUpload) {
			titleView.setText(R.string.select_upload_position);
		}
	}

	@Override
	public void onClick(View v) {

		// The back button has no case here, so its click skips the switch and reaches finish()
		// below.
		switch (v.getId()) {
		case R.id.chose_memory:
			if (storageMounts.isEmpty()) {
				Toast.makeText(context, R.string.inter_storage_not_found,
						Toast.LENGTH_SHORT).show();
				return;
			}

			String storageVolumePath = storageMounts.get(0);
			// Mount state is checked at click time rather than in onCreate, so a volume that is
			// not mounted when tapped shows the not-ready toast and the screen stays open.
			if (!StorageUtil.isVolumeMounted(this, storageVolumePath)) {
				Toast.makeText(context, R.string.inter_storage_not_ready,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Bundle internalBundle = new Bundle();
			internalBundle.putBoolean("is_sdcard", false);
			internalBundle.putString("remote_url", remotePath);
			internalBundle.putString("path_type", pathType);
			internalBundle.putString("mount_point", storageVolumePath);
			internalBundle.putInt("currentDir_neid", currentDirNeid);
			if(isUpload){
				startActivityWithExtras(ChoseUploadPositionActivity.class, internalBundle);
			}else {
				startActivityWithExtras(ChoseDownloadPositionActivity.class,
						internalBundle);
			}
			break;
		case R.id.chose_sdcard:
			// Needs at least two volumes because the SD card is read from index 1; a list of size
			// 1 gives the not-found toast.
			if (storageMounts.isEmpty() || storageMounts.size() < 2) {
				Toast.makeText(context, R.string.storage_card_not_found,
						Toast.LENGTH_SHORT).show();
				return;
			}

			String sdcardVolumePath = storageMounts.get(1);
			if (!StorageUtil.isVolumeMounted(this, sdcardVolumePath)) {
				Toast.makeText(context, R.string.storage_card_not_ready,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Bundle sdCardBundle = new Bundle();
			sdCardBundle.putBoolean("is_sdcard", true);
			sdCardBundle.putString("remote_url", remotePath);
			sdCardBundle.putString("path_type", pathType);
			sdCardBundle.putString("mount_point", sdcardVolumePath);
			sdCardBundle.putInt("currentDir_neid", currentDirNeid);

			if(isUpload){
				startActivityWithExtras(ChoseUploadPositionActivity.class, sdCardBundle);
			}else {
				startActivityWithExtras(ChoseDownloadPositionActivity.class,
						sdCardBundle);
			}
			break;
		}
		// Runs after a next screen is started or after a back click; the early returns on missing
		// or unmounted volumes skip it so the user can choose again.
		finish();
	}

}
