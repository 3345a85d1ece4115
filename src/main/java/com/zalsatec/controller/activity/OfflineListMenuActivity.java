/*
 * Builds the pull-down operation menu for an offline file entry from three intent extras: the name
 * to show, whether updating is allowed and whether the entry is a directory. Entries are appended
 * to mDatas in a fixed order: open with another app for non-directories, original picture when the
 * name is an image file, update when allowed, and always cancel offline. displayMenu is then
 * called to show them.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.zalsatec.R;
import com.zalsatec.model.PullDownMenuItem;
import com.zalsatec.util.FileTypeUtils;

public class OfflineListMenuActivity extends BaseOperationMenuActivity {

    private String fileName;
    private boolean canUpdate;
    private boolean isDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileName = this.getIntent().getStringExtra("box_intent_pull_down_menu_data");
        // Both flags default to true when the extra is absent, so a caller that omits them gets
        // the update entry and no open-with-another-app entry.
        canUpdate = this.getIntent().getBooleanExtra("box_intent_pull_down_menu_data_can_update", true);
        isDir = this.getIntent().getBooleanExtra("BOX_INTENT_PULL_DOWN_MENU_IS_DIR", true);
        mFileName.setText(fileName);
        mFileName.setVisibility(View.VISIBLE);

        PullDownMenuItem item;
        if (!isDir){
            //用其他程序打开
            item = newDate(getResources().getString(R.string.dialog_preview_another_app), R.drawable.icon_file_list_open_other, 10022);
            mDatas.add(item);
        }
        // The image check uses only the file name read above, so it applies to directories too.
        if (FileTypeUtils.isImageFile(fileName)) {
            //原图
            item = newDate(getResources().getString(R.string.op_original), R.drawable.icon_file_list_share_pic, 10023);
            mDatas.add(item);
        }

        if (canUpdate){
            //更新
            item = newDate(getResources().getString(R.string.op_update), R.drawable.icon_file_list_update_offline, 10020);
            mDatas.add(item);
        }
        //取消离线
        item = newDate(getResources().getString(R.string.op_delete), R.drawable.icon_file_list_cancel_offline, 10021);
        mDatas.add(item);
        // Called only after every entry is added; the add order above is the order shown.
        displayMenu();
    }
}
