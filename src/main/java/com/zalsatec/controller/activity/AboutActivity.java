/*
 * Shows the about screen: the version label is the current-version string with the name from
 * FileUtils.getVersionName appended, the back icon closes the screen, and the user-protocol button
 * opens UserAgreementActivity. onCreate registers this activity as click listener for both views,
 * and onClick tells them apart by view id.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.FileUtils;

public class AboutActivity extends BaseKickActivity implements View.OnClickListener {

    private ImageView backButton = null;
    private TextView versionText = null;
    private Button userProtocolButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);

        this.backButton = (ImageView) this.findViewById(R.id.about_back);
        this.versionText = (TextView) this.findViewById(R.id.app_version);
        this.userProtocolButton = (Button) this.findViewById(R.id.user_protocol);

        this.backButton.setOnClickListener(this);
        this.userProtocolButton.setOnClickListener(this);
        // The label is built by plain concatenation, so any space between the caption and the
        // version number has to come from the string resource.
        this.versionText.setText(getString(R.string.setting_current_version) + FileUtils.getVersionName(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId()== R.id.about_back){
            this.finish();
            return;
        }

        if (v.getId() == R.id.user_protocol){
            Intent intent = new Intent(this, UserAgreementActivity.class);
            this.startActivity(intent);
        }
    }
}
