/*
 * Shows six sort choices (name, modification time or size, each ascending or descending) and
 * preselects the one stored through PreferenceHelper. Picking any choice stores the new order and
 * field right away, sets result code 2 and closes the screen. There is no separate confirm step.
 */
package com.zalsatec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.ui.base.BaseFragmentActivity;
import com.zalsatec.ui.fragment.DiskFragment;

public class SortSettingsActivity extends BaseFragmentActivity {
    private RadioGroup sortGroup = null;
    private RadioButton nameAscButton = null;
    private RadioButton nameDescButton = null;
    private RadioButton dateAscButton = null;
    private RadioButton dateDescButton = null;
    private RadioButton sizeAscButton = null;
    private RadioButton sizeDescButton = null;

    /**
     * Together, these hold one of "asc"/"desc" and one of "name"/"mtime"/"size".
     */
    String sortOrder = null;
    String sortField = null;

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sort_settings);

        sortGroup = (RadioGroup) findViewById(R.id.sort_group);
        nameAscButton = (RadioButton) findViewById(R.id.asc_name);
        nameDescButton = (RadioButton) findViewById(R.id.desc_name);
        dateAscButton = (RadioButton) findViewById(R.id.asc_date);
        dateDescButton = (RadioButton) findViewById(R.id.desc_date);
        sizeAscButton = (RadioButton) findViewById(R.id.asc_size);
        sizeDescButton = (RadioButton) findViewById(R.id.desc_size);

        // When the stored pair matches none of the six combinations, no button is checked.
        sortOrder = PreferenceHelper.getSortOrder(AppContext.instance);
        sortField = PreferenceHelper.getSortField(AppContext.instance);
        if (sortOrder.equals("asc")
            && sortField.equals("name")) {
            nameAscButton.setChecked(true);
        } else if (sortOrder.equals("desc")
            && sortField.equals("name")) {
            nameDescButton.setChecked(true);
        } else if (sortOrder.equals("asc")
            && sortField.equals("mtime")) {
            dateAscButton.setChecked(true);
        } else if (sortOrder.equals("desc")
            && sortField.equals("mtime")) {
            dateDescButton.setChecked(true);
        } else if (sortOrder.equals("asc")
            && sortField.equals("size")) {
            sizeAscButton.setChecked(true);
        } else if (sortOrder.equals("desc")
            && sortField.equals("size")) {
            sizeDescButton.setChecked(true);
        }
        // The listener is attached after the preselection so that setChecked above does not
        // trigger a save and close the screen.
        sortGroup.setOnCheckedChangeListener(checkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sortOrder = null;
        sortField = null;
    }

    /**
     * 排序选项变化时保存设置
     */
    private RadioGroup.OnCheckedChangeListener checkListener =
        new RadioGroup.OnCheckedChangeListener() {
            // An unknown id leaves both fields unchanged, but the current values are still saved
            // and the screen still closes.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.asc_name:
                        sortOrder = "asc";
                        sortField = "name";
                        break;

                    case R.id.desc_name:
                        sortOrder = "desc";
                        sortField = "name";
                        break;

                    case R.id.asc_date:
                        sortOrder = "asc";
                        sortField = "mtime";
                        break;

                    case R.id.desc_date:
                        sortOrder = "desc";
                        sortField = "mtime";
                        break;

                    case R.id.asc_size:
                        sortOrder = "asc";
                        sortField = "size";
                        break;

                    case R.id.desc_size:
                        sortOrder = "desc";
                        sortField = "size";
                        break;

                    default:
                        break;
                }
                saveSortSettings();
            }

        };

    /**
     * 保存排序设置并返回
     */
    final void saveSortSettings() {
        // Saves through the application context, then returns result code 2 to the caller before
        // finishing.
        PreferenceHelper.setSortOrder(AppContext.instance, sortOrder);
        PreferenceHelper.setSortField(AppContext.instance, sortField);
        this.setResult(2, new Intent(
            activityContext, DiskFragment.class));
        finish();
    }
}
