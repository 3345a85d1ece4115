/*
 * Screen shown for an unusable QR code that lets the user scan again. The rescan button starts
 * CaptureActivity with request code 16. A returned scan is parsed as JSON, and its tfa_sid and
 * challenge are passed to ConfirmLoginActivity, after which this screen closes.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码无效界面.
 */
public class InvalidQRCodeActivity extends BaseKickActivity implements
        View.OnClickListener {

    private Button scanAgainButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_invalid_qr_code);

        scanAgainButton = (Button) this.findViewById(R.id.scan_again);
        scanAgainButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_again) {
            // 重新点击扫一扫.
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 16);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent is processed whatever its result code. A null or unparsable scan
        // result is only logged, and this screen stays open for another try.
        if (16 == requestCode && data != null) {
            String scanResult = data.getStringExtra("scan_result");
            Log.e("SCANNER", "scan result: " + scanResult);

            JSONObject result = null;

            try {
                if (scanResult == null) {
                    throw new JSONException("scan result is null");
                }
                result = new JSONObject(scanResult);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Missing keys do not stop the hand-off; the confirm screen receives whatever
            // optString yields for them.
            String tfa_sid = result.optString("tfa_sid");
            String challenge = result.optString("challenge");

            Intent confirm = new Intent(this, ConfirmLoginActivity.class);
            confirm.putExtra("authType", AppConstants.modeS);
            confirm.putExtra("sid", tfa_sid);
            confirm.putExtra("challenge", challenge);
            startActivity(confirm);

            // Finishing removes this screen, so going back from the confirmation does not return
            // to it.
            finish();
        }
    }
}
