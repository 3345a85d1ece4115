/*
 * Builds the settings page where the user enters a server address. It inflates the layout, fills
 * the edit field with the address currently held by Tools and wires the return and OK buttons,
 * using alternate backgrounds on pad devices. OK saves the text only when it is non-empty. Both
 * buttons then finish the hosting activity.
 */
package com.zalsatec.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalsatec.R;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public class PrivateWidget {
	private static final boolean mDebug = false;
	private static final String TAG = "PrivateWidget";
	private Params mParams = null;
	private SettingActivity mActivity = null;
	private Button mBackBtn = null;
	private View mView = null;
	private View mTopView = null;
	private Button mOKBtn = null;
	private EditText mEdit = null;
	
	public PrivateWidget(SettingActivity activity, Params params) {
		mActivity = activity;
		mParams = params;
		// Inflated without a parent; getView hands it to the activity to display.
		mView = mActivity.getLayoutInflater().inflate(R.layout.setting_private, null);
		// Must come after inflation, since it looks up both buttons inside mView. It may run
		// before mEdit is set because mEdit is read only on click.
		loadTop();
		mEdit = (EditText)mView.findViewById(R.id.private_name);
		mEdit.setText(Tools.getServerAddr());
		mTopView = mView.findViewById(R.id.layout_private_top);
        if(Tools.isPad(mActivity)){
        	mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
	}
	
	private void loadTop() {
		mBackBtn = (Button)mView.findViewById(R.id.private_btn_return);
        if(Tools.isPad(mActivity)){
        	mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doBack();
			}
		});
		mOKBtn = (Button)mView.findViewById(R.id.private_btn_ok);
        if(Tools.isPad(mActivity)){
        	mOKBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
		mOKBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// On empty input, a dialog is shown and the page stays open with nothing saved.
				if (checkRegular()) {
					Tools.setServerAddr(mEdit.getText().toString());
					doBack();
				}
			}
		});
	}
	
	private boolean checkRegular() {
		boolean ret = true;
		
		String name = mEdit.getText().toString();
		// Only the empty string is rejected. A value of only spaces, such as " ", passes and is
		// saved.
		if(name == null || name.equals("")){
			Tools.showDialog(mActivity, mActivity.getString(R.string.info), mActivity.getString(R.string.private_addr_null));
			ret = false;
		}
		return ret;
	}
	
	public View getView() {
		return mView;
	}
	
	/**
	 * Always returns true after finishing the activity, whichever button called it.
	 */
	public boolean doBack() {
		mActivity.finish();
		return true;
	}
}
