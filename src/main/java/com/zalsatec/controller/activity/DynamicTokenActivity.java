/*
 * Shows a one-time token from AppContext.generateOTP together with a countdown of seconds until
 * the next token. A Handler drives the countdown by reposting message 1 to itself once a second,
 * and onDestroy removes any pending message 1 so the loop stops with the screen.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

public class DynamicTokenActivity extends BaseKickActivity implements
		View.OnClickListener {
	private ImageView backButton = null;
	private TextView tokenView = null;
	private TextView validTimeView = null;
	private int countdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_token);
		backButton = (ImageView) this.findViewById(R.id.turn_back);
		tokenView = (TextView) this.findViewById(R.id.dynamic_token);
		validTimeView = (TextView) this.findViewById(R.id.valid_time);
		backButton.setOnClickListener(this);
		countdown = 60;
		validTimeView.setText(countdown + " s");
		refreshToken();
		// Starts the loop; every later tick is scheduled by the handler itself.
		timerHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.turn_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Without this, the self-reposting message would keep firing after the activity is
		// destroyed.
		timerHandler.removeMessages(1);
		super.onDestroy();
	}

	private void refreshToken() {
		String dynamicToken = AppContext.getInstance().generateOTP();
		tokenView.setText(dynamicToken);
	}

	// ticks once a second; a new token is generated when the countdown runs out
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// The count runs from 60 down to 0 and resets on the following tick, so each token
				// stays on screen for 61 ticks of about one second.
				if (countdown > 0) {
					countdown--;
					validTimeView.setText(countdown + " s");
				} else {
					countdown = 60;
					validTimeView.setText(countdown + " s");
					refreshToken();
				}
				timerHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};
}
