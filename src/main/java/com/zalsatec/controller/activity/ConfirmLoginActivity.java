/*
 * Confirms or cancels a QR-code login, in one of two modes chosen by the "authType" extra. In
 * modeR, confirm and cancel send the sid, a code generated from the challenge, and the action
 * through CopyTask, and a confirm shows a success or failure toast. In modeS, the challenge is
 * submitted through DeleteTask on creation, and the buttons go through MoveTask. A one-shot timer
 * swaps the buttons for an expired notice and a rescan button. A successful rescan switches to
 * modeS with the scanned sid and challenge and shows the buttons again.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.CopyTask;
import com.zalsatec.network.request.DeleteTask;
import com.zalsatec.network.request.MoveTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmLoginActivity extends BaseKickActivity implements
		View.OnClickListener {

	private Button confirmButton = null;
	private Button cancelButton = null;
	private Button rescanButton = null;
	private TextView expiredCodeText = null;
	/**
	 * Filled from the intent or from a rescanned QR code. sendAuthAction reads these fields, while
	 * sendLoginAction rereads the intent.
	 */
	private String sid;
	private String challenge;
	private int authType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_confirm_login);

		this.confirmButton = (Button) this.findViewById(R.id.confirm_login);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_login);
		this.rescanButton = (Button) this.findViewById(R.id.rescan);
		this.expiredCodeText = (TextView) this.findViewById(R.id.expired_code);

		this.confirmButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.rescanButton.setOnClickListener(this);

		// A missing extra defaults to modeR.
		authType = getIntent().getIntExtra("authType", AppConstants.modeR);
		if (authType == AppConstants.modeS) {
			submitChallenge();
		}

		// 超时后隐藏确认按钮
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				showButtons(false);
			}
		}, AppConstants.millisPerMinute);

	}

	/**
	 * Confirm and cancel send their request and finish immediately, without waiting for the
	 * response. Rescan returns early so the activity stays alive to receive request code 16.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_login) {
			if (authType == AppConstants.modeR) {
				sendLoginAction("confirm");
			}else{
				sendAuthAction("confirm");
			}
		} else if (v.getId() == R.id.cancel_login) {
			if (authType == AppConstants.modeR) {
				sendLoginAction("cancel");
			}else{
				sendAuthAction("cancel");
			}
		} else if (v.getId() == R.id.rescan) {

			Intent i = new Intent(this, CaptureActivity.class);
			startActivityForResult(i, 16);
			return;
		}
		this.finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 16 with data is handled. A null scan result takes the same path as
		// malformed JSON: the invalid-code screen opens and this activity finishes.
		if (16 == requestCode && data != null) {

			String qrResult = data
					.getStringExtra("scan_result");

			Log.e("SCANNER", "scan result received");

			JSONObject json = null;
			try {
				if (qrResult == null) {
					throw new JSONException("scan result is null");
				}
				json = new JSONObject(qrResult);

			} catch (JSONException e) {

				Intent invalidQRCodeActivity = new Intent(this,
						InvalidQRCodeActivity.class);
				this.startActivity(invalidQRCodeActivity);
				e.printStackTrace();
				this.finish();
				return;
			}

			// Every valid scan switches to modeS. optString keeps missing keys from throwing.
			authType=AppConstants.modeS;
			sid = json.optString("tfa_sid");
			challenge = json.optString("challenge");
			showButtons(true);
		}
	}

	private void showButtons(boolean isValid) {

		if (isValid) {

			this.confirmButton.setVisibility(View.VISIBLE);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.expiredCodeText.setVisibility(View.GONE);
			this.rescanButton.setVisibility(View.GONE);
		} else {

			this.confirmButton.setVisibility(View.GONE);
			this.cancelButton.setVisibility(View.GONE);
			this.expiredCodeText.setVisibility(View.VISIBLE);
			this.rescanButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs only when the intent carries a challenge. The response is ignored.
	 */
	private void submitChallenge() {// s验证

		sid = getIntent().getStringExtra("sid");
		challenge = getIntent().getStringExtra("challenge");
		if (challenge != null) {
			// 开启网络
			String code = AppContext.getInstance().generateChallengeCode(
					challenge);

			AsyncOperationEngine.execute(new DeleteTask(sid, code,
					new DeleteTask.DeleteCallback() {

						@Override
						public void onResult(int statusCode, JSONObject data) {
						}
					}));
		}

	}

	// 二维码扫码登录确认，取消的api调用
	private void sendLoginAction(final String action) {// r登录

		// sid and challenge are reread from the intent on each call. For "cancel" the callback
		// returns without a toast; for "confirm" only status 200 counts as success.
		sid = getIntent().getStringExtra("sid");
		challenge = getIntent().getStringExtra("challenge");
		if (challenge != null) {
			// 开启网络
			String code = AppContext.getInstance().generateChallengeCode(
					challenge);

			AsyncOperationEngine.execute(new CopyTask(sid, code, action,
					new CopyTask.CopyCallback() {

						@Override
						public void onResult(int statusCode, JSONObject data) {
							if (action.equals("cancel")) {
								return;
							}
							if (statusCode == 200) {
								Toast.makeText(ConfirmLoginActivity.this,
										R.string.confirm_login_success,
										Toast.LENGTH_SHORT).show();

							} else {
								Toast.makeText(ConfirmLoginActivity.this,
										R.string.confirm_login_failed,
										Toast.LENGTH_SHORT).show();

							}
						}
					}));
		}

	}

	/**
	 * Uses the sid and challenge fields, set either by submitChallenge or by a rescan. Nothing is
	 * sent when no challenge is known, and the response is ignored.
	 */
	private void sendAuthAction(final String action) {// s验证

		if (challenge != null) {
			// 开启网络
			String code = AppContext.getInstance().generateChallengeCode(
					challenge);

			AsyncOperationEngine.execute(new MoveTask(sid, code, action,
					new MoveTask.MoveCallback() {

						@Override
						public void onResult(int statusCode, JSONObject data) {
						}
					}));
		}

	}
}
