/*
 * Hosts a FileBrowserFragment in the content container of the main layout, with the bottom tab bar
 * hidden. The fragment is configured from intent extras: the folder to open, an optional file-type
 * position, and whether to show the message entry. When the activity is recreated, the existing
 * fragment is looked up and configured again instead of being added a second time. Back is passed
 * to the fragment's handleBack when it implements MainActivity.BackPressListener; otherwise the
 * activity finishes.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalsatec.AppConstants;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.fragment.FileBrowserFragment;
import com.zalsatec.model.FileEntity;
import com.zalsatec.view.TabBar;

public class FileBrowserActivity extends LDFragmentActivity {

    private FragmentTransaction transaction;
    private FileBrowserFragment fragment;
    private TabBar bottomBar;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        fragmentManager = getSupportFragmentManager();
        // A transaction is begun every time but committed only when a new fragment is added.
        transaction = fragmentManager.beginTransaction();
        if (savedInstanceState != null) {
            fragment = (FileBrowserFragment) fragmentManager.findFragmentById(R.id.content);
        }
        // A fragment restored with the activity is set up again from the intent, not added twice.
        boolean restored = fragment != null;
        if (!restored) {
            fragment = new FileBrowserFragment();
        }
        FileEntity data = (FileEntity) getIntent().getSerializableExtra("OpenFolder");
        fragment.setInitialFolder(data);
        int selectType = getIntent().getIntExtra(AppConstants.fileTypeToSelectKey, 0);
        // A value of 0, which is also the default when the extra is absent, leaves the fragment's
        // initial position unset.
        if (selectType != 0) {
            fragment.setInitialPosition(selectType);
        }
        // Defaults to true, so the message entry is shown unless the caller passes false.
        boolean hasMessageEntry = getIntent().getBooleanExtra("box_intent_has_message_button", true);
        fragment.setShowMessageEntry(hasMessageEntry);
        if (!restored) {
            transaction.add(R.id.content, fragment);
            transaction.show(fragment);
            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            transaction.commitAllowingStateLoss();
        }

        bottomBar = (TabBar) findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof MainActivity.BackPressListener) {
            fragment.handleBack();
        } else {
            finish();
        }
    }

    @Override
    public void onFinishApp() {
        // Finishing the app from here only closes this screen.
        finish();
    }
}
