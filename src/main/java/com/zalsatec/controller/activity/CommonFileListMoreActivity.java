/*
 * Builds the pull-down menu for a favorited file or folder. Entries are chosen from the
 * permissions of a FileEntity derived from the favorite and from its collection flag. The chosen
 * entry's type is returned to the caller in the result intent. The result code is always
 * RESULT_CANCELED. A download of a file flagged as infected is either refused or confirmed through
 * a dialog, depending on a preference.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.MenuItem;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;

/**
 * 收藏文件及文件夹的
 *
 */
public class CommonFileListMoreActivity extends BaseMenuActivity {

    private FavoriteFile menuData;
    /**
     * True when opened from the common-favorites list. This drops the extra type-1002 entry for
     * items that are already collected.
     */
    private boolean isCommonCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuData = (FavoriteFile) getIntent().getSerializableExtra("box_intent_pull_down_menu_data");
        isCommonCollect = getIntent().getBooleanExtra("box_intent_is_common_collect", false);
        FileEntity fileEntity = FileEntity.fromFavorite(menuData);
        mFileName.setText(menuData.getName());
        mFileName.setVisibility(View.VISIBLE);

        // Share link, offline download and rename are added only when the derived FileEntity
        // permits them.
        if (fileEntity.canShareLink()) {
            MenuItem shareLink = newDate(getResources().getString(R.string.file_list_button_share_link), R.drawable.icon_file_list_share_link, 1001);
            mDatas.add(shareLink);
        }

        MenuItem collection;

        // With collection == 1, outside the common list, both a type-1002 entry (collected icon)
        // and the type-10018 cancel entry appear; inside it only 10018 appears. With any other
        // value, only a type-1002 collect entry appears.
        if (menuData.collection == 1) {
            // 收藏、取消收藏相同的位置
            if (!isCommonCollect) {//常用收藏没有收藏菜单、才走
                collection = newDate(getResources().getString(R.string.menu_collection), R.drawable.icon_file_list_collect_collected, 1002);
                mDatas.add(collection);
            }

            collection = newDate(getResources().getString(R.string.file_dis_attention), R.drawable.icon_file_list_cancel_collection, 10018);

        } else {
            collection = newDate(getResources().getString(R.string.menu_collection), R.drawable.icon_file_list_collection, 1002);
        }
        mDatas.add(collection);

        if (fileEntity.canDownload()) {
            MenuItem offLineDownload = newDate(getResources().getString(R.string.offline_download), R.drawable.icon_file_list_download, 1003);
            mDatas.add(offLineDownload);
        }

        if (fileEntity.canRename()) {
            MenuItem rename = newDate(getResources().getString(R.string.define_privilege_rename), R.drawable.icon_file_list_rename, 1008);
            mDatas.add(rename);
        }

        // Go-to-folder (type 10017) is always offered.
        MenuItem gotoFolder = newDate(getResources().getString(R.string.define_privilege_goto_folder), R.drawable.icon_file_list_goto_folder, 10017);
        mDatas.add(gotoFolder);

        displayMenu();
    }

    /**
     * The result code is RESULT_CANCELED on every path. The caller tells the actions apart by
     * "box_intent_pull_down_menu_type", and a null data intent means the action was dropped.
     */
    @Override
    public void onClick(MenuItem item) {
        // Final because the dialog listener below sends this same intent.
        final Intent intent = new Intent();
        intent.putExtra("box_intent_pull_down_menu_type", item.type);
        
        if (item.type == 1008) {
        	
        	// Reports a folder or a file statistic depending on isDir, then returns the rename
        	// type.
        	if (this.menuData.isDir) {
        		
        	    // 收藏重命名
        		StatReporter.reportFolderActHit("rename");
        	} else {
        		
        	    // 重命名
        		StatReporter.reportFileActHit("rename");
        	}
        	
        	this.setResult(RESULT_CANCELED, intent);
        	this.onBackPressed();
        } else if (item.type == 1003) {
        	
        	// For an infected file, a console-enforced block shows a toast and returns no intent.
        	// Otherwise a warning dialog appears: confirming returns the download type, and
        	// cancelling returns null.
        	if (this.menuData.isVirus) {
        		
        		if (AppPreferences.getInstance().isConsoleVirusFileDownload()) {
        			
        			// 企业已控制: 禁止下载
        			AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
        			this.setResult(RESULT_CANCELED, null);
                    this.onBackPressed();
        		} else {
        			
        		    // 企业未控制: 下载警告
        			DialogUtils.showInfo(CommonFileListMoreActivity.this,
        					R.string.ok, getResources().getString(R.string.text_file_has_virus),
        					new DialogUtils.ConfirmListener() {

        						@Override
        						public void onConfirm() {
        							
        							setResult(RESULT_CANCELED, intent);
                        			onBackPressed();
        						}

        						@Override
        						public void onCancel() {
        							
        							setResult(RESULT_CANCELED, null);
                        			onBackPressed();
        						}

        					});
        		}
        	} else {
        		
        		this.setResult(RESULT_CANCELED, intent);
    			this.onBackPressed();
        	}
        } else {
        	
        	this.setResult(RESULT_CANCELED, intent);
			this.onBackPressed();
        }
    }

}
