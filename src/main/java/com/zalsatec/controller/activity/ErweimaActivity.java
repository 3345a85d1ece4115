/*
 * Shows a help page with two buttons: one opens ServerSettingsActivity for manual setup, the other
 * shows a dialog that then launches CaptureActivity for a result with SCAN_CODE. The scan result
 * is parsed as JSON; a non-empty "host" is saved to ServerConfig, and a success dialog then opens
 * AuthActivity and closes this screen. A missing result, malformed JSON or an empty host shows an
 * error dialog whose button only dismisses it. showErweimaDialog both informs the user and, when
 * goToNext is set, starts the next screen.
 */
package com.zalsatec.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.dialog.ResDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ErweimaActivity extends BaseKickActivity implements
		View.OnClickListener {
	/**
	 * pages is sized from this array, so each drawable added here becomes one more page.
	 */
	private static final int[] helpImages = { R.drawable.help_phone_4 };

	private ViewPager viewPager;
	public static final int SCAN_CODE = 1;

	private View[] pages = new View[helpImages.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		for (int i = 0; i < pages.length; i++) {
			View view = View.inflate(this, R.layout.layout_erweima, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView);
			imageView.setImageResource(helpImages[i]);
			// Only the last page gets the scan and manual buttons wired to this activity.
			if (i == pages.length - 1) {
				Button scan_erweima = (Button) view
						.findViewById(R.id.scan_erweima);
				scan_erweima.setOnClickListener(this);
				Button manual_operation = (Button) view
						.findViewById(R.id.manual_operation);
				manual_operation.setOnClickListener(this);
			}
			pages[i] = view;
		}
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page view serves as its own key, because instantiateItem returns the view
				// itself.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// The view is removed from the container but kept in pages, so instantiateItem can
				// add the same view again.
				container.removeView(pages[position]);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = pages[position];
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				container.addView(view, param);
				return view;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.manual_operation:
			Intent intent = new Intent(ErweimaActivity.this,
					ServerSettingsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			// This screen closes after starting the settings screen, so going back from settings
			// does not return here.
			finish();
			break;
		case R.id.scan_erweima:
			showErweimaDialog(getString(R.string.erweima_information), true,
					false, CaptureActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_CODE) {
			if (resultCode == RESULT_OK) {
				String qrInfo = data.getStringExtra("scan_result");
				try {
					// A null extra is turned into a JSONException so that it takes the same error
					// path as malformed JSON.
					if (qrInfo == null) {
						throw new JSONException("scan result is null");
					}
					JSONObject jsonObject = new JSONObject(qrInfo);
					// getString throws when "host" is absent, which also ends in the catch block.
					String host = jsonObject.getString("host");
					if (!StringUtils.isEmpty(host)) {
						ServerConfig.getInstance().setHost(host);
						showErweimaDialog(getString(R.string.erweima_success),
								true, true, AuthActivity.class);
					} else {
						showErweimaDialog(getString(R.string.erweima_error),
								false, false, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErweimaDialog(getString(R.string.erweima_error), false,
							false, null);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled scan shows the no-information dialog; result codes other than OK and
				// CANCELED show nothing.
				showErweimaDialog(getString(R.string.erweima_noinformation),
						false, false, null);
			}
		}
	}

	public void showErweimaDialog(String information, final boolean goToNext,
			final boolean needFinish, final Class<?> goToClass) {
		ResDialog.Builder builder = new ResDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage(information);
		builder.setPositiveButton(R.string.dialog_known,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// With goToNext false, the button only dismisses the dialog. Every screen
						// started here uses SCAN_CODE as its request code, including AuthActivity.
						if (goToNext) {
							Intent intent = new Intent(ErweimaActivity.this,
									goToClass);
							startActivityForResult(intent, SCAN_CODE);
							if (needFinish) {
								finish();
							}
						}
					}
				});

		builder.create().show();
	}

}
