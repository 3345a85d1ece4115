/*
 * Lets the user edit a privilege bitmask through five checkboxes and returns the result to the
 * calling activity. onCreate reads the incoming mask from the intent, and initViews ticks the
 * boxes from it before any listener is attached. initViews then wires the boxes, their rows, and
 * the cancel and OK buttons. onCheckedChanged keeps dependent boxes consistent while the user
 * taps. readMask rebuilds privilegeMask from the boxes only in the OK handler, and OK, cancel and
 * back all return result code 200 with the mask under the same extra key.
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

public class PrivilegeDetailFileActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CheckBox previewCheckBox;
	private CheckBox downloadCheckBox;
	private CheckBox linkCheckBox;
	private CheckBox copyCheckBox;
    private CheckBox updateCheckBox;
    private TextView cancelView, okView;
	private RelativeLayout previewLayout, downloadLayout, linkLayout, copyLayout, updateLayout;
	/**
	 * Holds the caller's mask until OK succeeds; cancel and back return whatever it holds at that
	 * moment.
	 */
	private int privilegeMask = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_privilege_detail_file);
		
		// A missing extra gives 0, so no box is ticked.
		privilegeMask = getIntent().getIntExtra("box_intent_define_privilege_mask", 0);
		
		initViews();
	}
	
	/**
	 * The link box needs only one of its two bits, but update needs both. A mask holding just one
	 * update bit therefore shows update unticked, and readMask leaves both of its bits out on OK.
	 */
	private void restoreChecks() {
		if (BitFlags.isBit1(privilegeMask)) {
			previewCheckBox.setChecked(true);
		}
		if (BitFlags.isBit4(privilegeMask)) {
			downloadCheckBox.setChecked(true);
		}
		if (BitFlags.isBit8(privilegeMask) || BitFlags.isBit16(privilegeMask)) {
			linkCheckBox.setChecked(true);
		}
		if (BitFlags.isBit512(privilegeMask)) {
			copyCheckBox.setChecked(true);
		}
		if (BitFlags.isBit2(privilegeMask) && BitFlags.isBit32(privilegeMask)) {
			updateCheckBox.setChecked(true);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.activity_title)).setText(R.string.title_privilege_define);
		
		previewCheckBox = (CheckBox) findViewById(R.id.cb_preview);
		downloadCheckBox = (CheckBox) findViewById(R.id.cb_download);
		linkCheckBox = (CheckBox) findViewById(R.id.cb_link);
		copyCheckBox = (CheckBox) findViewById(R.id.cb_copy);
        updateCheckBox = (CheckBox) findViewById(R.id.cb_update);
		
		// This runs before the listeners below are attached, so restored ticks do not cascade.
		// Moving it after them would tick extra boxes: a restored copy tick, for example, would
		// also tick preview and download.
		restoreChecks();
		
		previewCheckBox.setOnCheckedChangeListener(this);
		downloadCheckBox.setOnCheckedChangeListener(this);
		linkCheckBox.setOnCheckedChangeListener(this);
		copyCheckBox.setOnCheckedChangeListener(this);
        updateCheckBox.setOnCheckedChangeListener(this);
		
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		cancelView.setVisibility(View.VISIBLE);
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("box_intent_define_privilege_RESULT", privilegeMask);
				setResult(200, data);
				finish();
			}
		});
		
		okView = (TextView) findViewById(R.id.tv_OK);
		okView.setVisibility(View.VISIBLE);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// readMask overwrites privilegeMask before validation. If the toast fires, the
				// incoming mask is put back, so a later cancel or back still returns it.
				int incomingMask = privilegeMask;
				readMask();
				if (privilegeMask == 0) {
					privilegeMask = incomingMask;
					Toast.makeText(PrivilegeDetailFileActivity.this, R.string.message_least_one_privilege, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				i.putExtra("box_intent_define_privilege_RESULT", privilegeMask);
		    setResult(200, i);
		    finish();
			}
		});
		
		previewLayout = (RelativeLayout) findViewById(R.id.rel_define_preview);
		downloadLayout = (RelativeLayout) findViewById(R.id.rel_define_download);
		linkLayout = (RelativeLayout) findViewById(R.id.rel_define_link);
		copyLayout = (RelativeLayout) findViewById(R.id.rel_define_copy);
        updateLayout = (RelativeLayout) findViewById(R.id.rel_define_update);
		
		previewLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		linkLayout.setOnClickListener(this);
		copyLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
	}

	/**
	 * The mask is rebuilt from zero on each call. Example: ticking only link also ticks preview,
	 * download and copy through onCheckedChanged, giving 1|4|8|0x10|0x200 = 541, and 0x400 is then
	 * added for 1565.
	 */
	private void readMask() {
		privilegeMask = 0;
		if (previewCheckBox.isChecked()) {
			privilegeMask |= 1;
		}
		if (downloadCheckBox.isChecked()) {
			privilegeMask |= 4;
		}
		if (linkCheckBox.isChecked()) {
			privilegeMask |= 8;
			privilegeMask |= 0x10;
		}
		if (copyCheckBox.isChecked()) {
			privilegeMask |= 0x200;
		}
        if (updateCheckBox.isChecked()) {
            privilegeMask |= 2;
            privilegeMask |= 0x20;
        }
		if (privilegeMask != 0) {		// 如果其中一项打开了，就再加上 0x400 标记
			privilegeMask |= 0x400;
		}
	}

	/**
	 * setChecked calls back here only when the state actually changes, so the nested calls stop
	 * instead of looping. Ticking link, copy, update or download leaves preview, download and copy
	 * all ticked, because download pulls in copy. Unticking preview clears the other four boxes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == previewCheckBox) {
			if (!isChecked) {
				downloadCheckBox.setChecked(false);
				linkCheckBox.setChecked(false);
				copyCheckBox.setChecked(false);
				updateCheckBox.setChecked(false);
			}
		} else if (buttonView == downloadCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				copyCheckBox.setChecked(true);
			} else {
				// Copy is cleared along with download, but unticking copy by itself leaves
				// download ticked.
				copyCheckBox.setChecked(false);
			}
		} else if (buttonView == linkCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
			}
		} else if (buttonView == copyCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
			}
		} else if (buttonView == updateCheckBox) {
			if (isChecked) {
				previewCheckBox.setChecked(true);
				downloadCheckBox.setChecked(true);
			}
		}
	}

	/**
	 * Back returns the current mask with code 200, exactly as cancel does.
	 */
	@Override
    public void onBackPressed() {
	    Intent data = new Intent();
	    data.putExtra("box_intent_define_privilege_RESULT", privilegeMask);
        setResult(200, data);
        finish();
    }

	/**
	 * Tapping anywhere on a row flips its box through setChecked, so the same cascade runs as for
	 * a tap on the box itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_define_preview:
			previewCheckBox.setChecked(!previewCheckBox.isChecked());
			break;
		case R.id.rel_define_download:
			downloadCheckBox.setChecked(!downloadCheckBox.isChecked());
			break;
		case R.id.rel_define_link:
			linkCheckBox.setChecked(!linkCheckBox.isChecked());
			break;
		case R.id.rel_define_copy:
			copyCheckBox.setChecked(!copyCheckBox.isChecked());
			break;
        case R.id.rel_define_update:
            updateCheckBox.setChecked(!updateCheckBox.isChecked());
            break;
		default:
			break;
		}
	}

}
