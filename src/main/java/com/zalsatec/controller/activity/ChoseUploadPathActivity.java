/*
 * Lets the user pick one of the cloud spaces as an upload target and returns the folder chosen on
 * the next screen to its own caller. Each entry opens ShareUploadPositionActivity with the
 * matching path type and a flag marking the request as choosing an upload path. onActivityResult
 * passes any returned data straight back with result code 0 and closes.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.util.ArrayList;

public class ChoseUploadPathActivity extends BaseFragmentActivity {
    private final int modeUpload = 0;
    private final int modeShare = 1;
    private final int modePick = 2;

    private View diskLayout = null;
    private View personalFileLayout = null;
    private View personalShareLayout = null;
    private View receivedShareLayout = null;
    private ImageView backButton = null;
    private TextView titleView = null;
    private TextView diskLabel;
    private TextView personalFileLabel;

    private ArrayList<File> localFiles = new ArrayList<File>();

    private AppPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_file_type);
        session = AppPreferences.getInstance();
        getIntent();

        diskLayout = findViewById(R.id.chose_disk);
        diskLayout.setVisibility(View.VISIBLE);
        diskLabel = (TextView) findViewById(R.id.tv_chose_disk);
        diskLabel.setText(AppPreferences.getInstance().getSpaceName());
        personalFileLayout = findViewById(R.id.chose_personalfile);
        personalFileLabel = (TextView) findViewById(R.id.tv_chose_personalfile);
        personalFileLabel.setText(AppPreferences.getInstance().getPersonalSpaceName());
        personalShareLayout = findViewById(R.id.chose_personalshare);
        receivedShareLayout = findViewById(R.id.chose_receivedshare);
        receivedShareLayout.setVisibility(View.VISIBLE);

        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.activity_title);

        // The admin role hides the personal file, personal share and received share entries,
        // leaving only the disk entry; an empty role hides nothing.
        if (!session.getUserRole().isEmpty()) {
            if ("admin".equals(session.getUserRole())) {
                personalFileLayout.setVisibility(View.GONE);
                personalShareLayout.setVisibility(View.GONE);
                receivedShareLayout.setVisibility(View.GONE);
            }
        }

        diskLayout.setOnClickListener(this);
        personalFileLayout.setOnClickListener(this);
        personalShareLayout.setOnClickListener(this);
        receivedShareLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        titleView.setText(R.string.chose_upload_position);
    }

    @Override
    public void onClick(View v) {
        // Each entry maps to a fixed path type string: ent for the disk, self for personal files,
        // share_out for the personal share entry and share_in for the received share entry.
        switch (v.getId()) {
            case R.id.back:
              finish();
                break;
            case R.id.chose_disk:
                toChoseUploadPosition("ent");
                break;
            case R.id.chose_personalfile:
                toChoseUploadPosition("self");
                break;
            case R.id.chose_personalshare:
                toChoseUploadPosition("share_out");
                break;
            case R.id.chose_receivedshare:
                toChoseUploadPosition("share_in");
                break;
        }
    }

    /**
     * Starts the position screen for a result with request code 0, sending the path type together
     * with box_intent_is_chose_upload_path set to true.
     */
    public void toChoseUploadPosition(String pathType) {
        Intent intent = new Intent(this, ShareUploadPositionActivity.class);
        intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", pathType);
        intent.putExtra("box_intent_is_chose_upload_path", true);
        startActivityForResult(intent,0);
    }

    /**
     * Request and result codes are not checked: any returned intent is forwarded with result code
     * 0, and a null intent keeps this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            setResult(0, data);
            finish();
        }
    }
}
