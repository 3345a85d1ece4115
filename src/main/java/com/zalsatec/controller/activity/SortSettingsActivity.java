/*
 * Lets the user pick one of six file-list sort orders and stores the choice per user in mParams.
 * onCreate reads the saved order and field and checks the matching radio button. Only after that
 * does it attach the change listener, so the preselection is not taken as a user choice. Any later
 * selection sets sortOrder and sortField, saves them, reports a sort event, returns result code 2
 * and closes the screen.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.fragment.FileBrowserFragment;
import com.zalsatec.util.LogUploader;

/**
 * 设置排序规则
 */
public class SortSettingsActivity extends BaseFragmentActivity {
    private RadioGroup sortGroup = null;
    private RadioButton ascName = null;
    private RadioButton descName = null;
    private RadioButton ascDate = null;
    private RadioButton descDate = null;
    private RadioButton ascSize = null;
    private RadioButton descSize = null;
    private ImageView back;


    private String sortOrder = null;
    private String sortField = null;
    /**
     * Maps each radio id to an order, asc or desc, and a field, name, mtime or size; break and
     * return end the handler alike. An unknown id only reports the event and saves nothing.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.asc_name:
                    sortOrder = "asc";
                    sortField = "name";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    break;
                case R.id.desc_name:
                    sortOrder = "desc";
                    sortField = "name";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    return;
                case R.id.asc_date:
                    sortOrder = "asc";
                    sortField = "mtime";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    break;
                case R.id.desc_date:
                    sortOrder = "desc";
                    sortField = "mtime";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    return;
                case R.id.asc_size:
                    sortOrder = "asc";
                    sortField = "size";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    break;
                case R.id.desc_size:
                    sortOrder = "desc";
                    sortField = "size";
                    saveSortSettings();
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    return;
                default:
                    LogUploader.reportEvent(getString(R.string.category_filelist), getString(R.string.action_sort), getString(R.string.content_file_or_directory));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sort_settings);
        sortGroup = (RadioGroup) findViewById(R.id.sort_group);
        ascName = (RadioButton) findViewById(R.id.asc_name);
        descName = (RadioButton) findViewById(R.id.desc_name);
        ascDate = (RadioButton) findViewById(R.id.asc_date);
        descDate = (RadioButton) findViewById(R.id.desc_date);
        ascSize = (RadioButton) findViewById(R.id.asc_size);
        descSize = (RadioButton) findViewById(R.id.desc_size);
        // Both values are read for the current user and must be non-null, because equals is called
        // on them directly. A pair matching none of the six combinations leaves every button
        // unchecked.
        sortOrder = mParams.getSort(AppContext.userId);
        sortField = mParams.getOrderBy(AppContext.userId);
        if (sortOrder.equals("asc") && sortField.equals("name")) {
            ascName.setChecked(true);
        } else if (sortOrder.equals("desc") && sortField.equals("name")) {
            descName.setChecked(true);
        } else if (sortOrder.equals("asc") && sortField.equals("mtime")) {
            ascDate.setChecked(true);
        } else if (sortOrder.equals("desc") && sortField.equals("mtime")) {
            descDate.setChecked(true);
        } else if (sortOrder.equals("asc") && sortField.equals("size")) {
            ascSize.setChecked(true);
        } else if (sortOrder.equals("desc") && sortField.equals("size")) {
            descSize.setChecked(true);
        }

        // Registered after the setChecked calls above; registering it earlier would make the
        // preselection fire the listener, which saves and finishes at once.
        sortGroup.setOnCheckedChangeListener(listener);

        back = (ImageView) findViewById(R.id.sort_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sortOrder = null;
        sortField = null;
    }

    /**
     * Writes the order and field under AppContext.userId, then sets result code 2 with an Intent
     * naming FileBrowserFragment and finishes, so every saved choice also closes the screen.
     */
    private void saveSortSettings() {
        mParams.setSort(AppContext.userId, sortOrder);
        mParams.setOrderBy(AppContext.userId, sortField);
        setResult(2, new Intent(context, FileBrowserFragment.class));
        finish();
    }
}
