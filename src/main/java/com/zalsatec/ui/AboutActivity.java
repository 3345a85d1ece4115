/*
 * Shows the about screen with the app version and a back control. The user-agreement button opens
 * the agreement page on the configured server in a viewer, unless the network type is 3, in which
 * case an info dialog appears instead.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.core.NetworkUtils;
import com.zalsatec.util.MimeIconResolver;
import com.zalsatec.util.ServerConfig;

public class AboutActivity extends Activity implements View.OnClickListener {

    private ImageView back = null;
    private TextView appVersion = null;
    private Button userProtocol = null;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.about_back) {
            finish();
        } else if (v.getId() == R.id.user_protocol) {
            // The page address is built from the configured server URL, so changing the server
            // also changes the page.
            if (NetworkUtils.getNetworkType(this) != 3) {
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerConfig.getInstance().getServerUrl() + "/agreement.html"));
                startActivity(updateIntent);
            } else {
                NetworkUtils.showDialog(this, getString(R.string.info), getString(R.string.error_catch));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
        this.back = (ImageView) this.findViewById(R.id.about_back);
        this.appVersion = (TextView) this.findViewById(R.id.app_version);
        this.userProtocol = (Button) this.findViewById(R.id.user_protocol);
        this.back.setOnClickListener(this);
        this.userProtocol.setOnClickListener(this);
        // The version name comes from MimeIconResolver and follows a fixed label.
        appVersion.setText("当前版本 " + MimeIconResolver.getVersionName(this));
    }


}
