/*
 * Offers internal storage (the first mount point) and an SD card (the second). The chosen mount
 * point is forwarded with its is_sdcard flag and the remote_url extra to the upload or the
 * download folder picker, depending on the is_upload extra. Each choice is checked for presence
 * and mount state first, with a toast on failure, and onCreate hides the buttons for absent mount
 * points.
 */
package com.zalsatec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.util.StorageUtils;
import com.zalsatec.ui.base.BaseFragmentActivity;

import java.util.List;

public class ChoseSdCardOrMemoryActivity extends BaseFragmentActivity {
    private View memory = null;
    private View sdcard = null;
    private ImageView back = null;
    private TextView title = null;
    private List mountPoints;
    private String remoteUrl;
    private boolean isUpload = false;

    @Override
    public void onClick(View view) {
        // Any click that passes its checks ends in finish below, and so does the back control
        // through the default branch; a failed check returns early and keeps the screen open.
        switch (view.getId()) {
            case R.id.chose_memory:
                if (mountPoints.isEmpty()) {
                    Toast.makeText(context, "未找到内置存储设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                String mountPointRoot = (String) mountPoints.get(0);
                if (!StorageUtils.isMounted(this, mountPointRoot)) {
                    Toast.makeText(context, "手机存储未就绪", Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle mBundle = new Bundle();
                mBundle.putBoolean("is_sdcard", false);
                mBundle.putString("remote_url", remoteUrl);
                mBundle.putString("mount_point", mountPointRoot);
                if (isUpload) {
                    openActivity(ChoseUploadPositionActivity.class, mBundle);
                } else {
                    openActivity(ChoseDownloadPositionActivity.class, mBundle);
                }
                break;
            case R.id.chose_sdcard:
                // The card needs at least two mount points, because it is taken from index 1.
                if (mountPoints.isEmpty() || mountPoints.size() < 2) {
                    Toast.makeText(context, "未找到存储卡", Toast.LENGTH_SHORT).show();
                    return;
                }
                String mountPointSdCard = (String) mountPoints.get(1);
                if (!StorageUtils.isMounted(this, mountPointSdCard)) {
                    Toast.makeText(context, "存储卡未就绪", Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("is_sdcard", true);
                bundle.putString("remote_url", remoteUrl);
                bundle.putString("mount_point", mountPointSdCard);
                if (isUpload) {
                    openActivity(ChoseUploadPositionActivity.class, bundle);
                } else {
                    openActivity(ChoseDownloadPositionActivity.class, bundle);
                }
                break;
            default:
                break;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chose_sdcard_or_memory);
        // Order matters: index 0 is treated as internal storage and index 1 as the card.
        mountPoints = StorageUtils.getMountPoints(this);
        this.memory = this.findViewById(R.id.chose_memory);
        this.sdcard = this.findViewById(R.id.chose_sdcard);
        this.back = (ImageView) this.findViewById(R.id.back);
        this.title = (TextView) this.findViewById(R.id.title);
        // With no mount points both choices are hidden; with one, only the card is hidden.
        if (mountPoints.isEmpty()) {
            memory.setVisibility(View.GONE);
            sdcard.setVisibility(View.GONE);
        } else if (mountPoints.size() == 1) {
            sdcard.setVisibility(View.GONE);
        }
        this.memory.setOnClickListener(this);
        this.sdcard.setOnClickListener(this);
        this.back.setOnClickListener(this);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras must be non-null here, so the caller has to pass extras such as is_upload.
        isUpload = bundle.getBoolean("is_upload");

        Intent intents = getIntent();
        remoteUrl = intents.getStringExtra("remote_url");

        if (isUpload) {
            title.setText("选择上传文件位置");
        }
    }
}
