/*
 * Lets the user pick local files from a folder tree and queue them for upload to the remote folder
 * named by the starting intent. Each folder is shown by an UploadPositionFragment in
 * R.id.simple_fragment. Fragments call back through the BtnCallListener methods: navigateTo pushes
 * a deeper folder onto the back stack, while onItemsLoaded and onItemSelectionChanged keep
 * allItems, selectedItems, the count text and the select-all box in step. Pressing the confirm
 * button turns selectedItems into TaskInfo upload records, broadcasts them and closes the screen.
 */
package com.zalsatec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.callback.BtnCallListener;
import com.zalsatec.util.StorageUtils;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.trans.TransferDirection;
import com.zalsatec.ui.base.BaseFragmentActivity;
import com.zalsatec.ui.fragment.UploadPositionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChoseUploadPositionActivity extends BaseFragmentActivity implements BtnCallListener {

    // tag of root folder
    public static String rootPath = "/";
    /**
     * Remote destination folder for every queued upload; read from the remote_url extra, and "/"
     * when that extra is null or empty.
     */
    private String remotePath;
    /**
     * Depth counter handed to each new fragment. The first fragment gets 0, and showFragment
     * increments it before use, so the first pushed folder gets 1. It is saved across recreation
     * in onSaveInstanceState.
     */
    int level = 0;
    private Button cancelButton = null;
    private Button sureButton = null;
    private ImageView backButton = null;
    TextView selectCount = null;
    private CheckBox allSelectBox = null;
    private String currentPath = null;
    /**
     * Items the current fragment reports as checked; onItemSelectionChanged keeps it free of
     * duplicates, and it is emptied whenever a new folder's items arrive.
     */
    List<Map<String, Object>> selectedItems = new ArrayList<>();
    List<Map<String, Object>> allItems = new ArrayList<>();

    @Override
    public void onCreateFolderRequested() {
    }

    @Override
    public void navigateTo(String path) {
        currentPath = path;
        showFragment(path);
    }

    @Override
    public void onItemsLoaded(List items) {
        // A new listing discards any selection from the previous folder; after the assignment
        // below, allItems refers to the fragment-supplied list itself rather than a copy.
        allItems.clear();
        this.selectedItems.clear();
        this.allSelectBox.setChecked(false);
        allItems = items;
        // An empty folder shows the no-files message and hides select-all; otherwise the count
        // text is reset to zero selected.
        if (allItems.size() == 0)
        {
            selectCount.setText("当前目录下没有文件");
            allSelectBox.setVisibility(View.GONE);
        }
        else
        {
            selectCount.setText("选中了0个文件");
            allSelectBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelectionChanged(Map itemInfo, boolean isSelected) {
        if (isSelected)
        {
            // The contains checks make repeated select or deselect events for the same map
            // harmless.
            if (!selectedItems.contains(itemInfo))
                selectedItems.add(itemInfo);
        }
        else
        {
            if (selectedItems.contains(itemInfo))
                selectedItems.remove(itemInfo);
        }

        // Select-all is checked only when every listed item is selected: 3 of 3 checks it, 2 of 3
        // unchecks it.
        if (allItems.size() == selectedItems.size())
            this.allSelectBox.setChecked(true);
        else
            this.allSelectBox.setChecked(false);

        selectCount.setText("选中了" + selectedItems.size() + "个文件");
    }

    /**
     * load fragment
     */
    public void showFragment(String path) {
        // Incremented before the fragment is created, so each pushed folder gets a depth one above
        // the previous one.
        level++;
        Fragment fragment = UploadPositionFragment.newInstance(level, path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The breadcrumb shows only the last path segment: "/sdcard/DCIM" gives "DCIM", while a
        // path ending in "/" gives an empty title.
        ft.setBreadCrumbTitle(path.substring(path.lastIndexOf("/") + 1));
        ft.replace(R.id.simple_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Each folder is pushed without a name, so Back returns to the previous folder's fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        //通知 fragment
        try {
            // A fragment that does not implement BtnCallListener throws ClassCastException here;
            // the exception is swallowed, and callbackListener keeps the previous listener.
            callbackListener = (BtnCallListener) fragment;
        } catch (Exception e) {
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:
                ArrayList<TaskInfo> transInfoList = new ArrayList<>();
                // Each selected map must hold its local file path under the "path" key. That path
                // serves as both the task id and the local path, and every task gets the same
                // remote folder, state 1 and the current time.
                for (int i = 0; i < selectedItems.size(); i++) {
                    TaskInfo info = new TaskInfo();
                    Map<String, Object> file = selectedItems.get(i);
                    info.id = (String) file.get("path");
                    info.direction = TransferDirection.U.toString();
                    info.local_path = (String) file.get("path");
                    info.remote_path = remotePath;
                    info.state = 1;
                    info.time = System.currentTimeMillis();
                    info.uid = AppContext.uid;
                    transInfoList.add(info);
                }

                // The list is broadcast even when no item is selected, and the activity then
                // closes.
                intent = new Intent("com.zalsatec.intent.action.TRANSPORT");
                intent.putParcelableArrayListExtra("com.zalsatec.intent.extra.FILE_LIST", transInfoList);
                this.sendBroadcast(intent);
                this.finish();
                break;
            case R.id.chose_upload_position_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_upload_position_activity);
        this.cancelButton = (Button) this.findViewById(R.id.cancel);
        this.sureButton = (Button) this.findViewById(R.id.sure);
        this.sureButton.setText("上传");
        this.backButton = (ImageView) this.findViewById(R.id.chose_upload_position_back);
        this.selectCount = (TextView) this.findViewById(R.id.select_count);
        this.allSelectBox = (CheckBox) this.findViewById(R.id.all_select);
        this.allSelectBox.setVisibility(View.GONE);
        this.backButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.sureButton.setOnClickListener(this);
        FragmentBreadCrumbs mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
        mFragmentBreadCrumbs.setActivity(this);
        // getExtras() is used without a null check, so the starting intent must carry extras.
        boolean isSdcard = this.getIntent().getExtras().getBoolean("is_sdcard");
        remotePath = this.getIntent().getStringExtra("remote_url");
        if (TextUtils.isEmpty(remotePath))
            remotePath = "/";
        currentPath = this.getIntent().getStringExtra("mount_point");
        // When the mount point is available, the breadcrumb root is labelled SD card or phone
        // according to is_sdcard; otherwise browsing falls back to the root path.
        if (StorageUtils.isAvailable(this, currentPath) == true) {
            if (isSdcard)
                mFragmentBreadCrumbs.setTitle("SD卡", "");
            else
                mFragmentBreadCrumbs.setTitle("手机", "");
        } else {
            mFragmentBreadCrumbs.setTitle(rootPath, "");
            currentPath = rootPath;
        }

        // first load
        if (savedInstanceState == null) {
            // Only a fresh start adds the first fragment, and that fragment is not put on the back
            // stack.
            Fragment fragment = UploadPositionFragment.newInstance(level, currentPath);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.simple_fragment, fragment);
            fragmentTransaction.commit();
        } else { // system recreate fragment system calling
            // After recreation the fragment manager restores the fragments itself, so only the
            // depth counter needs restoring.
            level = savedInstanceState.getInt("level");
        }
        allSelectBox.setOnClickListener(new SelectAllListener(this));
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the depth counter so that fragments created after recreation continue numbering
        // from the depth the user had reached.
        savedInstanceState.putInt("level", level);
    }
}
