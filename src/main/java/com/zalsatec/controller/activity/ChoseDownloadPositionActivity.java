/*
 * Lets the user browse folders under a mount point and save the chosen folder as the current
 * user's download position. Opening a folder pushes a new DownloadPositionFragment onto the back
 * stack, named after its path. A back-stack listener keeps currentPath equal to the top entry's
 * name, or to the root when the stack is empty. Confirming saves currentPath; cancel and back
 * finish without saving. level and currentPath survive recreation through the saved state.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.fragment.DownloadPositionFragment;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.util.StorageUtil;

import java.util.List;
import java.util.Map;

public class ChoseDownloadPositionActivity extends BaseFragmentActivity implements FragmentNavigator {

    /**
     * Used as the browsing root and breadcrumb title when the requested volume is not mounted.
     */
    public static String ROOT_DIR = "/";

    /**
     * Depth passed to each new fragment. It goes up on every folder pushed and is never lowered
     * here, even when the user goes back.
     */
    int level = 0;
    private Button cancelButton = null;
    private Button sureButton = null;
    private ImageView backButton = null;
    private String currentPath = null;// 当前系统选择的路径
    private String rootPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_download_position_activity);
        cancelButton = (Button) findViewById(R.id.cancel);
        sureButton = (Button) findViewById(R.id.sure);
        backButton = (ImageView) findViewById(R.id.chose_download_position_back);
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        FragmentBreadCrumbs mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
        mFragmentBreadCrumbs.setActivity(this);

        boolean isSdcard = getIntent().getExtras().getBoolean("is_sdcard");
        currentPath = getIntent().getStringExtra("mount_point");
        // An unmounted or unknown mount point falls back to browsing from the filesystem root.
        if (StorageUtil.isVolumeMounted(this, currentPath)) {
            if (isSdcard) {
                mFragmentBreadCrumbs.setTitle(getString(R.string.sd_card), "");
            } else {
                mFragmentBreadCrumbs.setTitle(getString(R.string.cell_phone), "");
            }
        } else {
            mFragmentBreadCrumbs.setTitle(ROOT_DIR, "");
            currentPath = ROOT_DIR;
        }

        // Fixed after the mount check and used whenever the back stack is empty.
        rootPath = currentPath;
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                // Each entry's name is the path given to addToBackStack, so popping restores the
                // parent folder. For example, with entries /a and /a/b, one pop leaves count 1 and
                // currentPath "/a"; popping again returns to rootPath.
                currentPath = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : rootPath;
            }
        });

        // On recreation the fragment manager restores the fragments itself, so only level and
        // currentPath are read back here.
        if (savedInstanceState == null) {
            Fragment mFragment = DownloadPositionFragment.newInstance(level, currentPath);

            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction ft = fragmentMgr.beginTransaction();
            ft.replace(R.id.simple_fragment, mFragment);
            ft.commit();
        } else {
            level = savedInstanceState.getInt("level");
            currentPath = savedInstanceState.getString("current_path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", level);
        outState.putString("current_path", currentPath);
    }

    @Override
    public void transferFragment(FragmentNavigator listener) {

    }

    /**
     * Called when a fragment is attached; keeps it as the button callback
     * listener if it implements FragmentNavigator.
     *
     * @param fragment
     */
    @Override
    public void onAttachFragment(Fragment fragment) {

        try {
            // A fragment that does not implement FragmentNavigator makes the cast throw; the
            // exception is ignored and the inherited listener keeps its previous value.
            mBtnCallListener = (FragmentNavigator) fragment;
        } catch (Exception e) {

        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void refreshFileList() {

    }

    public void addFragment(String path) {
        level += 1;
        Fragment mFragment = DownloadPositionFragment.newInstance(level, path);

        FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragmentMgr.beginTransaction();
        // The breadcrumb shows only the last path segment; for example,
        // "/storage/emulated/0/Download" shows "Download".
        ft.setBreadCrumbTitle(path.substring(path.lastIndexOf("/") + 1));
        ft.replace(R.id.simple_fragment, mFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Naming the entry with the full path is what lets the back-stack listener recover the
        // folder.
        ft.addToBackStack(path);
        ft.commit();
    }

    @Override
    public void addFragmentToStack(FileEntity fileEntity) {

    }

    @Override
    public void addFragmentToStack(String path) {
        // currentPath tracks the folder shown, and this is the path saved when the user
        // confirms.
        currentPath = path;
        addFragment(path);
    }

    @Override
    public void noticeFragmentCreateFolder() {

    }

    @Override
    public void transferCurrentDirAllFile(List<Map<String, Object>> dataList) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
            case R.id.chose_download_position_back:
                finish();
                break;
            case R.id.sure:
                // The position is stored under the current user id, so each account keeps its own
                // download folder.
                mParams.setDownloadPosition(AppContext.userId, currentPath);
                finish();
                break;
        }
    }

    @Override
    public void transferUploadTask(Map<String, Object> uploadTask, boolean isResume) {

    }
}
