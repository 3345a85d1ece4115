/*
 * Lets the user pick between no password and a password for a share link, starting from the
 * password and force flag in the intent. Two text views act as a radio pair: passwordEnabled holds
 * the choice, and the check drawables and the edit field's enabled state follow it. Back, from the
 * toolbar or the system, validates the choice and returns the password, or an empty string for
 * none, in a result intent before finishing.
 */
package com.zalsatec.controller.activity.link;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.helper.StringUtils;

public class PasswordSettingActivity extends BaseKickActivity {

    private EditText passwordEdit;
    private TextView noPasswordText;
    private TextView passwordText;
    /**
     * True while the password option is selected; onBackPressed reads it to decide whether the
     * field's text is returned.
     */
    private boolean passwordEnabled = false;
    private ImageView backImageView;
    private String password;
    /**
     * When true, the no-password option is disabled so a password has to be kept.
     */
    private Boolean forcePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_password_setting);

        Intent intent = getIntent();
        forcePassword = intent.getBooleanExtra("box_intent_link_password_setting_isforcepassword", false);
        password = intent.getStringExtra("box_intent_link_password_setting_password");
        initViews();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(R.string.link_title_password_setting);
        noPasswordText = (TextView) findViewById(R.id.tv_no_password);
        passwordText = (TextView) findViewById(R.id.tv_password);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        // Forced mode selects the password option whatever the incoming password is, even null or
        // empty; disabling noPasswordText keeps its click listener from running.
        if (forcePassword) {
            passwordEnabled = true;
            noPasswordText.setEnabled(false);
            setUnchecked(noPasswordText);
            setChecked(passwordText);
            passwordEdit.setText(password);
            passwordEdit.setEnabled(true);
        } else {
            noPasswordText.setEnabled(true);
            // Otherwise the starting choice follows the incoming password, where null or empty
            // means no password.
            if (StringUtils.isEmpty(password)) {
                setUnchecked(passwordText);
                setChecked(noPasswordText);
                passwordEdit.setEnabled(false);
                passwordEnabled = false;
            } else {
                setUnchecked(noPasswordText);
                setChecked(passwordText);
                passwordEdit.setText(password);
                passwordEdit.setEnabled(true);
                passwordEnabled = true;
            }
        }
        noPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching to no password leaves the text in the disabled field, so picking
                // password again brings it back.
                if (passwordEnabled) {
                    passwordEnabled = false;
                    setUnchecked(passwordText);
                    setChecked(noPasswordText);
                    passwordEdit.setEnabled(false);
                }
            }
        });

        passwordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!passwordEnabled) {
                    setUnchecked(noPasswordText);
                    setChecked(passwordText);
                    passwordEdit.setEnabled(true);
                    // An empty field is filled with StringUtils.randomLetters and the cursor moved
                    // to its end, so the option starts with a value the user can keep or edit.
                    if (StringUtils.isEmpty(passwordEdit.getText().toString())) {
                        passwordEdit.setText(StringUtils.randomLetters());
                        passwordEdit.setSelection(passwordEdit.getText().length());
                    }
                    passwordEnabled = true;
                }
            }
        });

    }

    /**
     * Draws the checkbox image at its natural size to the left of the text; setCompoundDrawables
     * shows nothing unless the bounds are set first.
     */
    private void setCheckDrawable(int id, TextView textView) {
        Drawable drawable = AppContext.getInstance().getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    private void setUnchecked(TextView textView) {
        setCheckDrawable(R.drawable.item_privilege_detail_checkbox_normal, textView);
    }

    private void setChecked(TextView textView) {
        setCheckDrawable(R.drawable.item_privilege_detail_checkbox_selected, textView);
    }

    @Override
    public void onBackPressed() {
        // An enabled but empty password keeps the screen open with a toast. Otherwise the
        // password, or an empty string when none is chosen, goes back under the same key the
        // incoming password used.
        String editPassword = "";
        if (passwordEnabled) {
            editPassword = passwordEdit.getText().toString();
            if (StringUtils.isEmpty(editPassword)) {
                Toast.makeText(PasswordSettingActivity.this, R.string.password_cant_be_null, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        Intent passwordIntent = new Intent();
        passwordIntent.putExtra("box_intent_link_password_setting_password", editPassword);
        // The result code is RESULT_CANCELED even on a valid choice; the value travels only in the
        // extra.
        setResult(Activity.RESULT_CANCELED, passwordIntent);
        finish();
    }
}
