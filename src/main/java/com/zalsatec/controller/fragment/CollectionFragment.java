/*
 * Shows three tabs of files on one screen: offline copies kept on the device (index 0), collected
 * files fetched page by page from the server (1), and recently browsed entries stored locally (2).
 * The static currentType holds the active index, which is also the ViewPager page and the position
 * in pageListViews. Loads go through reloadData, which restarts loader 238; CollectionLoader reads
 * currentType on a background thread, fetches the matching list, hands it to fileAdapter or
 * offlineAdapter, and refreshView redraws on the UI thread. Long presses open a selection bar
 * whose callbacks land in the on...Action handlers, which act on the selected rows through
 * FileActionController. Setup order matters: onAttach builds the static fileDataManager and
 * registers the connectivity receiver, onCreateView builds views before adapters and listeners,
 * onActivityCreated starts the loader, and onDestroy removes the loader and the receiver.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.CommentActivity;
import com.zalsatec.controller.activity.ConfirmLoginActivity;
import com.zalsatec.controller.activity.FileBrowserActivity;
import com.zalsatec.controller.activity.FileBrowserOfflineActivity;
import com.zalsatec.controller.activity.InvalidQRCodeActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.NewMessageActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.activity.ServiceNotSupportActivity;
import com.zalsatec.controller.activity.ShowLinkActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.CacheManager;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.BaseListener;
import com.zalsatec.model.listener2.BottomBarListener;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.model.task.MessageCountPoller;
import com.zalsatec.model.task.PendingFilePoller;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.internal.ConnectivtyChangedReceiver;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.widget.CollectionBottomView;
import com.zalsatec.view.NoSlideViewPager;
import com.zalsatec.view.adapter.CollectionAdapter;
import com.zalsatec.view.adapter.OfflineFileAdapter;
import com.zalsatec.view.expandablelist.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements loader callbacks with a Boolean result, back-press handling, link actions, bottom-bar
 * events, message-count and pending-file callbacks, and transfer-task callbacks; the objects that
 * own those interfaces call the matching methods below.
 */
public class CollectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Boolean>,
        MainActivity.BackPressListener, LinkActionListener, BottomBarListener, MessageCountPoller.CountListener,
        PendingFilePoller.PendingListener, TaskListener {
    // 0: offline files, 1: collection, 2: recently browsed
    private static int currentType = 2;
    private RadioButton offlineRadio;
    private RadioButton collectionRadio;
    /**
     * Public field; the radio buttons and syncTabSelection move it with setCurrentItem, and its
     * page listener performs the actual tab switch.
     */
    public NoSlideViewPager viewPager;
    private ImageView sidebarButton;
    private CollectionBottomView bottomView;
    /**
     * Holds three list views, one per tab, added in initViews in index order 0, 1, 2; the pager
     * adapter and selectTab both index into it with the tab number.
     */
    private List<ActionSlideExpandableListView> pageListViews = new ArrayList<>();
    private FrameLayout bottomFrame;
    private CheckBox selectAllCheckBox;
    /**
     * One adapter serves both the collection and the recent tab; bindListViews calls setMode with
     * the tab index and swaps its items, so its contents follow whichever of those two tabs was
     * bound last.
     */
    public CollectionAdapter fileAdapter;
    /**
     * Static so the static CollectionLoader can call it; it is replaced on each onAttach and
     * carries the delete listener that reloads this screen.
     */
    private static FileActionController fileDataManager;
    private RelativeLayout emptyLayout;
    private TextView emptyNoteText;
    private ImageButton scannerButton;
    /**
     * Paging flags for the collection tab, static like currentType; hasMoreData takes each page
     * result's hasMore, and loadingMore marks that a next-page request is outstanding.
     */
    private static boolean hasMoreData;
    private static boolean loadingMore = false;
    private ImageButton messageButton;
    private TextView newNoticeText;
    private RelativeLayout headerMessageLayout;
    private List<FavoriteFile> collectionFiles = new ArrayList<>();
    /**
     * Last recent list read by loadRecentFiles; bindListViews shows it at once, before the fresh
     * background read replaces it.
     */
    private List<FavoriteFile> recentFiles = new ArrayList<>();
    private RadioButton recentRadio;
    private LDFragmentActivity activity;
    private Dialog loadingDialog;
    private ImageView emptyIcon;
    private ActionSlideExpandableListView currentListView;
    private RelativeLayout shareLinkLayout;
    private ShareLinkController shareLinkHelper;
    private Button loginButton;
    private RelativeLayout guestLoginLayout;
    /**
     * Constructed with this fragment as its callback target, registered in onAttach and
     * unregistered in onDestroy.
     */
    private ConnectivtyChangedReceiver connectivityReceiver;
    private View grayLine;
    private AppContext appContext;

    public OfflineFileAdapter offlineAdapter;
    /**
     * Offline cache records; loadOfflineFiles replaces this list from a background thread and
     * bindListViews hands the current one to offlineAdapter.
     */
    private List<CacheManager> offlineFiles = new ArrayList<>();

    private FileActionHelper fileOpener;
    /**
     * A second controller built with a null listener; it is used for the offline tab's open and
     * refresh actions.
     */
    private FileActionController offlineFileManager;
    private List<FavoriteFile> pendingFiles = new ArrayList<>();

    private AppPreferences appSettings = AppPreferences.getInstance();

    /**
     * Runs before the view exists, so it sets up what lasts as long as the attachment: the app
     * context, the host activity, the connectivity receiver and the static fileDataManager. The
     * host must be an LDFragmentActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = AppContext.getInstance();
        this.activity = (LDFragmentActivity) activity;
        // The receiver is registered on the host activity, and onDestroy unregisters it from that
        // same activity; the two calls must stay paired.
        connectivityReceiver = new ConnectivtyChangedReceiver(this);
        this.activity.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Of the operation results, only deletion is acted on: the listener reloads through the
        // loader, redraws, and closes the selection bar. Copy, move, create-folder and
        // offline-delete results are ignored here.
        fileDataManager = new FileActionController(this.activity, new FileOperationListener() {
            @Override
            public void onCopyFilesSucceeded() {
            }

            @Override
            public void onCopyFilesFinished() {
            }

            @Override
            public void onMoveFilesSucceeded(List<FileEntity> files) {
            }

            @Override
            public void onMoveFilesFinished() {
            }

            @Override
            public void onFileDeleted(List<FileEntity> files) {
                reloadData();
                refreshView();
                hideBottomBarIfShown();
            }

            @Override
            public void onCreateFolderSucceeded(FileEntity newFolder) {

            }

            @Override
            public void onOfflineFileDeleted(FileEntity file) {
            }
        });
    }

    /**
     * Inflates without a parent. initViews must run before initListeners, because initListeners
     * attaches listeners to those views, creates both adapters and finally calls bindListViews,
     * which needs the currentListView set in initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(activity, R.layout.fragment_collection, null);
        initViews(root);
        initListeners();
        return root;
    }

    /**
     * Loader id 238 is the one restarted by reloadData and destroyed in onDestroy; initLoader
     * reuses an existing loader with that id rather than creating another.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
        offlineFileManager = new FileActionController(activity, null);
        activity.getLoaderManager().initLoader( 238, null, this);
        // The opener gets an EmptyCallback, a listener with no members.
        fileOpener = new FileActionHelper(activity);
        fileOpener.setListener(new EmptyCallback());
    }

    /**
     * Each time the fragment starts it closes any open slide menu and selection bar, then reloads,
     * except for a guest on the collection tab, where the login prompt is shown instead of
     * loading.
     */
    @Override
    public void onStart() {
        super.onStart();
        clearListSelection();
        hideBottomBarIfShown();
        if (appSettings.isGuestMode() && currentType == 1) {
            guestLoginLayout.setVisibility(View.VISIBLE);
        } else {
            guestLoginLayout.setVisibility(View.GONE);
            reloadData();
        }
        // Guests get neither the message header area nor the scanner button.
        if (appSettings.isGuestMode()) {
            headerMessageLayout.setVisibility(View.GONE);
            scannerButton.setVisibility(View.GONE);
        } else {
            headerMessageLayout.setVisibility(View.VISIBLE);
            scannerButton.setVisibility(View.VISIBLE);
        }

        // Brings the radio group in line with currentType, which is static and so keeps its value
        // across fragment instances.
        if (currentType == 1) {
            collectionRadio.setChecked(true);
        } else if (currentType == 2) {
            recentRadio.setChecked(true);
        } else if (currentType == 0) {
            offlineRadio.setChecked(true);
        }
    }

    /**
     * Looks up the views, builds the share-link controller, the three page lists and the loading
     * dialog, and wires the header buttons; no data is loaded here.
     */
    private void initViews(View rootView) {
        headerMessageLayout = (RelativeLayout) rootView.findViewById(R.id.rel_headermessage);
        newNoticeText = (TextView) rootView.findViewById(R.id.iv_newnotice);
        messageButton = (ImageButton) rootView.findViewById(R.id.header_message);
        scannerButton = (ImageButton) rootView.findViewById(R.id.scanner);
        shareLinkLayout = (RelativeLayout) rootView.findViewById(R.id.rel_share_link_view);
        // The controller draws into shareLinkLayout and reports the user's link choices back
        // through this fragment's LinkActionListener methods.
        shareLinkHelper = new ShareLinkController(activity, shareLinkLayout);
        shareLinkHelper.setListener(this);
        grayLine = rootView.findViewById(R.id.gray_line);
        viewPager = (NoSlideViewPager) rootView.findViewById(R.id.collection_viewpapger);
        // Sliding is switched off on the pager; tab changes in this class go through
        // setCurrentItem from the radio buttons and syncTabSelection.
        viewPager.setSlide(false);

        // Three pages in tab order: 0 offline, 1 collection, 2 recent. The list must be filled
        // before setAdapter, because the pager adapter's getCount reads its size.
        pageListViews.add(new ActionSlideExpandableListView(activity));
        pageListViews.add(new ActionSlideExpandableListView(activity));
        pageListViews.add(new ActionSlideExpandableListView(activity));
        viewPager.setAdapter(new CollectionPagerAdapter());
        // Starts on page 0's list; selectTab moves currentListView and the empty view to another
        // page when one is selected.
        currentListView = pageListViews.get(0);
        offlineRadio = (RadioButton) rootView.findViewById(R.id.rb_offline);
        collectionRadio = (RadioButton) rootView.findViewById(R.id.rb_collection);
        recentRadio = (RadioButton) rootView.findViewById(R.id.rb_recentBrowse);
        sidebarButton = (ImageView) rootView.findViewById(R.id.collection_show_or_hidden_slidermenu);
        bottomView = (CollectionBottomView) rootView.findViewById(R.id.collection_bottom);
        bottomFrame = (FrameLayout) rootView.findViewById(R.id.frame_disk_bottom);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.collection_all_select);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.current_collection_null);
        emptyNoteText = (TextView) rootView.findViewById(R.id.tv_notes_null);
        emptyIcon = (ImageView) rootView.findViewById(R.id.iv_emptyview_icon);
        // The one shared empty layout is attached to whichever list is current; selectTab
        // re-attaches it on each tab switch.
        currentListView.setEmptyView(emptyLayout);

        guestLoginLayout = (RelativeLayout) rootView.findViewById(R.id.rel_guest_login);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AuthActivity.class);
                startActivity(intent);
            }
        });
        // Dialog owned by the activity; the back key cancels it but touches outside do not, and
        // its cancel listener does nothing.
        loadingDialog = new Dialog(activity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(activity);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        scannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean secondarySupport = appSettings.isSecondaryAuthSupport();
                int secondaryType = appSettings.getSecondaryAuthType();
                // Bit test on the stored auth type: scanning is offered only when secondary auth
                // is supported and the AUTH_MODE_SCAN bit is set; otherwise
                // ServiceNotSupportActivity is shown.
                boolean scanSupported = (secondaryType & AppConstants.AUTH_MODE_SCAN) != 0;
                if (secondarySupport && scanSupported) {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    // Request code 16 sends the scanned text to the JSON handling in
                    // onActivityResult.
                    startActivityForResult(intent, 16);
                } else {
                    Intent intent = new Intent(activity, ServiceNotSupportActivity.class);
                    startActivity(intent);
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The badge is hidden at once; onCount shows it again on the next positive count.
                newNoticeText.setVisibility(View.INVISIBLE);
                startActivity(new Intent(activity, NewMessageActivity.class));
                StatReporter.reportActHit("notice");
            }
        });
    }

    /**
     * Makes position the current tab: stores it in the static currentType, tells the bottom view,
     * closes the bar if open, checks the matching radio, moves currentListView and the empty view
     * to that page and rebinds listeners and data. Example: position 2 checks recentRadio, takes
     * pageListViews.get(2), and bindListViews starts loadRecentFiles. It does not restore the
     * activity's bar; onPageSelected calls showBottomBar before calling it.
     */
    private void selectTab(int position) {
        currentType = position;
        bottomView.setCurrentType(position);
        if (bottomView.isShowing()) {
            bottomView.hide();
        }
        if (currentType == 1) {
            collectionRadio.setChecked(true);
        } else if (currentType == 2) {
            recentRadio.setChecked(true);
        } else if (currentType == 0) {
            offlineRadio.setChecked(true);
        }
        currentListView = pageListViews.get(position);
        currentListView.setEmptyView(emptyLayout);
        bindListViews();
    }

    private void initListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                activity.showBottomBar();
                updateEmptyView(position);
                selectTab(position);
                if (position == 1) {
                    StatReporter.reportCommonUseHit("book_mark");
                    if (appSettings.isGuestMode()){
                        guestLoginLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    guestLoginLayout.setVisibility(View.GONE);
                }
                if (position == 2){
                    StatReporter.reportCommonUseHit("recent");
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Radio clicks only move the pager; ViewPager calls onPageSelected when the item actually
        // changes, and that performs the tab switch. Clicking the tab that is already current does
        // not reach selectTab.
        offlineRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showBottomBar();
                updateEmptyView(0);
                viewPager.setCurrentItem(0);
                if (guestLoginLayout.getVisibility() == View.VISIBLE){
                    guestLoginLayout.setVisibility(View.GONE);
                }
            }
        });
        // Unlike the other two radios, this one leaves the guest prompt to onPageSelected, which
        // shows it for guests on page 1.
        collectionRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showBottomBar();
                updateEmptyView(1);
                viewPager.setCurrentItem(1);
            }
        });
        recentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showBottomBar();
                updateEmptyView(2);
                viewPager.setCurrentItem(2);
                if (guestLoginLayout.getVisibility() == View.VISIBLE){
                    guestLoginLayout.setVisibility(View.GONE);
                }
            }
        });
        sidebarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openMenu();
            }
        });
        bottomView.setOnStatusListener(this);
        // The box's new checked state selects or clears every row through setSelectAll.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    setSelectAll(true);
                } else {
                    setSelectAll(false);
                }
            }
        });

        // Both adapters must exist before bindListViews, which sets one of them on the current
        // list and starts its load.
        fileAdapter = new CollectionAdapter(activity);
        offlineAdapter = new OfflineFileAdapter(activity);
        bindListViews();
    }

    /**
     * Called by the bottom view when it is done showing; the activity's own bar comes back.
     */
    @Override
    public void finishBottomButtonDisplaying() {
        activity.showBottomBar();
    }

    /**
     * Called when the bottom view starts to show; the activity's bar is hidden so the two bars do
     * not overlap.
     */
    @Override
    public void startBottomButtonToDisplay() {
        activity.hideBottomBar();
    }

    // link support.
    @Override
    public void onCreateCommonLink(FileEntity file) {
        // Request code 9 is shared by the link screens; onActivityResult reads the LinkInfo they
        // return and shows it. The extra set to true marks a new link, while toLinkInfo passes
        // false to open an existing one.
        Intent intent = new Intent(activity, ShareLinkActivity.class);
        intent.putExtra("FileToShare", file);
        intent.putExtra("box_intent_link_new_link", true);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onCreateSecurityLink(FileEntity file) {
        // Same flow as the common link, with the secure-link screen.
        Intent intent = new Intent(activity, ShareSecurityLinkActivity.class);
        intent.putExtra("FileToShare", file);
        intent.putExtra("box_intent_link_new_link", true);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onHistoryLink(FileEntity file) {
        // Started without a request code, so no result comes back from the history screen.
        Intent intent = new Intent(activity, LinkHistoryActivity.class);
        intent.putExtra("box_intent_link_history_file", file);
        startActivity(intent);
    }

    @Override
    public void toLinkInfo(LinkInfo linkInfo) {
        // security 0 selects the plain link screen; any other value selects the secure one.
        Class clazz = linkInfo.security == 0 ? ShareLinkActivity.class : ShareSecurityLinkActivity.class;
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("FileToShare", linkInfo.file);
        intent.putExtra("box_intent_link_new_link", false);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onCount(int count) {
        // Badge rule: counts above 99 show "99+", e.g. 150; counts from 1 to 99 show the number,
        // e.g. 5 shows "5"; zero or a negative count hides the badge.
        if (count > 0) {
            newNoticeText.setVisibility(View.VISIBLE);
            if (count > 99) {
                newNoticeText.setText("99+");
            } else {
                newNoticeText.setText(count + "");
            }

        } else {
            newNoticeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs click, long-click, scroll and slide listeners on the current list, then binds the
     * adapter for currentType and starts its load. The listeners read currentType when an event
     * fires, not when installed, and are installed again on each call because selectTab rebinds
     * the newly selected page.
     */
    private void bindListViews() {
        currentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tabs 1 and 2 read rows from fileAdapter and tab 0 from offlineAdapter; the
                // position indexes whichever adapter the current tab bound.
                if (currentType == 1 || currentType == 2) {

                    FavoriteFile file = (FavoriteFile) fileAdapter.getItem(position);
                    if (!fileAdapter.selectMode) {
                        // Opening a folder clears its changed state through markSynced and update,
                        // and the row's update icon is hidden straight away rather than on the
                        // next redraw.
                        if (file.isDir()) {
                            file.markSynced();
                            file.update();
                        }
                        view.findViewById(R.id.update_icon).setVisibility(View.GONE);
                        // recentFileType 1 marks a link entry in the recent list; it opens
                        // ShowLinkActivity with the stored name, date and person instead of a
                        // preview.
                        if (file.recentFileType == 1) {
                            Intent intent = new Intent(activity, ShowLinkActivity.class);
                            intent.putExtra("box_intent_link_save", file.name);
                            intent.putExtra("box_intent_link_date", file.linkDate);
                            intent.putExtra("box_intent_link_persion", file.linkPerson);
                            startActivity(intent);
                        } else {
                            previewFile(file);
                        }
                    } else {
                        // In selection mode a tap toggles the row's flag; refreshView then
                        // recomputes the bottom buttons from the flags.
                        file.isFlagged = !file.isFlagged;
                        refreshView();
                    }
                } else if (currentType == 0) {

                    CacheManager cache = (CacheManager) offlineAdapter.getItem(position);
                    if (!offlineAdapter.selectMode) {
                        openOfflineFile(cache);
                    } else {
                        cache.selected = !cache.selected;
                        // Refresh and cancel are enabled only for a partial selection. Example
                        // with 3 rows: 1 selected enables both; 0 or all 3 selected disables both.
                        if (offlineAdapter.isAllSelected() || offlineAdapter.getSelectedCount() == 0) {
                            bottomView.setEnableRefreshOffline(false);
                            bottomView.setEnableCancelOffline(false);
                        } else {
                            bottomView.setEnableRefreshOffline(true);
                            bottomView.setEnableCancelOffline(true);
                        }
                        refreshView();
                    }
                }
            }
        });
        // A long press enters selection: any open slide menu closes, the bottom view replaces the
        // activity bar, and the pressed row becomes selected. Nothing changes if the adapter is
        // already in select mode. Returning true consumes the press, so no click is delivered
        // after it.
        currentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                clearListSelection();
                if (currentType == 1 || currentType == 2) {
                    FavoriteFile file = (FavoriteFile) fileAdapter.getItems().get(position);
                    if (!fileAdapter.selectMode) {
                        if (!bottomView.isShowing()) {
                            bottomView.show();
                            activity.hideBottomBar();
                        }
                        file.isFlagged = true;
                        updateBottomButtons();
                        refreshView();
                    }
                } else if (currentType == 0) {

                    CacheManager cache = (CacheManager) offlineAdapter.getItems().get(position);
                    if (!offlineAdapter.selectMode) {
                        if (!bottomView.isShowing()) {
                            bottomView.show();
                            activity.hideBottomBar();
                        }
                        cache.selected = true;
                        if (offlineAdapter.isAllSelected() || offlineAdapter.getSelectedCount() == 0) {
                            bottomView.setEnableRefreshOffline(false);
                            bottomView.setEnableCancelOffline(false);
                        } else {
                            bottomView.setEnableRefreshOffline(true);
                            bottomView.setEnableCancelOffline(true);
                        }
                        refreshView();
                    }
                }
                return true;
            }
        });

        // Infinite scroll runs on the collection tab only; when scrolling stops (state 0, idle)
        // with the last row visible, the next page is requested.
        currentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (currentType != 1) {
                    return;
                }
                // at end.
                if (scrollState == 0 && (view.getLastVisiblePosition() == view.getCount() - 1)) {
                    // A request starts only when none is outstanding: loadingMore is set before
                    // listDirectory and cleared in both callbacks, so after a failure the next
                    // stop at the bottom tries again. The first argument is the current row count,
                    // e.g. 50 after one page, where the first load passes 0; both use 50 as the
                    // second argument.
                    hasMoreData = !loadingMore;
                    if (hasMoreData) {
                        loadingMore = true;
                        fileDataManager.listDirectory(view.getCount(), 50, new FileActionController.DirectoryPageListener() {
                            @Override
                            public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                                // Appends to the rows already shown rather than replacing them,
                                // and keeps the server's hasMore.
                                loadingMore = false;
                                hasMoreData = hasMore;
                                fileAdapter.addItems(files);
                                refreshView();
                            }

                            @Override
                            public void onFailure() {
                                loadingMore = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });

        // One listener serves every slide action button; the ids passed after it name the buttons
        // it reports, and the action view's id picks the operation.
        currentListView.setSlideActionListener(new ActionSlideExpandableListView.OnSlideActionListener() {
            @Override
            public void onSlideAction(View target, View action, int position) {
                if (currentType == 1 || currentType == 2) {

                    FavoriteFile file = (FavoriteFile) fileAdapter.getItem(position);
                    if (action.getId() == R.id.folder_show_bottom_download) {
                        downloadFile(file);
                        MessageUtil.trackAction();
                    } else if (action.getId() == R.id.folder_show_bottom_collection) {
                        // In the collection tab the button cancels the collection; in the recent
                        // tab it toggles on the row's collection value, where 1 means collected.
                        if (currentType == 1) {
                            cancelCollection(file);
                        } else {
                            if (file.collection == 1) {
                                cancelCollection(file);
                            } else {
                                addCollection(file);
                            }
                        }
                    } else if (action.getId() == R.id.folder_show_bottom_delete) {
                        // The slide menu is closed before the delete starts.
                        clearListSelection();
                        deleteFile(file);
                    } else if (action.getId() == R.id.folder_show_bottom_share) {
                        // The row is converted to a FileEntity for sharing; the statistic logged
                        // depends on the tab.
                        shareLinkHelper.tryShare(FileEntity.fromFavorite(file));
                        MessageUtil.trackShare();
                        if (currentType == 1) {
                            StatReporter.reportCommonUseHit("book_mark_share");
                        }
                        if (currentType == 2) {
                            StatReporter.reportCommonUseHit("recent_share");
                        }
                    } else if (action.getId() == R.id.folder_show_bottom_comment) {
                        FileEntity entity = FileEntity.fromFavorite(file);
                        Intent intent = new Intent(activity, CommentActivity.class);
                        intent.putExtra("currentFile", entity);
                        startActivity(intent);
                    }
                } else if (currentType == 0) {

                    CacheManager file = (CacheManager) offlineAdapter.getItem(position);
                    if (action.getId() == R.id.folder_show_bottom_open) {
                        openOfflineFile(file);
                    } else if (action.getId() == R.id.folder_show_bottom_updateoffline) {
                        MessageUtil.trackAction();
                        FileEntity fileEntity = FileEntity.fromCache(file);
                        offlineFileManager.openFile(fileEntity);
                        clearListSelection();
                    } else if (action.getId() == R.id.folder_show_bottom_canceloffline) {
                        // Cancel clears the offline record, deletes the local copy in the
                        // background, and removes the row by position, notifying the adapter
                        // directly rather than through refreshView.
                        file.clearOffline();
                        FileActionController.deleteFileAsync(new File(file.localPath));
                        offlineAdapter.removeAt(position);
                        offlineAdapter.notifyDataSetChanged();
                        clearListSelection();
                        Toast.makeText(activity, R.string.info_canceloffline, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, R.id.folder_show_bottom_download, R.id.folder_show_bottom_collection, R.id.folder_show_bottom_delete,
                R.id.folder_show_bottom_share, R.id.folder_show_bottom_comment, R.id.folder_show_bottom_open,
                R.id.folder_show_bottom_updateoffline, R.id.folder_show_bottom_canceloffline);

        // Tab data: the collection tab asks the server for the first 50 from 0 when the network is
        // available, otherwise it shows an empty list and sets hasMoreData to false; the recent
        // and offline tabs show their last cached list at once and reload it in the background.
        if (currentType == 1) {
            fileAdapter.setMode(currentType);
            currentListView.setAdapter(fileAdapter);
            if (CommonUtils.isNetworkAvailable(activity)) {
                fileDataManager.listDirectory(0, 50, new FileActionController.DirectoryPageListener() {

                    @Override
                    public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                        hasMoreData = hasMore;
                        fileAdapter.setItems(files);
                        refreshView();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            } else {
                hasMoreData = false;
                fileAdapter.setItems(new ArrayList<FavoriteFile>());
                refreshView();
            }
        } else if (currentType == 2) {
            fileAdapter.setItems(recentFiles);
            fileAdapter.setMode(currentType);
            currentListView.setAdapter(fileAdapter);
            loadRecentFiles();
        } else if (currentType == 0) {
            offlineAdapter.setItems(offlineFiles);
            currentListView.setAdapter(offlineAdapter);
            loadOfflineFiles();
        }
    }

    /**
     * Reads every offline record off the UI thread and stores it in offlineFiles, then sets the
     * adapter and redraws in onPostExecute on the UI thread. A new AsyncTask is built per call
     * because an instance can be executed only once.
     */
    private void loadOfflineFiles() {
        new AsyncTask<Void, Void, List<CacheManager>>() {
            @Override
            protected List<CacheManager> doInBackground(Void... params) {
                offlineFiles = CacheManager.loadAll();
                return offlineFiles;
            }

            @Override
            protected void onPostExecute(List<CacheManager> list) {
                super.onPostExecute(list);
                offlineAdapter.setItems(list);
                refreshView();
            }
        }.execute();
    }

    /**
     * Opens an offline entry from its local copy and returns silently if that path no longer
     * exists. Folders open the offline browser with the remote path and path type; files must be
     * of a supported type, then office files go to the in-app opener with openType 5 and all
     * others to an external app.
     */
    protected void openOfflineFile(CacheManager file) {
        File localFile = new File(file.localPath);
        if (!localFile.exists()) {
            return;
        }

        if (file.folder) {
            Intent intent = new Intent(activity, FileBrowserOfflineActivity.class);
            intent.putExtra("path", file.remotePath);
            intent.putExtra("pathType", file.pathType);
            activity.startActivity(intent);
        } else {
            if (!FileTypeUtils.isSupported(activity, localFile.getPath())) {
                Toast.makeText(activity, R.string.file_format_not_support, Toast.LENGTH_SHORT).show();
                return;
            }
            if (FileTypeUtils.isOfficeFile(file.name)) {
                FileEntity entity = FileEntity.fromCache(file);
                entity.openType = 5;
                FileActionHelper.openFile(activity, entity, true);
            } else {
                FileActionHelper.openWithExternalApp(activity, localFile);
            }
        }
    }

    /**
     * Same pattern as loadOfflineFiles, reading the current user's records of browse type 2 into
     * fileAdapter.
     */
    private void loadRecentFiles() {
        new AsyncTask<Void, Void, List<FavoriteFile>>() {
            @Override
            protected List<FavoriteFile> doInBackground(Void... params) {
                recentFiles = FavoriteFile.listByBrowseType(AppContext.userId, 2);
                return recentFiles;
            }

            @Override
            protected void onPostExecute(List<FavoriteFile> list) {
                super.onPostExecute(list);
                fileAdapter.setItems(list);
                refreshView();
            }
        }.execute();
    }

    /**
     * Posts its work to the UI thread, so CollectionLoader's background thread and server
     * callbacks can call it. An empty list hides the gray divider and closes the selection bar,
     * restoring the activity bar. Tabs 1 and 2 then recompute the bottom buttons; tab 0 updates
     * the select-all box.
     */
    public void refreshView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentType == 1 || currentType == 2) {
                    if (fileAdapter.getItems().size() == 0) {
                        grayLine.setVisibility(View.GONE);
                        if (bottomView.isShowing()) {
                            bottomView.hide();
                            activity.showBottomBar();
                        }
                    } else {
                        grayLine.setVisibility(View.VISIBLE);
                    }
                    updateBottomButtons();
                    fileAdapter.notifyDataSetChanged();
                } else if (currentType == 0) {
                    if (offlineAdapter.getItems().size() == 0) {
                        grayLine.setVisibility(View.GONE);
                        if (bottomView.isShowing()) {
                            bottomView.hide();
                            activity.showBottomBar();
                        }
                    } else {
                        grayLine.setVisibility(View.VISIBLE);
                    }
                    ArrayList<CacheManager> selectedFiles = offlineAdapter.getSelectedItems();
                    // The box is checked when every row is selected; with 0 rows and 0 selected
                    // the two counts are equal, so it is checked then too.
                    if (selectedFiles.size() == offlineAdapter.getCount()) {
                        selectAllCheckBox.setChecked(true);
                    } else {
                        selectAllCheckBox.setChecked(false);
                    }
                    offlineAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Boolean> arg0) {
    }

    /**
     * Removes what onAttach and onActivityCreated set up: loader 238, and the connectivity
     * receiver on the same activity it was registered with.
     */
    @Override
    public void onDestroy() {
        loadingDialog = null;
        activity.getLoaderManager().destroyLoader(238);
        activity.unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * The adapters outlive the view as fields, so select mode is reset here and a rebuilt view
     * starts outside selection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fileAdapter != null)
            fileAdapter.selectMode = false;
        if (offlineAdapter != null)
            offlineAdapter.selectMode = false;
    }

    /**
     * Back closes the innermost UI first: the share menus, then the selection bar with the
     * activity bar restored, and only then asks the activity to finish the app.
     */
    @Override
    public void handleBack() {
        if (shareLinkHelper.isMenuShowing()) {
            shareLinkHelper.dismissMenus();
        } else if (bottomView.isShowing()) {
            bottomView.hide();
            activity.showBottomBar();
        } else {
            activity.onFinishApp();
        }
    }

    /**
     * Flips select mode on both adapters instead of setting it, so it relies on start and finish
     * arriving in pairs; onDestroyView resets both to false. The cancel button gets a different
     * string on the recent tab than on the others.
     */
    @Override
    public void onSelectModeStarted() {
        if (fileAdapter != null)
            fileAdapter.selectMode = !fileAdapter.selectMode;
        if (offlineAdapter != null)
            offlineAdapter.selectMode = !offlineAdapter.selectMode;
        bottomFrame.setVisibility(View.VISIBLE);
        if (currentType == 2) {
            bottomView.setCancelText(activity.getString(R.string.file_attention));
        } else {
            bottomView.setCancelText(activity.getString(R.string.file_dis_attention));
        }
        selectAllCheckBox.setVisibility(View.VISIBLE);
        headerMessageLayout.setVisibility(View.GONE);
    }

    /**
     * Flips select mode back, hides the bar frame and the select-all box, restores the message
     * header for non-guests, and clears every selection through setSelectAll(false).
     */
    @Override
    public void onSelectModeFinished() {
        if (fileAdapter != null)
            fileAdapter.selectMode = !fileAdapter.selectMode;
        if (offlineAdapter != null)
            offlineAdapter.selectMode = !offlineAdapter.selectMode;
        bottomFrame.setVisibility(View.GONE);
        selectAllCheckBox.setVisibility(View.GONE);
        if(!appSettings.isGuestMode()) headerMessageLayout.setVisibility(View.VISIBLE);
        setSelectAll(false);
    }

    public void hideBottomBarIfShown() {
        if (bottomView.isShowing()) {
            bottomView.hide();
            activity.showBottomBar();
        }
    }

    /**
     * An empty selection returns before collecting or logging anything.
     */
    @Override
    public void onCollectAction() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        markCollected(selectedFiles);
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_filelist_collection),
                getString(R.string.content_file));
    }

    /**
     * Files whose collection is already 1 are skipped; each remaining file gets its own collect
     * request. When one finishes, the local record takes the collected flag and the server's
     * onlineId, is saved, and the list redraws. The loop variable is final so each callback
     * updates its own file.
     */
    private void markCollected(List<FavoriteFile> files) {
        for (final FavoriteFile file : files) {
            if (file.collection == 1) {
                continue;
            }
            FileEntity source = FileEntity.fromFavorite(file);
            fileDataManager.collect(source, new FileActionController.FileCollectListener() {
                @Override
                public void onCollected(FileEntity collectedFile) {
                    file.collection = 1;
                    file.onlineId = collectedFile.onlineId;
                    file.saveOrUpdate();
                    refreshView();
                }
            });
        }
    }

    /**
     * In the collection tab the selection is deleted on the server unless getNetworkType returns
     * 3, in which case the error_net toast is shown; the deletion listener from onAttach then
     * reloads. In the recent tab only the local recent records are removed.
     */
    @Override
    public void onMoreAction() {
        if (currentType == 1) {
            if (CommonUtils.getNetworkType(activity) != 3) {
                List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
                if (selectedFiles.isEmpty()) {
                    return;
                }
                fileDataManager.deleteFiles2(selectedFiles);
            } else {
                appContext.showToast(R.string.error_net, 1);
            }
        } else if (currentType == 2) {
            cancelRecentCollections();
        }
    }

    /**
     * Deletes each selected record locally and drops its row, then redraws once and logs one event
     * for the whole batch.
     */
    private void cancelRecentCollections() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        for (FavoriteFile file : selectedFiles) {
            file.delete();
            fileAdapter.removeItem(file);
        }
        refreshView();
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    /**
     * Only the first selected file is shared; updateBottomButtons enables sharing only for a
     * single selection.
     */
    @Override
    public void onShareAction() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        shareLinkHelper.tryShare(FileEntity.fromFavorite(selectedFiles.get(0)));
        if (currentType == 1) {
            StatReporter.reportCommonUseHit("book_mark_share");
        }
        if (currentType == 2) {
            StatReporter.reportCommonUseHit("recent_share");
        }
    }

    /**
     * The download is tracked before the empty check, so it is counted even when nothing is
     * selected.
     */
    @Override
    public void onDownloadAction() {
        MessageUtil.trackDownload();
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        fileDataManager.downloadFiles(selectedFiles);
    }

    /**
     * The comment screen receives the first selected file; the comment button is enabled only for
     * a single selection.
     */
    @Override
    public void onCommentAction() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        FileEntity entity = FileEntity.fromFavorite(selectedFiles.get(0));
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("currentFile", entity);
        startActivity(intent);
    }

    /**
     * The bar is closed right after the request is sent, without waiting for the server.
     */
    @Override
    public void onCancelAction() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.isEmpty()) {
            return;
        }
        cancelCollections(selectedFiles);
        hideBottomBarIfShown();
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    /**
     * Sends one cancel request for all the files. On completion the work depends on the tab
     * current at that moment, not when the request was sent. In the collection tab each row is
     * removed, and if the list becomes empty the first page is fetched again from 0. Elsewhere the
     * row stays and only its collection value is set to 0 and saved.
     */
    private void cancelCollections(final List<FavoriteFile> files) {
        fileDataManager.cancelCollect(files, new FileActionController.SimpleCompletionListener() {
            @Override
            public void onComplete() {
                for (final FavoriteFile file : files) {
                    if (currentType == 1) {
                        fileAdapter.removeItem(file);
                        if (fileAdapter.getCount() == 0) {
                            fileDataManager.listDirectory(0, 50, new FileActionController.DirectoryPageListener() {
                                @Override
                                public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                                    hasMoreData = hasMore;
                                    fileAdapter.setItems(files);
                                    refreshView();
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                        clearListSelection();
                    } else {
                        file.collection = 0;
                        file.saveOrUpdate();
                    }
                }
                refreshView();
            }
        });
    }

    /**
     * Applies to both adapters whatever the tab. Example: selecting all offline rows makes
     * isAllSelected true, so refresh and cancel are disabled, the same partial-selection rule used
     * for taps.
     */
    public void setSelectAll(boolean selected) {
        if (fileAdapter != null) {
            fileAdapter.selectAll(selected);
        }
        if (offlineAdapter != null) {
            offlineAdapter.selectAll(selected);
            if (offlineAdapter.isAllSelected() || offlineAdapter.getSelectedCount() == 0) {
                bottomView.setEnableRefreshOffline(false);
                bottomView.setEnableCancelOffline(false);
            } else {
                bottomView.setEnableRefreshOffline(true);
                bottomView.setEnableCancelOffline(true);
            }
        }
        refreshView();
    }

    /**
     * Derives each bottom button from the rows selected in fileAdapter; with nothing selected all
     * five buttons are disabled.
     */
    public void updateBottomButtons() {
        List<FavoriteFile> selectedFiles = fileAdapter.getSelectedItems();
        if (selectedFiles.size() == fileAdapter.getCount()) {
            selectAllCheckBox.setChecked(true);
        } else {
            selectAllCheckBox.setChecked(false);
        }

        if (selectedFiles.isEmpty()) {
            bottomView.setEnableDelete(false);
            bottomView.setEnableShare(false);
            bottomView.setEnableDownload(false);
            bottomView.setEnableFavorite(false);
            bottomView.setEnableComment(false);
        } else {
            // Access starts with all 16 low bits set and is ANDed with each file's mode, so a
            // right remains only if every selected file has it. Example: modes 0b0111 and 0b0101
            // leave 0b0101.
            int access = 65535;
            // hasDeleted and recentLink become true if any file has the property; collected stays
            // true only if no file has collection 0.
            boolean hasDeleted = false;
            boolean collected = true;
            boolean recentLink = false;
            for (FavoriteFile file : selectedFiles) {
                access &= file.getAccessMode();
                if (file.isDelete) {
                    hasDeleted = true;
                }
                if (file.collection == 0) {
                    collected = false;
                }
                if (file.recentFileType == 1) {
                    recentLink = true;
                }
            }
            // Any link entry in the selection limits the bar to delete; the later rules are
            // skipped.
            if (recentLink) {
                bottomView.setEnableDelete(true);
                bottomView.setEnableShare(false);
                bottomView.setEnableDownload(false);
                bottomView.setEnableFavorite(false);
                bottomView.setEnableComment(false);
                return;
            }

            // Delete in the collection tab needs the delete right, no deleted file and exactly one
            // selection; the recent tab enables it in every case, and there delete only removes
            // local records.
            if (BitFlags.canDelete(access) && !hasDeleted) {
                if (currentType == 1 && selectedFiles.size() == 1) {
                    bottomView.setEnableDelete(true);
                } else {
                    bottomView.setEnableDelete(false);
                }
            } else {
                bottomView.setEnableDelete(false);
            }
            if (currentType == 2) {
                bottomView.setEnableDelete(true);
            }

            // Download needs the download right and no deleted file, plus a single selection in
            // the collection tab; any selection size is allowed in the recent tab.
            if (BitFlags.canDownload(access) && !hasDeleted) {
                if ((currentType == 1 && selectedFiles.size() == 1)
                        || (currentType == 2)) {
                    bottomView.setEnableDownload(true);
                } else {
                    bottomView.setEnableDownload(false);
                }
            } else {
                bottomView.setEnableDownload(false);
            }
            // Share needs exactly one non-deleted file with either the share or the manage right.
            if (selectedFiles.size() == 1 && (BitFlags.canShare(access) || BitFlags.canManage(access)) && !hasDeleted) {
                bottomView.setEnableShare(true);
            } else {
                bottomView.setEnableShare(false);
            }

            // Comment needs exactly one non-deleted file whose pathType is "ent" and which is not
            // a folder.
            if (selectedFiles.size() == 1 && !hasDeleted && selectedFiles.get(0).pathType.equals("ent")
                    && selectedFiles.get(0).isDir == false) {
                bottomView.setEnableComment(true);
            } else {
                bottomView.setEnableComment(false);
            }

            // Favorite is disabled only when several files are selected and at least one is not
            // collected. Example: two files with one uncollected disables it; a single uncollected
            // file keeps it enabled.
            if (!collected && selectedFiles.size() > 1) {
                bottomView.setEnableFavorite(false);
            } else {
                bottomView.setEnableFavorite(true);
            }
            bottomView.setCollectionState(collected);
        }
    }

    /**
     * Restarts loader 238 and forces the load, since CollectionLoader does not override
     * onStartLoading and would not start on its own; before onAttach the activity is null and the
     * call does nothing.
     */
    public void reloadData() {
        if (activity != null) {
            activity.getLoaderManager().restartLoader(238, null, this).forceLoad();
        }
    }

    /**
     * The loader gets this fragment so its background work can reach the adapters and refreshView.
     */
    @Override
    public Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
        return new CollectionLoader(activity, this);
    }

    /**
     * Static nested loader; it reaches the fragment through the stored reference, and it can read
     * currentType and fileDataManager directly because those fields are static.
     */
    public static class CollectionLoader extends AsyncTaskLoader<Boolean> {
        CollectionFragment fragment;

        public CollectionLoader(Context context, CollectionFragment fragment) {
            super(context);
            this.fragment = fragment;
        }

        @Override
        public Boolean loadInBackground() {
            return loadData();
        }

        /**
         * Runs on the loader's background thread. It first posts a tab sync to the UI thread, then
         * loads the current tab: the collection tab starts an asynchronous page request whose
         * callback fills the adapter, while the recent and offline tabs are read synchronously
         * here and handed to the UI thread. It returns true on each path, so each delivered result
         * redraws, for the collection tab possibly before its page arrives.
         */
        public Boolean loadData() {
            fragment.syncTabSelection();

            if (currentType == 1) {
                fileDataManager.listDirectory(0, 50, new FileActionController.DirectoryPageListener() {
                    @Override
                    public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                        hasMoreData = hasMore;
                        fragment.fileAdapter.setItems(files);
                        fragment.refreshView();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            } else if (currentType == 2) {
                final List<FavoriteFile> files = FavoriteFile.listByBrowseType(AppContext.userId, 2);
                // Adapter and view changes must happen on the UI thread, so the list read here is
                // posted there.
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.fileAdapter.setItems(files);
                        fragment.refreshView();
                    }
                });
            } else if (currentType == 0) {
                final List<CacheManager> list = CacheManager.loadAll();
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.offlineAdapter.setItems(list);
                        fragment.refreshView();
                    }
                });
            }
            return true;
        }

    }

    @Override
    public void onLoadFinished(Loader<Boolean> arg0, Boolean arg1) {
        handleLoadResult(arg0, arg1);
    }

    /**
     * Redraws only for a true result; loadData returns true on each path.
     */
    public void handleLoadResult(Loader<Boolean> arg0, Boolean arg1) {
        if (arg1) {
            refreshView();
        }
    }

    /**
     * Serves the three prebuilt list views as pages. instantiateItem adds the same instance for an
     * index each time, destroyItem removes it so it can be added again, and isViewFromObject
     * compares identities because the page object is the view itself.
     */
    class CollectionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View view, int index, Object object) {
            ((ViewPager) view).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int index) {
            ActionSlideExpandableListView listView = pageListViews.get(index);
            view.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return listView;
        }
    }

    // on pending task.
    @Override
    public void onPending(FavoriteFile file) {
        // Pending-file updates are shown only on the recent tab, where the matching row is updated
        // and the list redrawn; the other tabs ignore them.
        if (currentType == 2) {

            if (fileAdapter != null) {
                fileAdapter.updateItem(file);
            }
            refreshView();
        }
    }

    /**
     * Rows flagged deleted show a toast. Folders open the online browser; files need preview
     * enabled for the user and either edit or share access, then pictures go to the photo viewer
     * and other files open with an entity for their parent folder. The recent-browse mark and the
     * log run after either file branch, including when previewPhoto refuses for lack of edit
     * access.
     */
    private void previewFile(FavoriteFile file) {
        if (file.isDelete) {
            appContext.showToast(R.string.file_del_move_rename, 0);
            return;
        }
        if (file.getIsDir()) {
            FileEntity fileEntity = FileEntity.fromFavorite(file);
            Intent intent = new Intent(activity, FileBrowserActivity.class);
            intent.putExtra("OpenFolder", fileEntity);
            startActivity(intent);
        } else {

            if (!appSettings.isPreviewSupport(AppContext.userId)) {
                appContext.showToast(R.string.preview_forbidden, 0);
                return;
            }

            if (!file.hasEditAccess() && !file.hasShareAccess()) {
                appContext.showToast(R.string.no_permission_preivew, 0);
                return;
            }

            if (FileTypeUtils.isPicture(file.path)) {
                previewPhoto(file);
            } else {
                FileEntity fileEntity = FileEntity.create(parentPath(file.path), file.pathType);
                FileActionHelper.openFavorite(activity, file, fileEntity);
            }

            FavoriteFile.markRecentBrowse(file);
            LogUploader.reportEvent(getString(R.string.category_preview), getString(R.string.action_preview_disklist),
                    getString(R.string.content_file));

        }
    }

    /**
     * Returns the folder part of a slash-separated path: "/a/b.txt" gives "/a", and "/b.txt" has
     * its slash at index 0, so the root "/" is returned. The path must contain a slash; with none,
     * substring(0, -1) throws.
     */
    private String parentPath(String path) {
        int position = path.lastIndexOf("/");
        return position == 0 ? "/" : path.substring(0, position);
    }

    /**
     * Needs edit access, stricter than the edit-or-share check in previewFile. The viewer gets the
     * whole adapter list through FileSelectionHolder, starting at the row whose path matches; if
     * none matches it starts at 0.
     */
    private void previewPhoto(FavoriteFile file) {
        if (!file.hasEditAccess()) {
            appContext.showToast(R.string.no_permission_preivew, 0);
            return;
        }
        ArrayList<FileEntity> files = fileAdapter.getItemsAsFiles();
        int selection = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).path.equals(file.path)) {
                selection = i;
                break;
            }
        }
        FileSelectionHolder.setSelection(files, selection);
        Intent intent = new Intent(activity, PreviewPhotoActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the empty view's text and icon for a tab index; the collection tab shows a no-network
     * message when offline, since its rows come from the server.
     */
    private void updateEmptyView(int position) {
        if (position == 1) {
            if (CommonUtils.isNetworkAvailable(activity)) {
                emptyIcon.setImageResource(R.drawable.icon_empty_collection);
                emptyNoteText.setText(R.string.text_emptyview_no_collect);
            } else {
                emptyNoteText.setText(R.string.text_emptyview_no_net);
                emptyIcon.setImageResource(R.drawable.icon_empty_no_net);
            }
        } else if (position == 2) {
            emptyNoteText.setText(R.string.text_emptyview_no_recentbrose);
            emptyIcon.setImageResource(R.drawable.icon_empty_collection);
        } else if (position == 0) {
            emptyNoteText.setText(R.string.text_emptyview_no_offlinefile);
            emptyIcon.setImageResource(R.drawable.icon_empty_collection);
        }
    }

    /**
     * Posted to the UI thread because CollectionLoader calls it from its background thread; it
     * moves the pager to currentType, which fires onPageSelected if the page changes, and checks
     * the matching radio.
     */
    public void syncTabSelection() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(currentType);
                if (currentType == 1) {
                    collectionRadio.setChecked(true);
                } else if (currentType == 2) {
                    recentRadio.setChecked(true);
                } else if (currentType == 0) {
                    offlineRadio.setChecked(true);
                }
            }
        });
    }

    /**
     * Wraps one file in a list for the controller's batch download.
     */
    public void downloadFile(FavoriteFile file) {
        List<FavoriteFile> files = new ArrayList<>();
        files.add(file);
        fileDataManager.downloadFiles(files);
    }

    /**
     * Unlike markCollected it does not skip a file that is already collected, and it logs the
     * event right away rather than when the server answers.
     */
    public void addCollection(final FavoriteFile file) {
        FileEntity source = FileEntity.fromFavorite(file);
        fileDataManager.collect(source, new FileActionController.FileCollectListener() {
            @Override
            public void onCollected(FileEntity collectedFile) {
                file.collection = 1;
                file.onlineId = collectedFile.onlineId;
                file.saveOrUpdate();
                refreshView();
            }
        });
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_filelist_collection),
                getString(R.string.content_file));
    }

    /**
     * Single-file form of onMoreAction: a server delete in the collection tab unless the network
     * type is 3, local record removal in the recent tab, and nothing in the offline tab.
     */
    public void deleteFile(FavoriteFile file) {
        if (currentType == 1) {
            if (CommonUtils.getNetworkType(activity) != 3) {
                List<FavoriteFile> files = new ArrayList<>();
                files.add(file);
                fileDataManager.deleteFiles2(files);
            } else {
                appContext.showToast(R.string.error_net, 1);
            }
        } else if (currentType == 2) {
            cancelRecent(file);
        }
    }

    /**
     * The record is deleted locally and its row dropped; no server call is made.
     */
    private void cancelRecent(FavoriteFile file) {
        file.delete();
        fileAdapter.removeItem(file);
        refreshView();
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    /**
     * Closes the open slide menu on the current page's list only.
     */
    public void clearListSelection() {
        currentListView.slideAdapter.clearSlide();
    }

    /**
     * Single-file form of cancelCollections; it logs the event itself, since cancelCollections
     * does not log.
     */
    public void cancelCollection(FavoriteFile file) {
        List<FavoriteFile> selectedFiles = new ArrayList<>();
        selectedFiles.add(file);
        cancelCollections(selectedFiles);
        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    /**
     * Re-downloads the selected offline records through the offline controller and closes the bar;
     * the selection is not checked for emptiness.
     */
    @Override
    public void onOfflineRefreshAction() {
        MessageUtil.trackDownload();
        ArrayList<CacheManager> selectedFiles = offlineAdapter.getSelectedItems();
        offlineFileManager.downloadFiles2(selectedFiles);
        hideBottomBarIfShown();
    }

    /**
     * For each selected record the local copy is deleted in the background, the record cleared and
     * the row removed; one redraw, bar close and toast follow the loop.
     */
    @Override
    public void onOfflineCancelAction() {
        ArrayList<CacheManager> selectedFiles = offlineAdapter.getSelectedItems();
        for (CacheManager file : selectedFiles) {
            FileActionController.deleteFileAsync(new File(file.localPath));
            file.clearOffline();
            offlineAdapter.removeItem(file);
        }
        refreshView();
        hideBottomBarIfShown();
        Toast.makeText(activity, R.string.info_canceloffline, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressChanged(TaskInfo task) {

    }

    /**
     * Keeps offline cache records in step with download tasks. Tasks flagged as old-version
     * downloads, tasks that are not downloads, and tasks with reservedFlagS are ignored. The
     * record is looked up by a path built from the user's download folder, the path type and the
     * remote URL.
     */
    @Override
    public void onStateChanged(TaskInfo task) {
        if (task.isOldversionDownload == 1) {
            return;
        }

        if (task.direction.equals(TaskInfo.Direction.DOWNLOAD.toString())) {
            if (task.reservedFlagS) {
                return;
            }
            // Example: download folder "/sdcard/dl", pathType "ent" and remoteUrl "/docs/a.pdf"
            // give "/sdcard/dl/ent/docs/a.pdf".
            String cachePath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + task.pathType + task.remoteUrl;
            CacheManager cache = CacheManager.findByPath(cachePath);
            // With reservedFlagX set, a missing record stays missing and an existing one is
            // cleared; without it, a missing record is created from the task.
            if (cache == null) {
                if (task.reservedFlagX) {
                    return;
                }
                cache = CacheManager.fromTask(task);
            } else {
                if (task.reservedFlagX) {
                    cache.clearOffline();
                    return;
                }
            }
            cache.position = task.position;
            // State mapping: 32, 8 and 64 set cache state 2; 16 rebuilds the record from the task,
            // with state 2 unless the task is finished and 0 if it is; 2 and 4 set state 1; any
            // other state keeps the record's state. The record is then saved through markUpdated
            // and the list reloaded.
            if (task.state == 32 || task.state == 8 || task.state == 64) {
                cache.state = 2;
            } else if (task.state == 16) {
                // The record is rebuilt here, so the position assigned above is not kept on this
                // record.
                cache = CacheManager.fromTask(task);
                if (!task.isFinished()) {
                    cache.state = 2;
                } else {
                    cache.state = 0;
                }
            } else if (task.state == 2 || task.state == 4) {
                cache.state = 1;
            }

            cache.markUpdated();
            reloadData();
        }
    }

    /**
     * Only the collection tab refetches its first page; the other tabs read local records.
     */
    @Override
    public void onNetworkChanged() {
        if (currentType == 1) {
            fileDataManager.listDirectory(0, 50, new FileActionController.DirectoryPageListener() {
                @Override
                public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                    hasMoreData = hasMore;
                    fileAdapter.setItems(files);
                    refreshView();
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    /**
     * Handles the two request codes used here: 9 from the link screens and 16 from the scanner. A
     * null data intent is ignored for both.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (9 == requestCode) {
            if (data != null) {
                // The returned LinkInfo, if present, is shown in the share-link view.
                LinkInfo linkInfo = (LinkInfo) data.getSerializableExtra("box_intent_link_share_link_info");
                if (linkInfo != null) {
                    shareLinkHelper.showShareLinkInfo(linkInfo);
                }
            }
        } else if (16 == requestCode) {
            if (data != null) {
                String result = data.getStringExtra("scan_result");
                // Only the arrival of a result is logged, not its content.
                Log.e("SCANNER", "scan result received");
                JSONObject jsonObject;
                try {
                    // Unparseable scan text opens the invalid-code screen. A null result also
                    // lands here.
                    if (result == null) {
                        throw new JSONException("scan result is null");
                    }
                    jsonObject = new JSONObject(result);
                } catch (JSONException e) {
                    Intent intent = new Intent(activity, InvalidQRCodeActivity.class);
                    activity.startActivity(intent);
                    e.printStackTrace();
                    return;
                }
                // optString returns an empty string for a missing key, so a code lacking tfa_sid
                // or challenge goes to the invalid-code screen; otherwise both values go to the
                // login confirmation along with the scan auth type.
                String sid = jsonObject.optString("tfa_sid");
                String challenge = jsonObject.optString("challenge");
                if (StringUtils.isEmpty(challenge) || StringUtils.isEmpty(sid)) {
                    Intent intent = new Intent(activity, InvalidQRCodeActivity.class);
                    activity.startActivity(intent);
                    return;
                } else {
                    Intent intent = new Intent(activity, ConfirmLoginActivity.class);
                    intent.putExtra("authType", AppConstants.AUTH_MODE_SCAN);
                    intent.putExtra("sid", sid);
                    intent.putExtra("challenge", challenge);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * A BaseListener with no members, passed to fileOpener so it has a listener object.
     */
    private class EmptyCallback implements BaseListener {
    }

    /**
     * These handlers have empty bodies, so move, copy, rename, upload, new-folder, lock,
     * properties, header, version, sort and refresh requests do nothing in this fragment.
     */
    public void onMoveAction() {

    }

    public void onCopyAction() {

    }

    public void onRenameAction() {

    }

    public void onUploadAction() {

    }

    public void onNewFolderAction() {

    }

    public void onLockAction() {

    }

    public void onPropertiesAction() {

    }

    public void onHeaderClick(View view) {

    }

    public void onVersionAction() {

    }

    public void onSortAction() {

    }

    public void onRefreshAction() {
    }

    String tempPath = "";

    // The bar of this screen (CollectionBottomView) reports through the on...Action callbacks
    // above; the long-press bar's callbacks lead to the same handlers.
    @Override
    public void onBottomBarShow() { onSelectModeStarted(); }

    @Override
    public void onBottomBarHide() { onSelectModeFinished(); }

    @Override
    public void onCollection() { onCollectAction(); }

    @Override
    public void onCancelCollection() { onCancelAction(); }

    @Override
    public void onDownload() { onDownloadAction(); }

    @Override
    public void onShare() { onShareAction(); }

    /**
     * onMore and onDelete both route to onMoreAction, which deletes in the collection tab and
     * removes recent records in the recent tab; the button argument is not read.
     */
    @Override
    public void onMore(RadioButton moreButton) { onMoreAction(); }

    @Override
    public void onDelete() { onMoreAction(); }

    /**
     * A list refresh request restarts the loader through reloadData.
     */
    @Override
    public void refreshList() { reloadData(); }
}
