/*
 * Handles the first step of choosing a move or copy destination. It shows the storage areas and
 * opens MoveOrCopyPositionActivity with a path type for the area tapped, passing through the
 * move/copy flags and both files. When that activity returns, the chosen destination is passed
 * back to this screen's caller under a result code chosen by the item flags. Any returned result
 * closes this screen.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.helper.AppPreferences;

/**
 * 选择移动或复制的目标位置类型
 */
public class ChoseFileTypeActivity extends BaseFragmentActivity {

    private View diskView = null;
    private TextView diskText = null;
    private View personalFileView = null;
    private TextView personalFileText = null;
    private View personalShareView = null;
    private View receivedShareView = null;
    private ImageView backView = null;
    private TextView titleView = null;

    /**
     * Picks the screen title and the request code, 5 for move and 8 for copy.
     */
    private boolean isMove = false;

    /**
     * isItemMove and isItemCopy only decide which result code is passed back in onActivityResult.
     */
    private boolean isItemMove = false;

    private boolean isItemCopy = false;

    //原始文件
    private FileEntity sourceFile = null;
    //操作对象
    private FileEntity operationFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_file_type);

        diskView = findViewById(R.id.chose_disk);
        diskView.setVisibility(View.VISIBLE);
        diskText = (TextView) findViewById(R.id.tv_chose_disk);
        diskText.setText(AppPreferences.getInstance().getSpaceName());

        personalFileView = findViewById(R.id.chose_personalfile);
        personalFileText = (TextView) findViewById(R.id.tv_chose_personalfile);
        personalFileText.setText(AppPreferences.getInstance().getPersonalSpaceName());

        personalShareView = findViewById(R.id.chose_personalshare);
        receivedShareView = findViewById(R.id.chose_receivedshare);
        receivedShareView.setVisibility(View.VISIBLE);

        backView = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.activity_title);

        diskView.setOnClickListener(this);
        personalFileView.setOnClickListener(this);
        personalShareView.setOnClickListener(this);
        receivedShareView.setOnClickListener(this);
        backView.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        isMove = extras.getBoolean("isMove");
        isItemMove = extras.getBoolean("isItemMove");
        isItemCopy = extras.getBoolean("isItemCopy");
        sourceFile = (FileEntity) getIntent().getSerializableExtra(
                "com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE");
        operationFile = (FileEntity) getIntent().getSerializableExtra(
                "com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE");
        if (isMove) {
            titleView.setText(R.string.chose_move_position);
        } else {
            titleView.setText(R.string.chose_copy_position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.chose_disk:
                // Each area maps to a fixed path type string ("ent", "self", "share_out",
                // "share_in") and logs a move/copy analytics event.
                toMoveCopyList(isMove, sourceFile, "ent");
                LogUploader.reportEvent(getString(R.string.category_move_copy),
                        getString(R.string.action_move_copy_disk), getString(R.string.content_file_or_directory));
                break;
            case R.id.chose_personalfile:
                toMoveCopyList(isMove, sourceFile, "self");
                LogUploader.reportEvent(getString(R.string.category_move_copy),
                        getString(R.string.action_move_copy_self), getString(R.string.content_file_or_directory));
                break;
            case R.id.chose_personalshare:
                toMoveCopyList(isMove, sourceFile, "share_out");
                LogUploader.reportEvent(getString(R.string.category_move_copy),
                        getString(R.string.action_move_copy_share_out), getString(R.string.content_file_or_directory));
                break;
            case R.id.chose_receivedshare:
                toMoveCopyList(isMove, sourceFile, "share_in");
                LogUploader.reportEvent(getString(R.string.category_move_copy),
                        getString(R.string.action_move_copy_share_in), getString(R.string.content_file_or_directory));
                break;
        }
    }

    /**
     * 跳转到移动或复制列表界面
     */
    public void toMoveCopyList(boolean isMove, FileEntity sourceFile, String pathType) {
        Intent intent = new Intent(this, MoveOrCopyPositionActivity.class);
        intent.putExtra("isMove", isMove);
        intent.putExtra("isItemMove", isItemMove);
        intent.putExtra("isItemCopy", isItemCopy);
        intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", pathType);
        intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", sourceFile);
        intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", operationFile);
        // onActivityResult does not check these request codes; only the result code sent back
        // decides what is returned.
        if (isMove) {
            startActivityForResult(intent, 5);
        } else {
            startActivityForResult(intent, 8);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no returned data, no result is set, but the activity still finishes below.
        if (data != null) {
            FileEntity fileEntity = (FileEntity) data.getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION");
            Intent intent = new Intent();
            intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION", fileEntity);
            // The list may answer 6 or 85; either one is re-sent as 6, or as 85 when isItemMove is
            // set. For example, a returned 6 with isItemMove true is passed up as 85. Copy codes 8
            // and 136 are handled the same way with isItemCopy; any other code sets no result.
            if (6 == resultCode || 85 == resultCode) {
                if (!isItemMove) {
                    setResult(6, intent);
                } else {
                    setResult(85, intent);
                }
            } else if (8 == resultCode || 136 == resultCode) {
                if (!isItemCopy) {
                    setResult(8, intent);
                } else {
                    setResult(136, intent);
                }
            }
        }
        // Finishing after every return means that leaving the position list also closes this
        // picker.
        finish();
    }
}
