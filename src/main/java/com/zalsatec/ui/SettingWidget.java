/*
 * Builds a settings screen from one inflated layout and switches it between three panels: the main
 * list, a sort-order picker and a cache-mode picker. The constructor looks up every view, wires
 * the click handlers, shows the main panel and fills the sort and cache labels from Params. Each
 * option writes its value to Params and returns to the main panel, where setLayout refreshes the
 * labels through setValue. loadStatus, setNetSpace and doBack are public entry points for the host
 * activity, and getSortModify reports whether a sort option was picked since the flag was last set
 * through setSortModify.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

import java.io.File;

public class SettingWidget {
    private static final int LAYOUT_CACHE = 3;
    private static final int LAYOUT_MAIN = 1;
    private static final int LAYOUT_NONE = 0;
    private static final int LAYOUT_SORT = 2;
    private static final String TAG = "SettingActivity";
    private static final boolean mDebug = false;

    private MainActivity mActivity = null;
    private Params mParams = null;

    private View mView = null;
    private View mTopView = null;
    private Button mBackBtn = null;
    private Button mLogoutBtn = null;

    private TextView mMailTxt = null;
    private TextView mSpaceTxt = null;
    private TextView mDomainTxt = null;
    private TextView mCacheAttentionTxt = null;
    private TextView mLocalSpaceTxt = null;
    private TextView mSortTxt = null;
    private CheckBox mRememberCheck = null;
    private TextView mVersionTxt = null;
    private TextView mUserTxt = null;
    private TextView mClearCacheTxt = null;
    private TextView mHelpTxt = null;
    private TextView mUpdateTxt = null;

    private View mLayoutMain = null;
    private View mLayoutSort = null;
    private View mLayoutCache = null;
    private View mLayoutSpace = null;
    private View mLayoutDomain = null;
    private View mLayoutHelp = null;
    private View mLayoutSortItem = null;
    private View mLayoutCacheItem = null;

    private TextView mCacheWifiTxt = null;
    private TextView mCacheAllTxt = null;
    private TextView mCacheNoneTxt = null;

    private TextView mSortNameTxt = null;
    private TextView mSortNamedescTxt = null;
    private TextView mSortTimeTxt = null;
    private TextView mSortTimedescTxt = null;

    /**
     * Starts at LAYOUT_NONE so the first setLayout(LAYOUT_MAIN) differs from the current index and
     * is not skipped by its early return.
     */
    private int mLayoutIdx = LAYOUT_NONE;
    /**
     * Set to true by each of the four sort options. Nothing in this class clears it; only
     * setSortModify can reset it.
     */
    private boolean mSortModify = false;

    public SettingWidget(MainActivity activity, Params params) {
        mActivity = activity;
        mParams = params;

        // Inflated without a parent, so every panel below is a child of this one view and every
        // findViewById must run after this line.
        mView = mActivity.getLayoutInflater().inflate(R.layout.setting, null);

        mLayoutMain = mView.findViewById(R.id.layout_setting_main);
        mLayoutSort = mView.findViewById(R.id.layout_setting_sort);
        mLayoutCache = mView.findViewById(R.id.layout_setting_cache);
        mLayoutSpace = mView.findViewById(R.id.layout_setting_space);
        mLayoutDomain = mView.findViewById(R.id.layout_setting_domain);
        mLayoutHelp = mView.findViewById(R.id.layout_setting_help);

        // The load methods must run before setLayout, because setLayout changes mBackBtn (set in
        // loadTop) and its call to setValue writes to mSortTxt and mCacheAttentionTxt (set in
        // loadMain).
        loadTop();
        loadMain();
        loadCache();
        loadSort();
        setLayout(LAYOUT_MAIN);

        setValue();
    }

    private void loadMain() {
        mUserTxt = (TextView) mView.findViewById(R.id.txt_user);
        // Sub-accounts are labelled as users; other accounts are labelled by mail.
        if (mParams.getSubAccount()) {
            mUserTxt.setText(R.string.login_user);
        } else {
            mUserTxt.setText(R.string.login_mail);
        }
        mMailTxt = (TextView) mView.findViewById(R.id.txt_mail);
        mSpaceTxt = (TextView) mView.findViewById(R.id.txt_space);
        mDomainTxt = (TextView) mView.findViewById(R.id.txt_domain);
        mLocalSpaceTxt = (TextView) mView.findViewById(R.id.txt_local_space);
        mVersionTxt = (TextView) mView.findViewById(R.id.txt_version);
        mCacheAttentionTxt = (TextView) mView
                .findViewById(R.id.txt_cache_attention);
        mLayoutCacheItem = mView.findViewById(R.id.layout_cache_attention);
        mLayoutCacheItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayout(LAYOUT_CACHE);
            }
        });

        mSortTxt = (TextView) mView.findViewById(R.id.txt_sort);
        mLayoutSortItem = mView.findViewById(R.id.layout_sort);
        mLayoutSortItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayout(LAYOUT_SORT);
            }
        });

        mRememberCheck = (CheckBox) mView.findViewById(R.id.check_remember);
        mRememberCheck.setChecked(mParams.getSaveAccount());
        mRememberCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                mParams.setSaveAccount(cb.isChecked());
            }
        });

        mClearCacheTxt = (TextView) mView.findViewById(R.id.txt_clear_cache);
        mClearCacheTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirmDlg();
            }
        });

        mHelpTxt = (TextView) mView.findViewById(R.id.txt_help);
        mHelpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, HelpActivity.class);
                mActivity.startActivity(intent);
            }
        });
        // The help entry is hidden on pads, so the help activity can only be opened from other
        // devices.
        if (Tools.isPad(mActivity)) {
            mLayoutHelp.setVisibility(View.GONE);
        }

        mUpdateTxt = (TextView) mView.findViewById(R.id.txt_update);
        mUpdateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Update up = new Update(mActivity);
                up.doUpdate();
            }
        });

        mMailTxt.setText(mParams.getUserName());

        // With a domain the row shows it joined to the lowercased host, e.g. "acme" gives
        // "acme.diskservice.example". Without one, the domain row is hidden and the space row
        // takes the bottom-item background, so the group still ends on a bottom edge.
        if (mParams.getDomain() != null && !mParams.getDomain().equals("")) {
            mDomainTxt.setText(mParams.getDomain()
                    + "."
                    + "DISKSERVICE.EXAMPLE".toLowerCase());
        } else {
            mDomainTxt.setText("DISKSERVICE.EXAMPLE");

            mLayoutDomain.setVisibility(View.GONE);
            mLayoutSpace.setBackgroundResource(R.drawable.setting_item_bottom);
        }
    }

    private void loadCache() {
        mCacheWifiTxt = (TextView) mView.findViewById(R.id.txt_cache_wifi);
        // Wifi-only caching is applied at once: it is stored, sync is reset, and returning to the
        // main panel refreshes the cache label.
        mCacheWifiTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParams.setCache("wifi");
                mActivity.resetSync();
                setLayout(LAYOUT_MAIN);
            }
        });

        mCacheAllTxt = (TextView) mView.findViewById(R.id.txt_cache_all);
        mCacheAllTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "all" mode is only stored once the user confirms in show3GConfirmDlg.
                show3GConfirmDlg();
            }
        });

        mCacheNoneTxt = (TextView) mView.findViewById(R.id.txt_cache_none);
        mCacheNoneTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParams.setCache("none");
                mActivity.resetSync();
                setLayout(LAYOUT_MAIN);
            }
        });
    }

    private void loadSort() {
        mSortNameTxt = (TextView) mView.findViewById(R.id.txt_sort_name);
        mSortNameTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four sort values "title", "titledesc", "time" and "timedesc" are the ones
                // setValue maps back to labels.
                mParams.setSort("title");
                setLayout(LAYOUT_MAIN);

                mSortModify = true;
            }
        });

        mSortNamedescTxt = (TextView) mView.findViewById(R.id.txt_sort_namedesc);
        mSortNamedescTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParams.setSort("titledesc");
                setLayout(LAYOUT_MAIN);

                mSortModify = true;
            }
        });
        
        mSortTimeTxt = (TextView) mView.findViewById(R.id.txt_sort_time);
        mSortTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParams.setSort("time");
                setLayout(LAYOUT_MAIN);

                mSortModify = true;
            }
        });

        mSortTimedescTxt = (TextView) mView.findViewById(R.id.txt_sort_timedesc);
        mSortTimedescTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParams.setSort("timedesc");
                setLayout(LAYOUT_MAIN);

                mSortModify = true;
            }
        });
    }

    public View getView() {
        return mView;
    }

    private void loadTop() {
        mBackBtn = (Button) mView.findViewById(R.id.setting_btn_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mLogoutBtn = (Button) mView.findViewById(R.id.setting_btn_logout);
        if (Tools.isPad(mActivity)) {
            mLogoutBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored password is cleared before exit.
                mParams.setPasswd("");
                mActivity.doExit(true);
            }
        });

        mTopView = mView.findViewById(R.id.layout_setting_top);
        if (Tools.isPad(mActivity)) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
    }

    /**
     * From the sort or cache panel this goes back to the main panel; from the main panel it leaves
     * to the disk view. It always returns true, so the back press counts as handled.
     */
    public boolean doBack() {
        if (mLayoutIdx == LAYOUT_SORT
                || mLayoutIdx == LAYOUT_CACHE) {
            setLayout(LAYOUT_MAIN);
        } else {
            mActivity.returnDisk();
        }
        return true;
    }

    /**
     * Only asks the activity for server space when net is true; after clearing the cache,
     * loadStatus(false) refreshes just the local size and version.
     */
    public void loadStatus(boolean net) {
        if (net) {
            mActivity.getSpace();
        }

        // Local usage excludes the attention and transport list files
        try {
            // Local usage is the recursive size of the user directory minus the two list files.
            // For example, 10,000 bytes in total, 300 for attention.xml and 200 for transport.xml
            // gives 9,500. A negative result is clamped to zero.
            File file = new File(Tools.getUserDir(mParams));
            long count = calcDir(file);
            long attcount = calcFile(Tools.getUserDir(mParams) + "/attention.xml");
            long transcount = calcFile(Tools.getUserDir(mParams) + "/transport.xml");

            count = count - attcount - transcount;
            if (count < 0) {
                count = 0;
            }
            mLocalSpaceTxt.setText(Tools.getSpaceStr(count));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the package info lookup throws, the exception is printed and the version label keeps
        // its old text.
        PackageManager manager = mActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            mVersionTxt.setText(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File.length() returns 0 for a missing file, so a list file that does not exist subtracts
     * nothing.
     */
    private long calcFile(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.length();
    }

    /**
     * Sums file sizes depth-first through subdirectories. listFiles() returns null when the path
     * is not a directory or cannot be read, and such a path counts as 0.
     */
    private long calcDir(File dir) {
        long count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            count = 0;
        } else {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    count = count + calcDir(files[i]);
                } else {
                    count = count + files[i].length();
                }
            }
        }
        return count;
    }

    /**
     * Shows "used/total" as formatted sizes. If either string is null or not a valid long, the
     * label keeps its previous text.
     */
    public void setNetSpace(String totalspacestr, String spacestr) {
        if (totalspacestr == null || spacestr == null) {
            return;
        }

        try {
            long totalspace = Long.valueOf(totalspacestr);
            long space = Long.valueOf(spacestr);
            mSpaceTxt.setText(Tools.getSpaceStr(space) + "/"
                    + Tools.getSpaceStr(totalspace));
        } catch (Exception e) {

        }
    }

    /**
     * Repeating the current index does nothing. Otherwise all three panels are hidden and only the
     * chosen one is shown. Only the main panel refreshes its labels, and an unknown index leaves
     * all three hidden.
     */
    public void setLayout(int idx) {
        if (idx == mLayoutIdx) {
            return;
        }
        mLayoutIdx = idx;

        mLayoutMain.setVisibility(View.GONE);
        mLayoutSort.setVisibility(View.GONE);
        mLayoutCache.setVisibility(View.GONE);

        if (mLayoutIdx == LAYOUT_MAIN) {
            if (Tools.isPad(mActivity)) {
                mBackBtn.setText(R.string.main_btn_disk);
            } else {
                mBackBtn.setText(R.string.main_btn_disk);
            }
            mLayoutMain.setVisibility(View.VISIBLE);
            setValue();
        } else if (mLayoutIdx == LAYOUT_SORT) {
            mBackBtn.setText(R.string.main_btn_return);
            mLayoutSort.setVisibility(View.VISIBLE);
        } else if (mLayoutIdx == LAYOUT_CACHE) {
            mBackBtn.setText(R.string.main_btn_return);
            mLayoutCache.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the stored sort and cache values to their labels. An unrecognised value leaves that
     * label's text unchanged.
     */
    public void setValue() {
        String name = mParams.getSort();
        if (name.equals("title")) {
            mSortTxt.setText(mActivity.getString(R.string.setting_sort_name));
        } else if (name.equals("titledesc")) {
            mSortTxt.setText(mActivity.getString(R.string.setting_sort_namedesc));
        } else if (name.equals("time")) {
            mSortTxt.setText(mActivity.getString(R.string.setting_sort_time));
        } else if (name.equals("timedesc")) {
            mSortTxt.setText(mActivity.getString(R.string.setting_sort_timedesc));
        }

        name = mParams.getCache();
        if (name.equals("wifi")) {
            mCacheAttentionTxt.setText(mActivity
                    .getString(R.string.setting_cache_wifi));
        } else if (name.equals("none")) {
            mCacheAttentionTxt.setText(mActivity
                    .getString(R.string.setting_cache_none));
        } else if (name.equals("all")) {
            mCacheAttentionTxt.setText(mActivity
                    .getString(R.string.setting_cache_all));
        }
    }

    /**
     * OK clears the cache and then recomputes the local size without a network request. Cancel
     * only closes the dialog.
     */
    public void showClearConfirmDlg() {
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setTitle(mActivity.getString(R.string.info));
        build.setMessage(mActivity.getString(R.string.setting_clear_or_not));
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.clearCache();
                loadStatus(false);
            }
        });
        build.setNegativeButton(R.string.cancel, null);
        build.show();
    }

    public void show3GConfirmDlg() {
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setTitle(mActivity.getString(R.string.info));
        build.setMessage(mActivity.getString(R.string.setting_3g_or_not));
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same steps as the wifi and none options, but they only run after confirmation.
                mParams.setCache("all");
                mActivity.resetSync();
                setLayout(LAYOUT_MAIN);
            }
        });
        build.setNegativeButton(R.string.cancel, null);
        build.show();
    }

    public boolean getSortModify() {
        return mSortModify;
    }

    public void setSortModify(boolean modify) {
        mSortModify = modify;
    }
}
