/*
 * Lets the user choose a destination folder for a move or copy and returns it to the caller as an
 * activity result. Folders are shown by MoveOrCopyFragment, and navigateTo pushes each deeper
 * folder onto the back stack under its own path. A back-stack listener sets currentPath to the top
 * entry's name, or to "/" when the stack is empty. Confirming returns currentPath in a toPath
 * extra, with result code 6 for a move or 8 for a copy. If currentPath equals the source path, a
 * toast is shown instead and the screen stays open.
 */
package com.zalsatec.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.callback.BtnCallListener;
import com.zalsatec.ui.base.BaseFragmentActivity;
import com.zalsatec.ui.fragment.DiskFragment;
import com.zalsatec.ui.fragment.MoveOrCopyFragment;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class MoveOrCopyPositionActivity extends BaseFragmentActivity implements BtnCallListener {

    private ImageView backButton = null;
    private ImageView createFolderButton = null;
    private TextView titleView = null;
    /**
     * Depth passed to each new fragment: 0 for the root, incremented before each pushed folder.
     */
    int level = 0;
    private Button cancelButton = null;
    private Button sureButton = null;
    /**
     * Folder that confirming will return; it starts at the root and is kept in step with the back
     * stack.
     */
    private String currentPath = "/";
    private boolean isMove = false;
    /**
     * Path from the com.zalsatec.intent.extra.PATH extra; the chosen destination must differ from
     * it.
     */
    private String sourcePath = null;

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

    }

    @Override
    public void onItemSelectionChanged(Map itemInfo, boolean isSelected) {

    }

    /**
     * load fragment
     */
    public void showFragment(String path) {
        level++;
        Fragment fragment = MoveOrCopyFragment.newInstance(level, path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The breadcrumb shows the last path segment: "/a/b" gives "b".
        ft.setBreadCrumbTitle(path.substring(path.lastIndexOf("/") + 1));
        ft.replace(R.id.simple_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Naming the entry with the path is what lets the back-stack listener recover currentPath
        // after Back.
        ft.addToBackStack(path);
        ft.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        //通知 fragment
        try {
            // A fragment that does not implement BtnCallListener is ignored and the previous
            // callbackListener is kept; this listener receives the create-folder requests.
            callbackListener = (BtnCallListener) fragment;
        } catch (Exception e) {
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:

                // The check is an exact string comparison; only an identical path triggers the
                // same-folder toast.
                if (sourcePath.equals(currentPath)) {
                    Toast.makeText(context, "目标目录与源目录相同，请选择其他目录", Toast.LENGTH_LONG).show();
                } else {
                    // The intent only carries the toPath extra back to the caller through
                    // setResult; it is never started.
                    Intent intent = new Intent(context, DiskFragment.class);
                    intent.putExtra("toPath", currentPath);
                    if (isMove) {
                        // Result code 6 marks a move and 8 a copy.
                        setResult(6, intent);
                    } else {
                        setResult(8, intent);
                    }
                    finish();
                }
                break;
            case R.id.move_or_copy_back:
                finish();
                break;
            case R.id.create_folder:
                // Forwards to the most recently attached fragment that implements BtnCallListener.
                callbackListener.onCreateFolderRequested();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_move_or_copy_position);
        this.backButton = (ImageView) this.findViewById(R.id.move_or_copy_back);
        this.createFolderButton = (ImageView) this
                .findViewById(R.id.create_folder);
        this.titleView = (TextView) this.findViewById(R.id.move_or_copy_title);
        this.cancelButton = (Button) this.findViewById(R.id.cancel);
        this.sureButton = (Button) this.findViewById(R.id.sure);
        this.backButton.setOnClickListener(this);
        this.createFolderButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.sureButton.setOnClickListener(this);

        // isMove defaults to false, so an intent without it is treated as a copy.
        this.isMove = this.getIntent().getBooleanExtra("isMove", false);
        if (isMove)
            this.titleView.setText("选择移动位置");
        else
            this.titleView.setText("选择复制位置");

        this.sourcePath = this.getIntent().getStringExtra(
                "com.zalsatec.intent.extra.PATH");

        FragmentBreadCrumbs mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
        mFragmentBreadCrumbs.setActivity(this);
        mFragmentBreadCrumbs.setTitle("企业空间", null);

        // first load
        if (savedInstanceState == null) {
            // The root fragment is committed without addToBackStack, so a back-stack count of 0
            // means the root, which the listener below maps to "/".
            Fragment fragment = MoveOrCopyFragment.newInstance(level, currentPath);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.simple_fragment, fragment);
            fragmentTransaction.commit();
        } else { // system recreate fragment system calling
            // After recreation the fragment manager restores the fragments, so only the depth and
            // currentPath need restoring.
            level = savedInstanceState.getInt("level");
            currentPath = savedInstanceState.getString("currentPath", "/");
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                // Example: after pushing "/a" and then "/a/b", the count is 2 and currentPath is
                // "/a/b"; one Back makes it 1 and "/a", and another makes it 0 and "/".
                currentPath = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : "/";
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("level", level);
        // Saving currentPath lets a recreated activity confirm the folder that was on screen.
        savedInstanceState.putString("currentPath", currentPath);
    }
}
