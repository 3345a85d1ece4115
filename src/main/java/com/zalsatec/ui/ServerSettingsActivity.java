/*
 * Edits the main server address and an optional second service address stored in the ServerConfig
 * singleton. The fields are loaded from the config when the activity is created and again after a
 * reset. Both the on-screen back button and the system back button validate and save before
 * leaving, and the screen stays open while any address is invalid.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatec.R;
import com.zalsatec.core.ServerConfig;

import java.util.regex.Pattern;

public class ServerSettingsActivity extends Activity {
    /**
     * This accepts only http or https followed by a host of letters, digits, underscore, dot,
     * tilde or hyphen, an optional numeric port and at most one trailing slash. Anything with a
     * path after the slash fails.
     */
    static final Pattern URL_PATTERN = Pattern
            .compile("^https?://[0-9a-zA-Z_\\.~\\-]+(:\\d+)?/?$");

    private EditText addressInput;
    private ToggleButton attToggle;
    private EditText attAddressInput;
    private View resetButton;
    private ImageView backButton;
    private Toast toast;

    /**
     * The shared singleton; values written here are seen by the rest of the app.
     */
    ServerConfig settings = ServerConfig.getInstance();

    /**
     * The second address is editable only while its toggle is on.
     */
    final void setAttAddressEnabled(boolean enabled) {
        if (enabled) {
            attAddressInput.setEnabled(true);
        } else {
            attAddressInput.setEnabled(false);
        }
    }

    final void initViews() {
        addressInput = (EditText) findViewById(R.id.edt_service_Address_Att);
        attToggle = (ToggleButton) findViewById(R.id.sih_isuse_attService);
        attAddressInput = (EditText) findViewById(R.id.et_attser_add);
        backButton = (ImageView) findViewById(R.id.backward);
        resetButton = findViewById(R.id.reset);

        addressInput.setText(settings.getServerUrl());
        attToggle.setChecked(settings.isAttServiceEnabled());
        attAddressInput.setText(settings.getAttServiceUrl());
        setAttAddressEnabled(settings.isAttServiceEnabled());

        attToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAttAddressEnabled(isChecked);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays on this screen while validation fails, so the toast that was shown
                // explains why.
                if (validateAndSave()) {
                    finish();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After the config resets, every control is reloaded from it so the screen matches
                // the stored values.
                settings.reset();
                addressInput.setText(settings.getServerUrl());
                attToggle.setChecked(settings.isAttServiceEnabled());
                attAddressInput.setText(settings.getAttServiceUrl());
                setAttAddressEnabled(settings.isAttServiceEnabled());
            }
        });
    }

    void showToast(CharSequence text, int duration) {
        // The last toast is kept so onPause can cancel it.
        toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * The main address is saved as soon as it passes, even if the second address then fails. The
     * enabled flag and second URL are saved together only when the second URL is valid. Turning
     * the toggle off saves the disabled state but leaves the stored URL as it was.
     */
    boolean validateAndSave() {
        boolean validation = true;

        String value = addressInput.getEditableText().toString();
        if (TextUtils.isEmpty(value) || !URL_PATTERN.matcher(value).matches()) {
            showToast("服务器地址格式", Toast.LENGTH_SHORT);
            validation = false;
        } else {
            settings.setServerUrl(value);

            boolean workgroupToggle = attToggle.isChecked();
            if (workgroupToggle) {
                value = attAddressInput.getEditableText().toString();
                if (TextUtils.isEmpty(value)
                        || !URL_PATTERN.matcher(value).matches()) {
                    showToast("企业认证地址格式错误", Toast.LENGTH_SHORT);
                    validation = false;
                } else {
                    settings.setAttServiceEnabled(workgroupToggle);
                    settings.setAttServiceUrl(value);
                }
            } else {
                settings.setAttServiceEnabled(workgroupToggle);
            }
        }

        return validation;
    }

    @Override
    public void finish() {
        super.finish();
        // Adds the slide transition to every finish, including the back paths.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (validateAndSave()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_server_setting);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any toast still showing so it does not stay up after the screen leaves.
        if (toast != null) {
            toast.cancel();
        }
    }
}
