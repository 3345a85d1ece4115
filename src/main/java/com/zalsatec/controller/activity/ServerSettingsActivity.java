/*
 * Edits and saves the server connection settings: a main server address, plus an optional
 * authentication service reached either by an address or by an enterprise code. initViews copies
 * the stored values from the ServerConfig singleton into the widgets and wires their listeners.
 * While the activity is resumed, a strong accelerometer reading shows the settings layout. Leaving
 * runs validateAndSave, which writes to ServerConfig only after its checks pass. In
 * enterprise-code mode an asynchronous lookup must succeed before the activity finishes; in the
 * other modes it finishes at once, after first opening the next screen when nobody is logged in.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchInfoByKeyTask;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ServerSettingsActivity extends BaseActivity {

	/**
	 * 显示服务器设置的布局
	 */
	private LinearLayout settingsLayout;

	/**
	 * Shared configuration store; initViews reads every widget value from it and validateAndSave
	 * writes them back.
	 */
	private ServerConfig prefs = ServerConfig.getInstance();
	private AppPreferences userConfig = AppPreferences.getInstance();

	/**
	 * Main server address input; it must match URL_PATTERN before it is saved.
	 */
	private EditText serviceAddressEidt;
	
	/**
	 * When checked, the auth radio group is shown and validateAndSave also checks the address or
	 * code field, depending on the selected radio.
	 */
	private ToggleButton attServiceToggle;
	private EditText attServiceAddressEdit;
	private EditText certificateCodeEdit;
	private RadioButton certificateAddressRadio;
	private RadioButton certificateCodeRadio;


	/**
	 * Inflates the layout before initViews, because initViews looks up views that only exist after
	 * setContentView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_server_setting);
		initViews();
	}

	private RadioGroup authRadioGroup;
	private ImageView backButton ;
	private View  resetButton  ;
	/**
	 * Also rerun by the reset button. This is harmless because views are looked up again and each
	 * set...Listener call replaces the previous listener rather than adding another.
	 */
	private void initViews() {
		settingsLayout = (LinearLayout)findViewById(R.id.ll_server_settings);
		serviceAddressEidt = (EditText)findViewById(R.id.edt_service_Address_Att);
		attServiceToggle = (ToggleButton) findViewById(R.id.sih_isuse_attService);
		certificateAddressRadio = (RadioButton)findViewById(R.id.rb_certificate_address);
		attServiceAddressEdit = (EditText)findViewById(R.id.et_attser_add);
		certificateCodeRadio = (RadioButton)findViewById(R.id.rb_certificate_code);
		certificateCodeEdit = (EditText)findViewById(R.id.et_certificate_code);
		authRadioGroup = (RadioGroup)findViewById(R.id.rg_enterprise_auth);
		backButton = (ImageView)findViewById(R.id.backward) ;
		resetButton  = findViewById(R.id.reset) ;

		serviceAddressEidt.setText(prefs.getServerAddress());
		// Without a login, the reset button and the certificate rows are hidden, so only the
		// server address and toggle sections stay reachable.
		if(!AppContext.isLogin) {
			resetButton.setVisibility(View.GONE);
			findViewById(R.id.certificate_text).setVisibility(View.GONE);
			findViewById(R.id.certificate_divider).setVisibility(View.GONE);
			findViewById(R.id.certificate_switcher).setVisibility(View.GONE);
			findViewById(R.id.certificate_divider2).setVisibility(View.GONE);
			findViewById(R.id.certificate_address).setVisibility(View.GONE);
		}
		attServiceToggle.setChecked(prefs.isAttServiceEnabled());
		certificateAddressRadio.setChecked(prefs.isCertificateByAddress());
		attServiceAddressEdit.setText(prefs.getAttServiceAddress());
		certificateCodeRadio.setChecked(!prefs.isCertificateByAddress());
		certificateCodeEdit.setText(prefs.getEnterpriseCode());
		setAuthGroupVisible(prefs.isAttServiceEnabled());
		// Only the field for the selected mode is editable: address mode enables the address edit,
		// and code mode enables the code edit.
		if(prefs.isCertificateByAddress()) {
			attServiceAddressEdit.setEnabled(true);
			certificateCodeEdit.setEnabled(false);
		} else {
			attServiceAddressEdit.setEnabled(false);
			certificateCodeEdit.setEnabled(true);
		}

		// Both radio listeners set the same pair of enabled states from their own checked flag, so
		// whichever fires last leaves the fields consistent with the selected mode.
		certificateAddressRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					attServiceAddressEdit.setEnabled(true);
					certificateCodeEdit.setEnabled(false);
				} else {
					attServiceAddressEdit.setEnabled(false);
					certificateCodeEdit.setEnabled(true);
				}
			}
		});
		certificateCodeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					attServiceAddressEdit.setEnabled(false);
					certificateCodeEdit.setEnabled(true);
				} else {
					attServiceAddressEdit.setEnabled(true);
					certificateCodeEdit.setEnabled(false);
				}
			}
		});
		
		attServiceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAuthGroupVisible(isChecked);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Restores the stored defaults and then reruns initViews, so the widgets show the values
		// now in ServerConfig.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.reset();
				initViews();
			}
		});
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden group also gives up its space in the layout.
	 */
	private void setAuthGroupVisible(boolean visible){
		if(visible){
			authRadioGroup.setVisibility(View.VISIBLE);
		}else{
			authRadioGroup.setVisibility(View.GONE);
		}
	}


	/**
	 * The shake listener is registered here and removed in onPause, so the sensor is only watched
	 * while the screen is in the foreground.
	 */
	protected void onResume() {
		super.onResume();
		this.registerShakeListener();
	}

	/**
	 * Last toast created by showToast; it is cancelled in onPause so it does not stay on screen
	 * after leaving.
	 */
	Toast toast;

	protected void onPause() {
		super.onPause();
		if (toast != null) {
			toast.cancel();
		}
		unregisterShakeListener();
	}

	/**
	 * 传感器管理
	 */
	private SensorManager sensorManager;
	private Sensor shakeSensor;
	private SensorEventListener shakeListener;

	/**
	 * 监听摇一摇过程
	 */
	private void registerShakeListener() {
		// Each call creates a new listener and stores it in shakeListener. unregisterShakeListener
		// removes only that stored instance, so calls must stay paired as onResume and onPause.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// 获得传感器类型
				int sensorType = event.sensor.getType();
				float[] values = event.values;
				// x轴
				float x = values[0];
				// y轴
				float y = values[1];
				// z轴
				float z = values[2];

				Log.e("sensor", "x:" + x + "y:" + y + "z:" + z);
				Log.i("sensor", "Math.abs(x):" + Math.abs(x) + "Math.abs(y):"
						+ Math.abs(y) + "Math.abs(z):" + Math.abs(z));
				// The threshold is 15 m/s² on any single axis. Gravity alone is about 9.8, so a
				// phone lying still does not trigger it. Example: x=3, y=16, z=9 passes because y
				// ≥ 15.
				if (sensorType == Sensor.TYPE_ACCELEROMETER) {
					if ((Math.abs(x) >= 15 || Math.abs(y) >= 15 || Math
							.abs(z) >= 15)) {
						Log.e("sensor", "检测到摇动");
						// Once shown, the layout is not hidden again by this listener.
						settingsLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

		};

		// 注册传感器(Register the listener)
		sensorManager.registerListener(shakeListener, shakeSensor,
				sensorManager.SENSOR_DELAY_NORMAL);

	}

	/**
	 * 取消监听
	 */
	private void unregisterShakeListener() {
		// Relies on registerShakeListener having run first, which the onResume and onPause order
		// guarantees, because sensorManager is only set there.
		sensorManager.unregisterListener(shakeListener);
	}



	@Override
	public void onBackPressed() {
		// On a failed save, validateAndSave has already shown a toast, and the activity stays
		// open. Result code 1301 is set whether or not the save succeeds.
		boolean isSaveResult = validateAndSave();
		setResult(1301);
		if(isSaveResult) {
			// Enterprise-code mode is excluded here because its callback opens the next screen
			// only after the lookup succeeds. Example: not logged in, toggle off → AuthActivity
			// when the address is non-empty.
			if(!AppContext.isLogin && !(prefs.isAttServiceEnabled() && !prefs.isCertificateByAddress())) {
				if(prefs.getServerAddress().isEmpty()) {
					startActivity(new Intent(this,ErweimaActivity.class));
				} else {
					startActivity(new Intent(this,AuthActivity.class));
				}
			}

			// In code mode, finishing waits for the callback; an error response leaves the
			// activity open so the user can correct the code.
			if(prefs.isAttServiceEnabled() && !prefs.isCertificateByAddress()) {
				//需要获取私有云地址
				FetchInfoByKeyTask task = new FetchInfoByKeyTask(prefs.getEnterpriseCode(), new FetchInfoByKeyTask.InfoCallback() {
					@Override
					public void onResult(int code, JSONObject jsonObject) {
						// Dismisses the progress shown before execute, for every response code.
						dismissProgress();
						if(code == 200) {
							String entServer = jsonObject.optString("ent_login_addr");
							if(!entServer.isEmpty() && entServer.charAt(entServer.length() -1) == '/') {
								entServer = entServer.substring(0, entServer.lastIndexOf("/"));
							}
							prefs.setEntLoginAddress(entServer);
							if(!AppContext.isLogin) {
								if(prefs.getServerAddress().isEmpty()) {
									startActivity(new Intent(ServerSettingsActivity.this,ErweimaActivity.class));
								} else {
									startActivity(new Intent(ServerSettingsActivity.this,AuthActivity.class));
								}
							}
							finish();
						} else {
							// Prefers the server's own message and falls back to a fixed string
							// when the response has none.
							String message = jsonObject.optString("message");
							if(!TextUtils.isEmpty(message)) {
								Toast.makeText(ServerSettingsActivity.this,message,Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(ServerSettingsActivity.this,R.string.get_enterprise_code_auth_error,Toast.LENGTH_SHORT).show();
							}

						}
					}
				});
				showProgress();
				AsyncOperationEngine.execute(task);
			} else {
				finish();
			}
		}
	}

	@Override
	public void finish() {
		// The slide animation applies to every finish, including the ones from the lookup
		// callback.
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	static final Pattern URL_PATTERN = Pattern.compile("^https?://[0-9a-zA-Z_\\.~\\-]+(:\\d+)?/?$");

	/**
	 * Returns true only when every active field is valid. The server address is written before the
	 * auth fields are checked, so it stays saved even when a later check returns false.
	 */
	boolean validateAndSave() {
		Editable text = this.serviceAddressEidt.getEditableText();
		String strings = text.toString();

		if (TextUtils.isEmpty(strings) || !URL_PATTERN.matcher(strings).matches()) {
			showToast(getString(R.string.illegal_server_address_format), Toast.LENGTH_SHORT);
			return false;
		}
		prefs.setServerAddress(strings);

		boolean attAuthChecked = attServiceToggle.isChecked();
		// With the toggle off, only the enabled flag is cleared; the stored mode, address and code
		// keep their earlier values.
		if(!attAuthChecked) {
			prefs.setAttServiceEnabled(attAuthChecked);
			return true;
		}

		String attAddress = attServiceAddressEdit.getEditableText().toString();
		String enterpriseCode = certificateCodeEdit.getEditableText().toString();

		// Only the field for the selected mode is validated, but the text of both fields is stored
		// below.
		if(certificateAddressRadio.isChecked()) {
			if (TextUtils.isEmpty(attAddress) || !URL_PATTERN.matcher(attAddress).matches()) {
				showToast(getString(R.string.illegal_ent_auth_format), Toast.LENGTH_SHORT);
				return false;
			}
		} else if (TextUtils.isEmpty(enterpriseCode)){
			showToast(getString(R.string.enterprise_code_is_null), Toast.LENGTH_SHORT);
			return false;
		}

		prefs.setAttServiceEnabled(attAuthChecked);
		prefs.setCertificateByAddress(certificateAddressRadio.isChecked());
		prefs.setAttServiceAddress(attAddress);
		prefs.setEnterpriseCode(enterpriseCode);
		return true;
	}

	void showToast(CharSequence text, int duration) {
		// Kept in a field so onPause can cancel it.
		toast = Toast.makeText(this, text, duration);
		toast.show();
	}


}
