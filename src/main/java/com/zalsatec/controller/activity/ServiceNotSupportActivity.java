/*
 * Shows a fixed layout and adds no behaviour beyond what BaseKickActivity provides.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

public class ServiceNotSupportActivity extends BaseKickActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_service_not_support);
	}

}
