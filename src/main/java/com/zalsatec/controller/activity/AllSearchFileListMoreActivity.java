/*
 * Shows a pop-up action menu for one file picked from search results and hands the chosen action
 * back to the caller. onCreate reads the file from the intent and adds entries to the inherited
 * mDatas according to what the file allows, then calls displayMenu to build the pages. onClick
 * returns the entry's type code as the result. Downloading a file flagged as having a virus is
 * either refused or confirmed first, depending on a stored preference.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.PullDownMenuItem;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;

public class AllSearchFileListMoreActivity extends BaseOperationMenuActivity {

    private FileEntity menuData;
    private boolean isAllSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply the file as a Serializable extra, because every entry below and
        // the title read from it.
        menuData = (FileEntity)getIntent().getSerializableExtra("box_intent_pull_down_menu_data");
        isAllSearch = getIntent().getBooleanExtra("box_intent_is_all_search", false);

        mFileName.setText(menuData.name);
        mFileName.setVisibility(View.VISIBLE);
        if(menuData.canShareLink()) {
            // An empty or null shareLink shows the "create link" label; an existing link shows the
            // "share link" label. Both use the same type code, 1001.
            String sharelinktext = getResources().getString(TextUtils.isEmpty(menuData.shareLink) ? R.string.link_create_link : R.string.file_list_button_share_link);
            // Type codes such as 1001, 1003, 10010 and 10017 are what the caller receives in the
            // result extra when an entry is chosen.
            PullDownMenuItem shareLink = newDate(sharelinktext, R.drawable.icon_file_list_share_link, 1001);
            mDatas.add(shareLink);
        }
        if(menuData.canOfflineDownload()) {
            PullDownMenuItem download = newDate(getResources().getString(R.string.offline_download), R.drawable.icon_file_list_download, 1003);
            mDatas.add(download);
        }
        // Note the test is for hasHistoryVersion being true; the version entry is added only in
        // that case.
        if(menuData.hasHistoryVersion) {
            PullDownMenuItem oldersion = newDate(getResources().getString(R.string.oldversion), R.drawable.icon_file_list_historyversion, 10010);
            mDatas.add(oldersion);
        }
        // Go-to-folder is added with no condition, so this menu always has at least one entry.
        PullDownMenuItem gotoFolder = newDate(getResources().getString(R.string.define_privilege_goto_folder), R.drawable.icon_file_list_goto_folder, 10017);
        mDatas.add(gotoFolder);

        // Must run after all entries are added, because displayMenu sizes the pages from mDatas
        // when it is called.
        displayMenu();
    }

    @Override
    public void onClick(PullDownMenuItem item) {
        final Intent intent = new Intent();
        intent.putExtra("box_intent_pull_down_menu_type", item.type);
        // Only the offline-download entry (1003) goes through the virus check; every other entry
        // returns at once.
        if (item.type == 1003) {
            if (menuData.hasVirus) {
                // If the preference forbids this, a toast is shown and the result carries null
                // data, so the caller gets no type.
                if (!AppPreferences.getInstance().isConsoleVirusFileDownload()) {
                    AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
                    // In every branch the result code is 0, which is Activity.RESULT_CANCELED. The
                    // caller tells a choice from a refusal only by whether data is present.
                    setResult(0, null);
                    onBackPressed();
                } else {
                    // The dialog decides the result: confirming returns the download type, and
                    // cancelling returns null data.
                    DialogUtils.showInfo(AllSearchFileListMoreActivity.this, R.string.ok, getResources().getString(R.string.text_file_has_virus), new DialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            setResult(0, intent);
                            onBackPressed();
                        }

                        @Override
                        public void onCancel() {
                            setResult(0, null);
                            onBackPressed();
                        }
                    });
                }
            } else {
                setResult(0, intent);
                onBackPressed();
            }
        } else {
            setResult(0, intent);
            onBackPressed();
        }
    }
}
