/*
 * Each path picked in a DownloadPositionFragment pushes a new fragment for that folder onto the
 * back stack, using the last path segment as the breadcrumb title and the full path as the entry
 * name. selectedPath follows the navigation: it is set on each pick and, on every back stack
 * change, reset to the top entry's name, or to the start folder when the stack is empty. The start
 * folder is the mount point from the intent if that is mounted, otherwise "/". level counts the
 * fragments pushed and is restored after recreation along with selectedPath.
 */
package com.zalsatec.ui;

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
import com.zalsatec.listener.BtnCallListener;
import com.zalsatec.util.StorageUtils;
import com.zalsatec.ui.base.BaseFragmentActivity;
import com.zalsatec.ui.fragment.DownloadPositionFragment;

import java.util.List;
import java.util.Map;

/**
 * Lets the user browse folders under one mount point and stores the folder shown as the download
 * path.
 */
public class ChoseDownloadPositionActivity extends BaseFragmentActivity implements BtnCallListener {

    private Button cancel = null;
    private Button sure = null;
    private ImageView back = null;
    private String selectedPath = null;
    private String startPath = null;

    /**
     * Fallback start folder when the given mount point is not mounted.
     */
    public static String rootPath = "/";

    @Override
    public void onPathSelected(String path) {
        // Set here and again by the back stack listener once the commit takes effect, both times
        // to the same path.
        this.selectedPath = path;
        navigateTo(path);
    }

    /**
     * Depth passed to each new fragment; it only grows, because going back does not decrement it.
     */
    int level = 0;

    public void navigateTo(String path) {
        Fragment newFragment;
        level++;
        newFragment = DownloadPositionFragment.newInstance(level, path);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // For example, /mnt/sdcard/Download gives the title Download; a path without a slash uses
        // the whole string, since lastIndexOf returns -1.
        transaction.setBreadCrumbTitle(path.substring(path.lastIndexOf("/") + 1));
        // Replace whatever is in the fragment view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.simple_fragment, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The path is the entry name, which the back stack listener reads back as selectedPath.
        transaction.addToBackStack(path);
        // Commit the transaction
        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            // Keeps the attached fragment as btnCallListener when it implements BtnCallListener;
            // any other fragment fails the cast and the previous value stays.
            btnCallListener = (BtnCallListener) fragment;
        } catch (Exception e) {
        }
        super.onAttachFragment(fragment);
    }


    @Override
    public void onListLoaded(List lists) {

    }

    @Override
    public void onDataLoaded(Map pager, boolean reload) {

    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:
                // Saves the folder shown, which is the mount point when the user never navigated.
                settings.setDownloadPath(AppContext.context, selectedPath);
                finish();
                break;
            case R.id.chose_download_position_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_download_position_activity);
        this.cancel = (Button) this.findViewById(R.id.cancel);
        this.sure = (Button) this.findViewById(R.id.sure);
        this.back = (ImageView) this.findViewById(R.id.chose_download_position_back);

        this.back.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
        this.sure.setOnClickListener(this);

        FragmentBreadCrumbs breadcrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
        breadcrumbs.setActivity(this);


        // getExtras must be non-null, so the caller has to start this screen with the is_sdcard
        // and mount_point extras.
        boolean isSdCard = getIntent().getExtras().getBoolean("is_sdcard");

        selectedPath = getIntent().getStringExtra("mount_point");
        // A mounted mount point gets a storage label in the breadcrumb; an unmounted one falls
        // back to browsing from "/".
        if (StorageUtils.isMounted(this, selectedPath)) {
            if (isSdCard) {
                breadcrumbs.setTitle("SD卡", "");
            } else {
                breadcrumbs.setTitle("手机", "");
            }
        } else {
            breadcrumbs.setTitle(rootPath, "");
            selectedPath = rootPath;
        }
        startPath = selectedPath;
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                // After back navigation, the top entry's name is the folder now shown; with the
                // stack empty, that folder is the start folder.
                selectedPath = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : startPath;
            }
        });

        // On recreation the fragment manager restores the fragments itself, so only level and the
        // selected path are read back.
        if (savedInstanceState == null) {
            // The first fragment is not added to the back stack, so going back past it leaves the
            // activity.
            DownloadPositionFragment firstFragment = DownloadPositionFragment.newInstance(level, selectedPath);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Add the fragment to the fragment container
            transaction.replace(R.id.simple_fragment, firstFragment);
            transaction.commit();
        } else {
            // Restore the navigation level.
            level = savedInstanceState.getInt("level");
            // Keeps the value computed above if no path was saved.
            selectedPath = savedInstanceState.getString("selected_path", selectedPath);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", level);
        outState.putString("selected_path", selectedPath);
    }


}
