/*
 * Lets the user edit a privilege bitmask through nine checkboxes and returns it to the caller.
 * onCreate reads the incoming mask, and initViews finds the views and attaches every listener.
 * Only after that does restoreChecks tick boxes from the mask, so each restored tick also runs the
 * cascades in onCheckedChanged. readMask rebuilds the mask from the boxes only in the OK handler.
 * OK, cancel and back all return result code 200 with the mask under the same extra key.
 */
package com.zalsatec.controller.activity.impower;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.util.helper.BitFlags;

public class PrivilegeDetailFolderActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private CheckBox previewCheckBox;
	private CheckBox uploadCheckBox;
	private CheckBox downloadCheckBox;
	private CheckBox linkCheckBox;
	private CheckBox moveCheckBox;
	private CheckBox copyCheckBox;
	private CheckBox renameCheckBox;
	private CheckBox deleteCheckBox;
	private CheckBox newCheckBox;
	private TextView cancelView, okView;
	private RelativeLayout previewLayout, uploadLayout, downloadLayout,
			linkLayout, moveLayout, copyLayout, renameLayout, deleteLayout,
			newLayout;
	/**
	 * Holds the caller's mask until OK succeeds; cancel and back return whatever it holds.
	 */
	private int privilegeMask = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_privilege_detail);
		
		privilegeMask = getIntent().getIntExtra(
				"box_intent_define_privilege_mask", 0);

		initViews();
		// This runs after the listeners are attached, so restoring cascades. A mask with a link
		// bit also ticks preview, download, upload and new, and a mask with the move bit ticks
		// delete even when delete's bit is clear. The value cancel returns is still the untouched
		// incoming mask.
		restoreChecks();
	}

	/**
	 * The link box needs only one of its two bits. Boxes whose bits are clear are left alone, so
	 * ticks made earlier by a cascade during this method stay on.
	 */
	private void restoreChecks() {
		if (BitFlags.isBit1(privilegeMask)) {
			previewCheckBox.setChecked(true);
		}
		if (BitFlags.isBit2(privilegeMask)) {
			uploadCheckBox.setChecked(true);
		}
		if (BitFlags.isBit4(privilegeMask)) {
			downloadCheckBox.setChecked(true);
		}
		if (BitFlags.isBit8(privilegeMask) || BitFlags.isBit16(privilegeMask)) {
			linkCheckBox.setChecked(true);
		}
		if (BitFlags.isBit256(privilegeMask)) {
			moveCheckBox.setChecked(true);
		}
		if (BitFlags.isBit512(privilegeMask)) {
			copyCheckBox.setChecked(true);
		}
		if (BitFlags.isBit128(privilegeMask)) {
			renameCheckBox.setChecked(true);
		}
		if (BitFlags.isBit64(privilegeMask)) {
			deleteCheckBox.setChecked(true);
		}
		if (BitFlags.isBit32(privilegeMask)) {
			newCheckBox.setChecked(true);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.activity_title))
				.setText(R.string.title_privilege_define);
			previewCheckBox = (CheckBox) findViewById(R.id.cb_preview);
		uploadCheckBox = (CheckBox) findViewById(R.id.cb_upload);
		downloadCheckBox = (CheckBox) findViewById(R.id.cb_download);
		linkCheckBox = (CheckBox) findViewById(R.id.cb_link);
		moveCheckBox = (CheckBox) findViewById(R.id.cb_move);
		copyCheckBox = (CheckBox) findViewById(R.id.cb_copy);
		renameCheckBox = (CheckBox) findViewById(R.id.cb_rename);
		deleteCheckBox = (CheckBox) findViewById(R.id.cb_delete);
		newCheckBox = (CheckBox) findViewById(R.id.cb_new);

		previewCheckBox.setOnCheckedChangeListener(this);
		uploadCheckBox.setOnCheckedChangeListener(this);
		downloadCheckBox.setOnCheckedChangeListener(this);
		linkCheckBox.setOnCheckedChangeListener(this);
		moveCheckBox.setOnCheckedChangeListener(this);
		copyCheckBox.setOnCheckedChangeListener(this);
		renameCheckBox.setOnCheckedChangeListener(this);
		deleteCheckBox.setOnCheckedChangeListener(this);
		newCheckBox.setOnCheckedChangeListener(this);

		cancelView = (TextView) findViewById(R.id.tv_cancel);
		cancelView.setVisibility(View.VISIBLE);
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("box_intent_define_privilege_RESULT",
						privilegeMask);
				setResult(200, data);
				finish();
			}
		});

		okView = (TextView) findViewById(R.id.tv_OK);
		okView.setVisibility(View.VISIBLE);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the zero toast, privilegeMask goes back to its previous value, so a later
				// cancel or back returns that value.
				int previousMask = privilegeMask;
				readMask();
				if (privilegeMask == 0) {
					privilegeMask = previousMask;
					Toast.makeText(PrivilegeDetailFolderActivity.this,
							R.string.message_least_one_privilege,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				i.putExtra("box_intent_define_privilege_RESULT",
						privilegeMask);
			    setResult(200, i);
			    finish();
			}
		});

		previewLayout = (RelativeLayout) findViewById(R.id.rel_define_preview);
		uploadLayout = (RelativeLayout) findViewById(R.id.rel_define_upload);
		downloadLayout = (RelativeLayout) findViewById(R.id.rel_define_download);
		linkLayout = (RelativeLayout) findViewById(R.id.rel_define_link);
		moveLayout = (RelativeLayout) findViewById(R.id.rel_define_move);
		copyLayout = (RelativeLayout) findViewById(R.id.rel_define_copy);
		renameLayout = (RelativeLayout) findViewById(R.id.rel_define_rename);
		deleteLayout = (RelativeLayout) findViewById(R.id.rel_define_delete);
		newLayout = (RelativeLayout) findViewById(R.id.rel_define_new);

		previewLayout.setOnClickListener(this);
		uploadLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		linkLayout.setOnClickListener(this);
		moveLayout.setOnClickListener(this);
		copyLayout.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		newLayout.setOnClickListener(this);
	}

	/**
	 * The mask is rebuilt from zero on each call. Example: starting empty, ticking move also ticks
	 * preview, download and delete, giving 1|4|0x40|0x100 = 325, and 0x400 is then added for 1349.
	 */
	private void readMask() {
		privilegeMask = 0;
		if (previewCheckBox.isChecked()) {
			privilegeMask |= 1;
		}
		if (uploadCheckBox.isChecked()) {
			privilegeMask |= 2;
		}
		if (downloadCheckBox.isChecked()) {
			privilegeMask |= 4;
		}
		if (linkCheckBox.isChecked()) {
			privilegeMask |= 8;
			privilegeMask |= 0x10;
		}
		if (moveCheckBox.isChecked()) {
			privilegeMask |= 0x100;
		}
		if (copyCheckBox.isChecked()) {
			privilegeMask |= 0x200;
		}
		if (renameCheckBox.isChecked()) {
			privilegeMask |= 0x80;
		}
		if (deleteCheckBox.isChecked()) {
			privilegeMask |= 0x40;
		}
		if (newCheckBox.isChecked()) {
			privilegeMask |= 0x20;
		}
		if (privilegeMask != 0) { // 如果其中一项打开了，就再加上 0x400 标记
			privilegeMask |= 0x400;
		}
	}

	/**
	 * setChecked calls back here only when the state changes, so the nested calls end instead of
	 * looping. Ticking download pulls in preview; copy and move pull in preview and download; move
	 * also needs delete. Link pulls in preview, download, upload and new.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == previewCheckBox) {
			if (!isChecked) {
				// Unticking download runs its own branch first, which clears copy and move and
				// clears link if upload is unticked. The later calls then find nothing left to
				// change.
				downloadCheckBox.setChecked(false);
				copyCheckBox.setChecked(false);
				moveCheckBox.setChecked(false);
				// Link stays while any of preview, download or upload is still ticked. This test
				// and the matching ones in the upload and download branches clear link when the
				// last of the three goes.
				if (!downloadCheckBox.isChecked() && !uploadCheckBox.isChecked()) {
					linkCheckBox.setChecked(false);
				}
			}
		} else if (buttonView == uploadCheckBox) {
			// Reading the box gives the same value as isChecked, because the new state is stored
			// before the listener fires.
			if (uploadCheckBox.isChecked()) {
				newCheckBox.setChecked(true);
			} else {
				newCheckBox.setChecked(false);
				if (!previewCheckBox.isChecked()&&!downloadCheckBox.isChecked()) {
					linkCheckBox.setChecked(false);
				}
			}
		} else if (buttonView == downloadCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
			} else {
				copyCheckBox.setChecked(false);
				moveCheckBox.setChecked(false);
				if (!previewCheckBox.isChecked()&&!uploadCheckBox.isChecked()) {
					linkCheckBox.setChecked(false);
				}
			}
		} else if (buttonView == linkCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
				uploadCheckBox.setChecked(true);
				newCheckBox.setChecked(true);
			}
		} else if (buttonView == moveCheckBox) {
			// Move depends on delete, and the delete branch below clears move when delete is
			// unticked.
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
				deleteCheckBox.setChecked(true);
			}
		} else if (buttonView == copyCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
			}
		} else if (buttonView == renameCheckBox) {
			// rename has no dependent privileges
		} else if (buttonView == deleteCheckBox) {
			if (!isChecked) {
				moveCheckBox.setChecked(false);
			}
		} else if (buttonView == newCheckBox) {
			// New and upload follow each other in both directions. The recursion stops once both
			// boxes hold the same state.
			if (isChecked) {
				uploadCheckBox.setChecked(true);
			} else {
				uploadCheckBox.setChecked(false);
			}
		}
	}

	/**
	 * Back returns the current mask with code 200, the same as cancel.
	 */
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("box_intent_define_privilege_RESULT", privilegeMask);
		setResult(200, data);
		finish();
	}

	/**
	 * A tap anywhere on a row flips its box through setChecked, so the same cascades run as for a
	 * tap on the box itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_define_preview:
			previewCheckBox.setChecked(!previewCheckBox.isChecked());
			break;
		case R.id.rel_define_upload:
			uploadCheckBox.setChecked(!uploadCheckBox.isChecked());
			break;
		case R.id.rel_define_download:
			downloadCheckBox.setChecked(!downloadCheckBox.isChecked());
			break;
		case R.id.rel_define_link:
			linkCheckBox.setChecked(!linkCheckBox.isChecked());
			break;
		case R.id.rel_define_move:
			moveCheckBox.setChecked(!moveCheckBox.isChecked());
			break;
		case R.id.rel_define_copy:
			copyCheckBox.setChecked(!copyCheckBox.isChecked());
			break;
		case R.id.rel_define_rename:
			renameCheckBox.setChecked(!renameCheckBox.isChecked());
			break;
		case R.id.rel_define_delete:
			deleteCheckBox.setChecked(!deleteCheckBox.isChecked());
			break;
		case R.id.rel_define_new:
			newCheckBox.setChecked(!newCheckBox.isChecked());
			break;
		default:
			break;
		}
	}
}
