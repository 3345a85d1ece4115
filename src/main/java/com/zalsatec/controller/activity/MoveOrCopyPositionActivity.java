/*
 * Lets the user pick a destination folder for a move or copy, then returns it to the caller
 * through setResult with one of four result codes. Each folder level is a MoveOrCopyFragment on
 * the fragment back stack. fileStack holds the folder for each level and fragmentStack holds each
 * attached fragment, and both are pushed on opening a folder and popped on back or breadcrumb
 * jumps so they stay level with the back stack. After each move the confirm and create-folder
 * buttons are re-enabled or hidden according to the current folder's write authority, folder
 * creation right and data center.
 */
package com.zalsatec.controller.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.fragment.FileBrowserFragment;
import com.zalsatec.controller.fragment.MoveOrCopyFragment;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressLint("ValidFragment")
public class MoveOrCopyPositionActivity extends BaseFragmentActivity implements FragmentNavigator {

    private ImageView backButton = null;
    private TextView titleView = null;
    /**
     * Depth of the deepest opened folder. The root fragment is created with 0 and each addFragment
     * increments it before building the next fragment.
     */
    int level = 0;
    private Button cancelButton = null;
    public Button sure = null;
    private String pathType = null;
    private boolean isMove = false;
    private boolean isItemMove = false;
    private boolean isItemCopy = false;
    private FileEntity sourceFile;
    private FileEntity currentFile;
    private FileEntity operationFile;
    public RelativeLayout mCreateFolder = null;
    /**
     * One folder per open level, with the root at index 0. Its top is always reassigned to
     * currentFile after a pop.
     */
    private Stack<FileEntity> fileStack = new Stack<FileEntity>();
    /**
     * Filled by onAttachFragment in attach order. Its top is the fragment that receives refresh
     * and create-folder calls through mBtnCallListener.
     */
    private Stack<FragmentNavigator> fragmentStack = new Stack<FragmentNavigator>();
    public List<FragmentNavigator> mLastFragmentList = new ArrayList<FragmentNavigator>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_move_or_copy_position);
        backButton = (ImageView) findViewById(R.id.move_or_copy_back);
        mCreateFolder = (RelativeLayout) findViewById(R.id.rel_create_folder);
        titleView = (TextView) findViewById(R.id.move_or_copy_title);
        cancelButton = (Button) findViewById(R.id.cancel);
        sure = (Button) findViewById(R.id.sure);
        backButton.setOnClickListener(this);
        mCreateFolder.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sure.setOnClickListener(this);
        // isMove picks the move or copy title and result codes. The item flags only choose between
        // the two result codes within each case.
        isMove = getIntent().getBooleanExtra("isMove", false);
        isItemMove = getIntent().getBooleanExtra("isItemMove", false);
        isItemCopy = getIntent().getBooleanExtra("isItemCopy", false);
        if (isMove) {
            titleView.setText(R.string.chose_move_position);
        } else {
            titleView.setText(R.string.chose_copy_position);
        }
        pathType = getIntent().getStringExtra("com.zalsatec.intent.extra.PATH_TYPE");
        sourceFile = (FileEntity) getIntent().getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE");
        operationFile = (FileEntity) getIntent().getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE");
        // The root folder is first looked up locally by path "/" and space type. If it is absent
        // it is fetched from the server, and the button checks below run later in that fetch's
        // callback.
        currentFile = FileEntity.findByPath("/", pathType);
        if (currentFile == null) {
            loadRootFolder();
        }
        if (currentFile != null) {
            // Confirming is only offered at the root when it is writable and in the same data
            // center as the file being moved or copied.
            if (!(currentFile.hasWriteAuthority() && currentFile.dataCenterId == operationFile.dataCenterId)) {
                sure.setVisibility(View.GONE);
            }
        }

        if (currentFile != null) {
            if (!currentFile.canCreateFolder()) {
                mCreateFolder.setVisibility(View.GONE);
            }
        }
        FragmentBreadCrumbs breadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
        breadCrumbs.setActivity(this);
        // This is pushed even if currentFile is still null, because loadRootFolder's callback
        // replaces index 0 with set(0, ...), which needs the entry to exist.
        fileStack.push(currentFile);
        // Only a fresh start adds the root fragment; after recreation the fragment manager
        // restores it and only level and the folder stack are read back.
        if (savedInstanceState == null) {
            MoveOrCopyFragment fragment = MoveOrCopyFragment.newInstance(level, pathType, null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The root breadcrumb is labelled by space type: enterprise space name, personal space
            // name, received shares or own shares. Any other type leaves the title unset.
            if (pathType.equals("ent")) {
                transaction.setBreadCrumbTitle(AppPreferences.getInstance().getSpaceName());
            } else if (pathType.equals("self")) {
                transaction.setBreadCrumbTitle(AppPreferences.getInstance().getPersonalSpaceName());
            } else if (pathType.equals("share_in")) {
                transaction.setBreadCrumbTitle(getString(R.string.menu_receivedshare));
            } else if (pathType.equals("share_out")) {
                transaction.setBreadCrumbTitle(getString(R.string.menu_personalshare));
            }
            transaction.replace(R.id.simple_fragment, fragment);
            // The root fragment goes on the back stack too, so a back stack count of 1 means only
            // the root is showing.
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            level = savedInstanceState.getInt("level");
            fileStack = (Stack<FileEntity>) savedInstanceState.getSerializable("file_stack");
            // After recreation the current folder is the top of the restored stack, not the root
            // loaded above.
            currentFile = fileStack.peek();
        }
        breadCrumbs.setOnBreadCrumbClickListener(new FragmentBreadCrumbs.OnBreadCrumbClickListener() {
            @Override
            public boolean onBreadCrumbClick(FragmentManager.BackStackEntry backStackEntry, int index) {
                // Returning false leaves the breadcrumb widget to pop the back stack itself.
                // updateFileinfo only realigns the folder and fragment stacks and the buttons.
                updateFileinfo(backStackEntry.getId());
                return false;
            }
        });

    }

    private void loadRootFolder() {
        FileListTask task = new FileListTask("/", pathType, 0, 0, "", "", false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> list) {
                if (statusCode == 200) {
                    // The first entry of a successful listing of "/" is taken as the root folder.
                    // It is cached with saveOrUpdate and replaces the placeholder at the bottom of
                    // fileStack.
                    currentFile = list.get(0);
                    currentFile.saveOrUpdate();
                    fileStack.set(0, currentFile);
                }

                if (currentFile != null) {
                    // Unlike onCreate, this check looks only at write authority, not at the data
                    // center.
                    if (!currentFile.hasWriteAuthority()) {
                        sure.setVisibility(View.GONE);
                    }
                }

                if (currentFile != null) {
                    if (!currentFile.canCreateFolder()) {
                        mCreateFolder.setVisibility(View.GONE);
                    }
                }
            }
        });
        AsyncOperationEngine.execute(task);
    }

    public FileEntity getmOperationFile() {
        return operationFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", level);
        // fileStack is saved whole so onCreate can restore currentFile. fragmentStack is not
        // saved.
        outState.putSerializable("file_stack", fileStack);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            // Fragments that do not implement FragmentNavigator throw ClassCastException here,
            // which is swallowed, so only navigators become mBtnCallListener and get pushed.
            mBtnCallListener = ((FragmentNavigator) fragment);
            fragmentStack.push(mBtnCallListener);
        } catch (Exception e) {
        }
        super.onAttachFragment(fragment);
    }

    /**
     * Called after the folder is pushed on fileStack. The new fragment's attach then pushes it on
     * fragmentStack, keeping both stacks one entry per level.
     */
    public void addFragment(FileEntity file) {
        level += 1;
        MoveOrCopyFragment fragment = MoveOrCopyFragment.newInstance(level, pathType, file);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Breadcrumb shows the last path segment of the folder, or an empty title when no folder
        // is given.
        transaction.setBreadCrumbTitle(file != null ? StringUtils.getFileName(file.path) : "");
        transaction.replace(R.id.simple_fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Asks the fragment on top to reload its list each time the activity becomes visible.
        mBtnCallListener.refreshFileList();
    }

    @Override
    public void addFragmentToStack(String str) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.move_or_copy_back: {
                Intent intent = new Intent();
                // Result code 0 with an empty intent tells the caller no destination was chosen.
                setResult(0, intent);
                finish();
                break;
            }
            case R.id.sure: {
                // Confirming is refused when either folder is unknown or the destination has the
                // same neid as the source folder.
                if (currentFile == null || sourceFile == null || currentFile.neid == sourceFile.neid) {
                    Toast.makeText(context, R.string.same_folder, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION", currentFile);
                // Result codes pair with the flags: move gives 6, or 85 for an item move; copy
                // gives 8, or 136 for an item copy. The destination folder travels in the
                // MOVE_COPY_DESTINATION extra.
                if (isMove) {
                    if (!isItemMove) {
                        setResult(6, intent);
                    } else {
                        setResult(85, intent);
                    }
                } else {
                    if (!isItemCopy) {
                        setResult(8, intent);
                    } else {
                        setResult(136, intent);
                    }
                }
                finish();
                break;
            }
            case R.id.cancel: {
                // Unlike the back arrow, cancel finishes without setting a result.
                finish();
                break;
            }
            case R.id.rel_create_folder: {
                mBtnCallListener.noticeFragmentCreateFolder();
                break;
            }
        }
    }

    @Override
    public void addFragmentToStack(FileEntity file) {
        // Called when the user opens a subfolder. The folder becomes current and a new level is
        // added on top of the stacks.
        currentFile = file;
        fileStack.push(currentFile);
        addFragment(file);
    }

    @Override
    public void noticeFragmentCreateFolder() {

    }

    @Override
    public void onBackPressed() {
        // Buttons are reset to their enabled state first and then restricted again for the folder
        // that becomes current.
        sure.setEnabled(true);
        sure.setTextColor(Color.BLACK);
        mCreateFolder.setVisibility(View.VISIBLE);
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Only the root fragment remains, so back leaves the picker with result 0 instead of
        // popping.
        if (count == 1) {
            Intent intent = new Intent(context, FileBrowserFragment.class);
            setResult(0, intent);
            finish();
        } else {
            // Both stacks drop their top so they match the back stack after super.onBackPressed
            // pops one entry. For example, three levels become two, and the middle folder becomes
            // current.
            fileStack.pop();
            currentFile = fileStack.peek();

            fragmentStack.pop();
            mBtnCallListener = fragmentStack.peek();
            if (!(currentFile.hasWriteAuthority() && currentFile.dataCenterId == getmOperationFile().dataCenterId)) {
                // At the root the confirm button is hidden. Deeper down it stays visible but
                // greyed and disabled, with a toast for each failing reason.
                if ("/".equals(currentFile.path)) {
                    sure.setVisibility(View.GONE);
                } else {
                    sure.setEnabled(false);
                    sure.setTextColor(Color.GRAY);
                    if (!currentFile.hasWriteAuthority()) {
                        Toast.makeText(this, R.string.cannot_move_copy_to_no_authority, Toast.LENGTH_SHORT).show();
                    }
                    if (currentFile.dataCenterId != getmOperationFile().dataCenterId) {
                        Toast.makeText(this, R.string.cannot_move_copy_to_different_data_center, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (!currentFile.canCreateFolder()) {
                mCreateFolder.setVisibility(View.INVISIBLE);
            }
        }
        // Performs the actual fragment pop in both cases, after the stacks and buttons have been
        // updated.
        super.onBackPressed();
    }

    @Override
    public void refreshFileList() {

    }

    @Override
    public void transferUploadTask(Map<String, Object> map, boolean isLoading) {

    }

    @Override
    public void transferCurrentDirAllFile(
            List<Map<String, Object>> fileEntityList) {

    }

    /**
     * Aligns the stacks with a breadcrumb jump, treating entryId as the index of the level
     * clicked.
     */
    public void updateFileinfo(int entryId) {
        sure.setEnabled(true);
        sure.setTextColor(Color.BLACK);
        mCreateFolder.setVisibility(View.VISIBLE);
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Number of levels above the clicked one. For example, with 4 back stack entries and
        // entryId 1, pop is 2, leaving root and level 1 on both stacks.
        int pop = count - entryId - 1;
        for (int i = 0; i < pop; i++) {
            fileStack.pop();
            fragmentStack.pop();
        }
        currentFile = fileStack.peek();
        mBtnCallListener = fragmentStack.peek();
        if (!(currentFile.hasWriteAuthority() && currentFile.dataCenterId == getmOperationFile().dataCenterId)) {
            if ("/".equals(currentFile.path)) {
                sure.setVisibility(View.GONE);
            } else {
                sure.setEnabled(false);
                sure.setTextColor(Color.GRAY);
                if (!currentFile.hasWriteAuthority()) {
                    Toast.makeText(this, R.string.cannot_move_copy_to_no_authority, Toast.LENGTH_SHORT).show();
                }
                if (currentFile.dataCenterId != getmOperationFile().dataCenterId) {
                    Toast.makeText(this, R.string.cannot_move_copy_to_different_data_center, Toast.LENGTH_SHORT).show();
                }
            }

        }
        // INVISIBLE keeps the create-folder row's space in the layout, unlike the GONE used in
        // onCreate.
        if (!currentFile.canCreateFolder()) {
            mCreateFolder.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void transferFragment(FragmentNavigator fragmentNavigator) {

    }

}
