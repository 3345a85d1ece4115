/*
 * Runs the signed-in home screen, where a bottom tab bar switches among a fixed set of fragments
 * (file spaces, common, transport, settings) that are added once and then only shown or hidden.
 * onCreate starts side requests for the virus download setting, the private data center flag and
 * an update check. It also registers receivers for session timeout and kick-offline broadcasts and
 * passes intent extras on to other screens. Between onStart and onStop three pollers run, and the
 * fragments are their listeners. Back presses go to the current fragment or to a two-step exit,
 * and onDestroy either ends the process or, after a logout, only clears the remembered folder and
 * space.
 */
package com.zalsatec.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivato.android.BrivatoSDK;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.callback.UpdateNotifier;
import com.zalsatec.util.ServerConfig;
import android.net.Uri;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.DataTable;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.file.LoginController;
import com.zalsatec.controller.fragment.CollectionFragment;
import com.zalsatec.controller.fragment.CommonFragment;
import com.zalsatec.controller.fragment.FileBrowserFragment;
import com.zalsatec.controller.fragment.SettingsFragment;
import com.zalsatec.controller.fragment.TransportFragment;
import com.zalsatec.model.EventMessage;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.PrivilegeCache;
import com.zalsatec.model.task.MessageCountPoller;
import com.zalsatec.model.task.PendingFilePoller;
import com.zalsatec.model.task.QuotaPoller;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.network.request.UserInfoTask;
import com.zalsatec.util.ActivityTracker;
import com.zalsatec.util.ActivityUtil;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.SearchHistory;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.helper.UpdateTask;
import com.zalsatec.util.session.SessionManager;
import com.zalsatec.view.TabBar;
import com.zalsatec.view.dialog.ResDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab clicks arrive in onTabBarClick as ids 100 to 103, each mapped to a menu id that
 * switchFragment resolves through FragmentHolder.
 */
public class MainActivity extends LDFragmentActivity implements TabBar.TabBarListener {

    /**
     * Created when the activity is instantiated and used only to clear exitPending 1.5 seconds
     * after a first back press.
     */
    private Handler handler = new Handler();
    /**
     * Started in onStart only outside guest mode and stopped in onStop; fragments implementing its
     * PendingListener are attached in initFragments and detached in onDestroy.
     */
    private PendingFilePoller syncManager = new PendingFilePoller();
    private QuotaPoller networkMonitor = new QuotaPoller();
    /**
     * Built in onCreate because it takes this activity; CountListener fragments are attached to it
     * in initFragments.
     */
    private MessageCountPoller noticeManager;
    /**
     * Shared singleton that feeds transport, file browser and collection fragments; released with
     * true in onDestroy.
     */
    public TransmissionManager mTransmissionManager;
    private SessionTimeoutReceiver sessionTimeoutReceiver;
    private KickOfflineReceiver kickOfflineReceiver;
    private AppPreferences preferences = AppPreferences.getInstance();
    private TabBar bottomBar;
    private TextView divider;
    /**
     * The single fragment left visible by the last transaction; each switch hides it before
     * showing the next one.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    private FragmentHolder fragments;
    private AppContext appContext;
    /**
     * Menu id of the last switch; initFragments sets it to the collection menu, which also
     * controls when the collect reminder appears.
     */
    private int currentMenuId;
    /**
     * Consumed and cleared by the next switchFragment call that lands on a FileBrowserFragment.
     */
    private FileEntity locationFolder;//将要定位显示的文件信息
    /**
     * Updated to the last menu id whose fragment is not common, transport or settings, so tab 100
     * returns to the last file space shown.
     */
    private int defaultMenuId = R.id.normal_menu_disk;
    /**
     * True for 1.5 seconds after a first back press with no active transfers; a second press
     * inside that window finishes the activity.
     */
    private boolean exitPending = false;
    /**
     * Read in onDestroy: true ends the whole process, while false keeps it alive; the logout and
     * timeout paths set it to false.
     */
    private boolean exitAppOnFinish = true;
    /**
     * Cleared after the first session timeout broadcast, so later ones in this activity do
     * nothing.
     */
    private boolean showTimeoutLogin = true;
    /**
     * Collects fragments entered through switchFragment that are not common, transport or
     * settings; tab 100 checks membership to detect a repeat tap on a file space.
     */
    private List<Fragment> fragmentStack = new ArrayList<Fragment>();
    /**
     * Both flags are passed to MessageUtil.handleLogout in onDestroy; the logout paths set
     * isLogoutBox, and the double-back exit sets logoutFinished.
     */
    private boolean isLogoutBox = false;
    private boolean logoutFinished = false;
    private boolean shareToBox; //分享到盒子的时候的标识
    /**
     * Paths from the incoming share intent, forwarded unchanged to the space chooser further down.
     */
    ArrayList<String> sharePaths = null;

    private RelativeLayout remindLayout;

    /**
     * EventBus delivers this on the main thread; type 1 carries an Integer that the tab bar shows
     * as a notice count, and every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(EventMessage event) {
        if (event == null) return;
        switch (event.getType()) {
            case 1:
                bottomBar.showNotice(this, (Integer) event.getData());
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Catching Error rather than Exception lets startup continue when SDK setup fails with
            // an Error; exceptions still propagate.
            BrivatoSDK.getInstance(this, DataTable.getTable());
        } catch (Error e) {
            System.out.println(e.getMessage());
        }
        isKickFinish = false;
        setContentView(R.layout.layout_main);
        PrivilegeCache.getInstance().reload();
        ActivityUtil.setup(this);

        // 获取病毒文件是否允许下载的配置
        checkVirusSetting();
        // Both requests run asynchronously and only write preferences, so the rest of onCreate
        // does not wait for them.
        loadPrivateDcState();


        shareToBox = getIntent().getBooleanExtra("box.intent.share.to.box", false);
        if (shareToBox) {
            sharePaths = getIntent().getStringArrayListExtra("box.intent.share.to.box.paths");
        }

        bottomBar = (TabBar) findViewById(R.id.bottom_bar);
        bottomBar.setOnTabBarClickListener(this);
        divider = (TextView) findViewById(R.id.divider);

        fragmentManager = getSupportFragmentManager();
        // FragmentHolder reads the user role and the last reviewed space and folder at
        // construction, so it must exist before initFragments adds its list.
        fragments = new FragmentHolder();

        appContext = AppContext.getInstance();
        noticeManager = new MessageCountPoller(this);
        mTransmissionManager = TransmissionManager.getInstance();

        sessionTimeoutReceiver = new SessionTimeoutReceiver();
        IntentFilter filter = new IntentFilter("box.zalsatec.session.timeout");
        // Both receivers stay registered until onDestroy, so timeout and kick broadcasts are
        // handled even while another activity is on top.
        registerReceiver(sessionTimeoutReceiver, filter);

        kickOfflineReceiver = new KickOfflineReceiver();
        IntentFilter kickOffFilter = new IntentFilter("box_intent_kick_offline");
        // Only this app sends the kick, so other apps may not reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(kickOfflineReceiver, kickOffFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(kickOfflineReceiver, kickOffFilter);
        }

        initFragments();
        // 打开Message List页
        if (!StringUtils.isEmpty(getIntent().getStringExtra("showMessage"))) {
            // Any non-empty showMessage extra opens the message list above this screen.
            startActivity(new Intent(this, NewMessageActivity.class));

        }


        // A folder passed as OpenFolder is opened in its own browser activity with FirstTimeCache
        // set to false, while the home screen stays beneath it.
        FileEntity file = (FileEntity) getIntent().getSerializableExtra("OpenFolder");
        if (file != null) {
            Intent intent = new Intent(this, FileBrowserActivity.class);
            intent.putExtra("OpenFolder", file);
            intent.putExtra("FirstTimeCache", false);
            startActivity(intent);
        }
        resumeUnfinishedTasks();

        if (AppConstants.checkUpdate) {
            UpdateTask task = new UpdateTask(this);
            task.setSilent(true);
            task.execute();
            // The update SDK asks the same update host; onDestroy's SUS.finish() stops it.
            Uri updateUri = Uri.parse(ServerConfig.getInstance().getUpdateUrl());
            // Only scheme and authority are kept, so any path or query in the update URL is
            // dropped.
            SUS.setUpdateServer(updateUri.getScheme() + "://" + updateUri.getEncodedAuthority());
            SUS.versionUpdate(this, new UpdateNotifier.Listener(this));
        }

        String lastFolderId = preferences.getLastReviewedFolder();
        String lastReviewedSpace = preferences.getLastReviewedSpace();

        // Resets the remembered position when the space is null or empty and the folder is null or
        // non-empty; for example folder "abc" with space "" is reset. FragmentHolder has already
        // read these values, so the reset only affects later reads.
        if ((lastFolderId == null || !lastFolderId.equals(""))
                && (lastReviewedSpace == null || lastReviewedSpace.equals(""))) {
            preferences.resetLastReviewed();
        }

        preferences.isPersonalSpaceDisabled();

        if (shareToBox) {
            // Share requests open the space chooser with the same flag and path list the launching
            // intent carried.
            Intent intent = new Intent(this, ChoseShareFileSpaceActivity.class);
            intent.putExtra("box.intent.share.to.box", true);
            intent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
            startActivity(intent);
        }
        // Opens the gesture lock screen when gestures are enabled but no gesture password is
        // stored, except in guest mode.
        if (TextUtils.isEmpty(AppPreferences.getInstance().getGesturePassword())
                && preferences.isGestureOpen() && !preferences.isGuestMode()) {
            startActivity(new Intent(this, GuestureLockActivity.class));
        }

        handleOpenLink();

        // 显示收藏提示
        if (preferences.isCommonRemindShown() && !preferences.isGuestMode() && currentMenuId == R.id.manager_menu_collection) {
            // initFragments has just set currentMenuId to the collection menu, so the reminder
            // shows on each start while the preference flag stays set.
            showCollectRemind();
        }
        // Paired with ActivityTracker.unregister at the end of onDestroy.
        ActivityTracker.register(this);
    }

    /**
     * Reads the console_virus_file_download entry from the server's setting list and stores it as
     * the virus download preference.
     */
    private void checkVirusSetting() {
        String accountId = AppContext.accountId;
        // Concatenating with "" turns a null accountId into the text "null" instead of passing
        // null.
        AsyncOperationEngine.execute(new MoveFileTask("1", "" + accountId, null, new MoveFileTask.MoveFileCallback() {
            @Override
            public void onResult(int statusCode, JSONObject response) {

                // Any status other than 200, or a body without content, leaves the stored
                // preference unchanged.
                if (statusCode == 200) {
                    if (!response.has("content"))
                        return;
                    JSONArray array = response.optJSONArray("content");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        String name = obj.optString("name");
                        if (StringUtils.isEmpty(name)) continue;
                        if (name.equals("console_virus_file_download")) {
                            // Only the first element of values is read, and Boolean.parseBoolean
                            // makes only the text true, in any letter case, allow downloads.
                            boolean isAllow = Boolean.parseBoolean(obj.optJSONArray("values").opt(0).toString());
                            preferences.setConsoleVirusFileDownload(isAllow);
                        }
                    }
                }
            }
        }));
    }

    /**
     * Called from both onCreate and onNewIntent; when the save path extra is non-empty, it reports
     * an open_link stat and forwards all four link extras to ShowLinkActivity.
     */
    private void handleOpenLink() {
        String savePath = getIntent().getStringExtra("box_intent_link_save");
        if (!StringUtils.isEmpty(savePath)) {

            String date = getIntent().getStringExtra("box_intent_link_date");
            String person = getIntent().getStringExtra("box_intent_link_persion");
            String fileName = getIntent().getStringExtra("box_intent_link_filename");
            StatReporter.reportLinkToApp("open_link");
            Intent intent = new Intent(this, ShowLinkActivity.class);
            intent.putExtra("box_intent_link_save", savePath);
            intent.putExtra("box_intent_link_date", date);
            intent.putExtra("box_intent_link_persion", person);
            intent.putExtra("box_intent_link_filename", fileName);
            startActivity(intent);
        }
    }

    /**
     * Two steps: tapping the collect panel swaps it for the notice panel, then tapping the notice
     * panel hides the whole overlay and clears the flag so it stops appearing. Listeners are
     * attached again on each call.
     */
    private void showCollectRemind() {
        remindLayout = (RelativeLayout) findViewById(R.id.rel_remind);
        remindLayout.setVisibility(View.VISIBLE);

        final LinearLayout noticeLayout = (LinearLayout) findViewById(R.id.ll_remind_notice);
        final LinearLayout collectLayout = (LinearLayout) findViewById(R.id.ll_remind_collect);
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindLayout.setVisibility(View.GONE);
                preferences.setCommonRemindShown(false);
            }
        });
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectLayout.setVisibility(View.GONE);
                noticeLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 加载是否为私有数据中心
     */
    private void loadPrivateDcState() {
        UserInfoTask.UserInfoCallback callback = new UserInfoTask.UserInfoCallback() {

            @Override
            public void onResult(int statusCode, JSONObject data) {
                if (statusCode == 200) {
                    // optBoolean yields false when the field is missing, so such a response stores
                    // false.
                    boolean isPrivateDc = data.optBoolean("is_private_dc");
                    preferences.setPrivateDc(isPrivateDc);
                }
            }
        };
        AsyncOperationEngine.execute(new UserInfoTask(callback));
    }

    /**
     * 在后台删除既不是最近浏览也没有收藏的记录。
     */
    private void resumeUnfinishedTasks() {

        // Runs off the main thread because listing and deleting records may touch storage;
        // AppContext.userId is read when the task starts running.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... values) {

                Iterator<FavoriteFile> favoriteFiles = FavoriteFile.listByUserId(AppContext.userId).iterator();

                while (favoriteFiles.hasNext()) {

                    FavoriteFile delegate = favoriteFiles.next();
                    // A record survives if either counter is non-zero.
                    if (delegate.recentBrowse == 0 && delegate.collection == 0)
                        delegate.delete();
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A location_folder extra takes priority, and the rest of this method is skipped for it.
        FileEntity entity = (FileEntity) intent.getSerializableExtra("location_folder");
        if (entity != null) {

            // Clearing it first means any switch made while selecting tab 100 finds no pending
            // folder; it is set again just before the real switch.
            locationFolder = null;
            bottomBar.selectTab(100);
            locationFolder = entity;
            // Folders of type self open in the personal space and every other type in the
            // enterprise disk; if the personal fragment is absent the switch does nothing and the
            // folder stays pending.
            if (entity.pathType.equals("self")) {
                switchFragment(R.id.normal_menu_personalfile);
            } else {
                switchFragment(R.id.normal_menu_disk);
            }
            return;
        }

        // Shows the current fragment again and runs its refresh branch in switchFragment.
        switchFragment(currentMenuId);

        if (intent.getIntExtra("id", -1) == R.id.normal_menu_transport) {
            // A hidden bottom bar means a fragment is in a nested view, so it is backed out first
            // before the bar returns.
            if (bottomBar.getVisibility() == View.GONE) {
                if (currentFragment instanceof FileBrowserFragment) {
                    ((FileBrowserFragment) currentFragment).handleBack();
                } else if (currentFragment instanceof CommonFragment) {
                    ((CommonFragment) currentFragment).handleBack();
                }
                bottomBar.setVisibility(View.VISIBLE);
            }
            // Marks the transport tab as selected.
            bottomBar.selectTab(102);
        }

        handleOpenLink();
        // Repeats the onCreate checks, because a reused activity gets new extras here instead of
        // through onCreate.
        if (TextUtils.isEmpty(AppPreferences.getInstance().getGesturePassword())
                && preferences.isGestureOpen() && !preferences.isGuestMode()) {
            startActivity(new Intent(this, GuestureLockActivity.class));
        }
    }

    /**
     * In guest mode none of the three pollers start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!preferences.isGuestMode()) {
            syncManager.start2();
            networkMonitor.start();
            noticeManager.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopped without checking guest mode.
        syncManager.stop();
        networkMonitor.stop();
        noticeManager.stop();

        // Saves the browser position when the screen leaves view; switchFragment does the same
        // when leaving a file space for another kind of fragment.
        if (currentFragment instanceof FileBrowserFragment) {
            FileBrowserFragment fragment = (FileBrowserFragment) currentFragment;
            fragment.saveState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the logout flags set earlier by the logout, timeout or double-back paths.
        MessageUtil.handleLogout(isLogoutBox, logoutFinished);
        com.lenovo.lps.reaper.sdk.DnsFailureReporter.getInstance().flush(false);
        if (mTransmissionManager != null) {
            mTransmissionManager.release(true);
        }
        // Matches the two registrations made in onCreate.
        unregisterReceiver(sessionTimeoutReceiver);
        unregisterReceiver(kickOfflineReceiver);
        syncManager.clearListeners();
        noticeManager.clearListeners();
        SUS.finish();

        // System.exit does not return, so on this branch the tracker call below is never reached.
        if (exitAppOnFinish) {
            AsyncOperationEngine.shutdown();
            SessionManager.prepare();
            System.exit(0);
        } else {
            // Empty values make the next FragmentHolder set no initial path.
            preferences.setLastReviewedFolder("");
            preferences.setLastReviewedSpace("");
        }
        ActivityTracker.unregister(this);
    }

    @Override
    public void onBackPressed() {

        // Fragments that implement BackPressListener take the back press themselves; all others go
        // to the exit flow.
        if (currentFragment instanceof BackPressListener) {
            ((BackPressListener) currentFragment).handleBack();
        } else {
            onFinishApp();
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * onNewIntent reads a GONE bar as a sign that the current fragment is in a nested view.
     */
    @Override
    public void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    @Override
    public void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    @Override
    public void setExitApp(boolean exit) {
        // Decides in onDestroy whether the process ends.
        exitAppOnFinish = exit;
    }

    /**
     * 初始化Fragments
     */
    private void initFragments() {

        // Adds every fragment in list order; each one hides the previous current fragment and is
        // shown, so after the loop only the last one, the common fragment, is visible.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        for (Fragment fragment : fragments.fragmentList) {

            transaction.add(R.id.content, fragment);
            if (currentFragment != null)
                transaction.hide(currentFragment);

            // The first three checks are exclusive, so a fragment matching the pending listener
            // check is not added to the transmission manager here; the collection and count checks
            // below are independent.
            if (fragment instanceof PendingFilePoller.PendingListener) {

                syncManager.addListener((PendingFilePoller.PendingListener) fragment);
            } else if (fragment instanceof TransportFragment) {
                mTransmissionManager.addListener((TransportFragment) fragment);
            } else if (fragment instanceof FileBrowserFragment) {
                mTransmissionManager.addListener((FileBrowserFragment) fragment);
            }
            if (fragment instanceof CollectionFragment) {
                mTransmissionManager.addListener((CollectionFragment) fragment);
            }
            if (fragment instanceof MessageCountPoller.CountListener) {

                noticeManager.addListener((MessageCountPoller.CountListener) fragment);
            }

            transaction.show(fragment);
            currentFragment = fragment;
        }

        // Matches the common fragment, the last one shown by the loop.
        currentMenuId = R.id.manager_menu_collection;
        transaction.commitAllowingStateLoss();
    }

    /**
     * 切换Fragment
     *
     * @param id 菜单Id
     */
    @Override
    public void switchFragment(int id) {

        // An id with no fragment, or with a fragment not in fragmentList, returns before anything
        // is hidden or committed. For example, for an admin user normal_menu_personalfile maps to
        // null and the screen stays as it is.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment newFragment = fragments.getFragmentByMenuId(id);
        Fragment oldFragment = currentFragment;

        if (!fragments.containsFragment(newFragment))
            return;

        if (currentFragment != null)
            transaction.hide(currentFragment);

        transaction.show(newFragment);
        currentFragment = newFragment;

        // Common, transport and settings fragments refresh when shown; all other fragments become
        // the default for tab 100 and are recorded in fragmentStack.
        if (currentFragment instanceof CommonFragment) {

            CommonFragment fragment = (CommonFragment) currentFragment;
            fragment.refreshCurrentPage();

        } else if (currentFragment instanceof TransportFragment) {
            ((TransportFragment) currentFragment).reloadTasks();
        } else if (currentFragment instanceof SettingsFragment) {
            ((SettingsFragment) currentFragment).refreshView();
        } else {
            defaultMenuId = id;
            fragmentStack.add(currentFragment);
        }
        currentMenuId = id;

        // commitAllowingStateLoss lets this run after state has been saved, for example from
        // onNewIntent.
        transaction.commitAllowingStateLoss();
        // State is saved only when leaving a file browser for another kind of fragment; switching
        // between two file spaces does not save it.
        if (oldFragment instanceof FileBrowserFragment && !(currentFragment instanceof FileBrowserFragment)) {
            FileBrowserFragment oldFileFragment = ((FileBrowserFragment) oldFragment);
            oldFileFragment.saveState();
        }


        // The folder is cleared before resetToFolder runs, so it is applied only once.
        if (locationFolder != null && currentFragment instanceof FileBrowserFragment) {
            FileBrowserFragment fragment = (FileBrowserFragment) currentFragment;
            FileEntity folder = locationFolder;
            locationFolder = null;
            fragment.resetToFolder(folder);
        }

        // 设置标签的显示
        if (currentFragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) currentFragment).updateSpaceTabs(id);
        }


        // Shows the reminder again when the common tab is reached while the flag is still set.
        if (preferences.isCommonRemindShown() && !preferences.isGuestMode() && currentMenuId == R.id.manager_menu_collection) {
            showCollectRemind();
        }
    }

    @Override
    public void onFinishApp() {
        // While transfers are active, one confirmed dialog replaces the double-press exit, and it
        // cannot be dismissed by tapping outside.
        if (mTransmissionManager.getTaskCount() > 0) {
            ResDialog.Builder builder = new ResDialog.Builder(this);

            builder.setTitle(R.string.warm_tip);
            builder.setMessage(R.string.main_exit_or_not);
            builder.setPositiveButton(R.string.ok,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // finish leaves exitAppOnFinish as it is, so by default onDestroy ends
                            // the process.
                            finish();
                        }
                    });

            builder.setNegativeButton(R.string.cancel,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            ResDialog dialog = builder.create();
            dialog.setOwnerActivity(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {

            if (!exitPending) {

                Toast.makeText(appContext,
                        getString(R.string.again_leave, getString(R.string.app_name)),
                        Toast.LENGTH_SHORT).show();
                exitPending = true;
                // Example: a press at 0 s shows the toast, a press at 1.0 s exits, and a press at
                // 2.0 s shows the toast again because the flag was cleared at 1.5 s.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 1500);
            } else {
                // Marks a user-chosen exit for MessageUtil.handleLogout in onDestroy and logs it
                // as a logout event.
                logoutFinished = true;
                finish();
                LogUploader.reportEvent(getString(R.string.category_login_or_cancel),
                        getString(R.string.action_logout), "");
            }
        }
    }

    public void closeMenu() {
        super.closeMenu();
    }

    public void onTransport(List<TaskInfo> tasks) {
        // Passes the tasks to the shared transmission manager, whose listeners include the
        // transport and file browser fragments.
        mTransmissionManager.addTasks(tasks);
    }

    @Override
    public void onTabBarClick(int tabId) {
        switch (tabId) {
            case 100:
                // 重复点击文件标签：不在根目录时返回根目录
                if (isInFragmentStack() && !preferences.isGuestMode()) {
                    // The cast holds because only file browsers reach fragmentStack:
                    // switchFragment records only fragments outside the common, transport and
                    // settings types.
                    FileBrowserFragment fragment = (FileBrowserFragment) currentFragment;
                    // A repeat tap at the root does nothing; elsewhere it returns to the root.
                    if (!fragment.getCurrentFolder().path.equals("/")) {
                        fragment.resetToRoot();
                    }
                    break;
                }
                // Also reached in guest mode, where a repeat tap just shows the default file space
                // again.
                switchFragment(defaultMenuId);
                break;
            case 101:
                switchFragment(R.id.manager_menu_collection);
                StatReporter.reportTyped("tab_click", "common");
                break;
            case 102:
                switchFragment(R.id.manager_menu_transport);
                StatReporter.reportTyped("tab_click", "transport");
                break;
            case 103:
                switchFragment(R.id.manager_menu_setting);
                StatReporter.reportTyped("tab_click", "setting");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the fragments once per activity and decides which of them initFragments adds, based
     * on the user role and on whether the personal space is disabled.
     */
    class FragmentHolder {

        private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        FileBrowserFragment diskFragment = new FileBrowserFragment();
        FileBrowserFragment personalFragment;
        FileBrowserFragment personalShareFragment;
        FileBrowserFragment receivedShareFragment;
        CommonFragment commonFragment;
        TransportFragment transportFragment;
        SettingsFragment settingsFragment;

        FragmentHolder() {
            diskFragment.setPathType("ent");

            // Admin users and users with the personal space disabled get no personal or share
            // fragments, so their menu ids map to null.
            if (!"admin".equals(preferences.getUserRole())) {

                if (!preferences.isPersonalSpaceDisabled()) {
                    personalFragment = new FileBrowserFragment();
                    personalFragment.setPathType("self");

                    // These two are given a path type but not added to fragmentList below, so
                    // containsFragment fails for their menus and switchFragment ignores them.
                    personalShareFragment = new FileBrowserFragment();
                    personalShareFragment.setPathType("share_out");

                    receivedShareFragment = new FileBrowserFragment();
                    receivedShareFragment.setPathType("share_in");
                }
            }

            commonFragment = new CommonFragment();
            transportFragment = new TransportFragment();
            settingsFragment = new SettingsFragment();

            // 更新设置
            preferences = AppPreferences.getInstance();
            String folderId = preferences.getLastReviewedFolder();
            String fsType = preferences.getLastReviewedSpace();
            String prefixNeid = preferences.getLastReviewedPrefixNeid();

            // When a non-enterprise space was last viewed and the personal space is now disabled,
            // the remembered folder is dropped.
            if (!fsType.equals("ent") && preferences.isPersonalSpaceDisabled()) {
                folderId = "";
            }

            // Only the fragment for the remembered space gets an initial path; a prefix id is
            // passed only to the two share spaces.
            if (fsType.equals("ent")) {
                diskFragment.setInitialPath(folderId, "");
            } else if (fsType.equals("self") && personalFragment != null) {
                personalFragment.setInitialPath(folderId, "");
            } else if (fsType.equals("share_out") && personalShareFragment != null) {
                personalShareFragment.setInitialPath(folderId, prefixNeid);
            } else if (fsType.equals("share_in") && receivedShareFragment != null) {
                receivedShareFragment.setInitialPath(folderId, prefixNeid);
            }

            // This order sets the add order in initFragments, and the last fragment added, the
            // common fragment, is the one left shown.
            fragmentList.add(settingsFragment);
            fragmentList.add(transportFragment);

            if (!"admin".equals(preferences.getUserRole())) {

                if (!preferences.isPersonalSpaceDisabled()) {
                    fragmentList.add(personalFragment);
                }
            }

            fragmentList.add(diskFragment);
            fragmentList.add(commonFragment);
        }

        /**
         * Normal and manager menu ids map to the same fragment where both exist.
         */
        public Fragment getFragmentByMenuId(int id) {

            switch (id) {

                case R.id.normal_menu_disk:
                case R.id.manager_menu_disk:
                    return diskFragment;

                case R.id.normal_menu_personalfile:
                    return personalFragment;

                case R.id.normal_menu_personalshare:
                    return personalShareFragment;

                case R.id.normal_menu_receivedshare:
                    return receivedShareFragment;

                case R.id.normal_menu_collection:
                case R.id.manager_menu_collection:
                    return commonFragment;

                case R.id.normal_menu_transport:
                case R.id.manager_menu_transport:
                    return transportFragment;

                case R.id.normal_menu_setting:
                case R.id.manager_menu_setting:
                    return settingsFragment;

            }
            // Unknown ids return null, which containsFragment rejects.
            return null;
        }

        /**
         * Compares by identity, so only the exact instances built here match; a null argument
         * never matches.
         */
        boolean containsFragment(Fragment fragment) {

            for (Fragment existFragment : fragmentList) {

                if (fragment == existFragment) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fragments implementing this take over back presses from onBackPressed.
     */
    public interface BackPressListener {
        void handleBack();
    }

    /**
     * Finishes as a logout that keeps the process alive and tells MessageUtil.handleLogout that a
     * logout happened.
     */
    private void logoutAndFinish() {
        setExitApp(false);
        setIsLogoutBox();
        finish();
    }

    private boolean isInFragmentStack() {
        // True only when the current fragment is a file browser entered through switchFragment.
        return fragmentStack.contains(currentFragment);
    }

    public void setIsLogoutBox() {
        isLogoutBox = true;
    }

    /**
     * Shows the kick-offline dialog with the broadcast's info text and logs out when it is
     * dismissed.
     */
    class KickOfflineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("box_intent_kick_offline")) {
                DialogUtils.showKickOffline(context, intent.getStringExtra("box_intent_kick_offline_info"), new DialogUtils.KickOfflineListener() {
                    @Override
                    public void onDismiss() {
                        logoutAndFinish();
                    }
                });
            }
        }
    }

    /**
     * Handles a session timeout either by silent re-login or by resetting to guest mode and
     * returning to the auth screen.
     */
    class SessionTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("box.zalsatec.session.timeout")) {

                Log.d("SessionOutReceiver", "session timeout in main activity");
                // With auto login, the saved account is logged in again and the user state is left
                // untouched.
                if (AppConstants.autoLogin) {
                    openAuthPage();
                    return;
                }
                if (!preferences.isGuestMode()) {
                    // Only the first timeout clears the password, ids, login flag, gesture
                    // password and search history and switches to guest mode; later ones return
                    // here.
                    if (showTimeoutLogin) {
                        SearchHistory.getInstance().clearHistory();
                        preferences.setPasswd("");
                        AppContext.userId = "";
                        AppContext.accountId = "";
                        AppContext.isLogin = false;
                        preferences.setGesturePassword("");
                        preferences.setGuestMode(true);
                    } else {
                        return;
                    }
                    // The auth screen starts first; this activity then finishes as a logout once
                    // the file cache and session are cleared in the background.
                    startActivity(new Intent(MainActivity.this, AuthActivity.class));
                    AppContext.getInstance().unRegisterPush();
                    Toast.makeText(MainActivity.this,
                            R.string.session_timeout,
                            Toast.LENGTH_SHORT).show();

                    new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            FileEntity.clearFileEntities();
                            SessionManager.setSession(null, "");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Runs on the main thread after cleanup, so finish comes only after
                            // the session has been cleared.
                            setExitApp(false);
                            setIsLogoutBox();
                            finish();
                        }
                    }.execute();
                }
                // Also reached in guest mode, so any later broadcast does nothing.
                showTimeoutLogin = false;
            }
        }

        /**
         * Picks the auth type from the public cloud preference before loading the saved account.
         */
        private void openAuthPage() {
            LoginController controller = new LoginController();
            if (AppPreferences.getInstance().isLoginPublicCloud()) {
                controller.setAuthType("auth_type_box");
            } else {
                controller.setAuthType("auth_type_ent");
            }
            controller.loadSavedAccount();
        }
    }
}
