/*
 * Launch screen that runs InitUtils first. It then sends the first launch to HelpActivity and
 * records it as done, or sends later launches to AuthActivity. It finishes itself so that back
 * does not return to it.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsatec.R;
import com.zalsatec.core.ConfigManager;
import com.zalsatec.util.InitUtils;

public class AppStart extends Activity {

	public ConfigManager settings = ConfigManager.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		InitUtils.init(this);
		if(settings.isFirstLaunch()){
			startActivity(new Intent(this,HelpActivity.class));
			settings.setFirstLaunchDone();
		}else{
			startActivity(new Intent(this,AuthActivity.class));
		}
		this.finish();
	}
}
