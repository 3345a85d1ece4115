/*
 * Shows a menu for a favorite group taken from the intent, with the group's name above it and two
 * entries: rename (type 1008) and delete (type 1009).
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.zalsatec.R;
import com.zalsatec.model.FavoriteGroup;
import com.zalsatec.model.MenuItem;

/**
 * 重命名删除收藏分组
 *
 */
public class CollectGroupListMoreActivity extends BaseMenuActivity {
    private FavoriteGroup menuData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry a FavoriteGroup under this key, or getName below fails on null.
        menuData = (FavoriteGroup) getIntent().getSerializableExtra("box_intent_pull_down_menu_data");
        mFileName.setText(menuData.getName());
        mFileName.setVisibility(View.VISIBLE);
        MenuItem rename = newDate(getResources().getString(R.string.define_privilege_rename), R.drawable.icon_file_list_rename, 1008);
        mDatas.add(rename);
        MenuItem delete = newDate(getResources().getString(R.string.define_privilege_delete), R.drawable.icon_file_list_delete, 1009);
        mDatas.add(delete);
        displayMenu();
    }

}
