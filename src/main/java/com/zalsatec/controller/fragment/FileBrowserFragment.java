/*
 * Shows one storage space, chosen by pathType, as a paged, pull-to-refresh file list where the
 * user can browse folders, select items and run file actions on them. Navigation is held in
 * folderStack: its bottom is the root entry and its top is the folder on screen. openFolder loads
 * the stack top rather than its argument, so callers push or pop first. FileListController loads
 * pages and calls back into onFilesOperated, which accepts a result only when it belongs to the
 * current top folder and then fills DiskAdapter. Row buttons, the long-press bottom bar, the
 * header menu and the two more-menus lead into the file, link and favorite controllers, while the
 * sort, move, copy, link and scanner screens report back through onActivityResult with request
 * codes 1, 5, 7, 9 and 16.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.activity.AllSearchActivity;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.ChoseFileTypeActivity;
import com.zalsatec.controller.activity.ChoseUploadPositionActivity;
import com.zalsatec.controller.activity.CommentActivity;
import com.zalsatec.controller.activity.ConfirmLoginActivity;
import com.zalsatec.controller.activity.CreateDirActivity;
import com.zalsatec.controller.activity.CreateTemplateFolderActivity;
import com.zalsatec.controller.activity.HistoryVersionActivity;
import com.zalsatec.controller.activity.InvalidQRCodeActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.MediaFileUploadActivity;
import com.zalsatec.controller.activity.MediaVideoSelectActivity;
import com.zalsatec.controller.activity.MoveOrCopyPositionActivity;
import com.zalsatec.controller.activity.NewMessageActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.activity.ServiceNotSupportActivity;
import com.zalsatec.controller.activity.SortSettingsActivity;
import com.zalsatec.controller.activity.TakePictureActivity;
import com.zalsatec.controller.activity.impower.ImPowerActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.controller.favorite.FavoriteGroupController;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileListController;
import com.zalsatec.controller.file.FileOperationController;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.controller.receiver.ConnectivityChangeReceiver;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.FunctionIntro;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener.NoOpFileListener;
import com.zalsatec.model.listener2.BottomBarListener;
import com.zalsatec.model.listener2.FileBrowserListener;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.model.listener2.LoadStateListener;
import com.zalsatec.model.task.MessageCountPoller;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.view.LongPressShowBottomView;
import com.zalsatec.view.RefreshListView;
import com.zalsatec.view.RefreshListViewBase;
import com.zalsatec.view.adapter.DiskAdapter;
import com.zalsatec.view.adapter.FavoriteGroupAdapter;
import com.zalsatec.view.adapter.FunctionIntroAdapter;
import com.zalsatec.view.menu.BottomPopupListMenu;
import com.zalsatec.view.menu.ChangeSpacePullDownMenu;
import com.zalsatec.view.menu.FileItemMoreButtonMenu;
import com.zalsatec.view.menu.FileListMoreMenu;
import com.zalsatec.view.menu.TopRightMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件目录展开界面
 */
public class FileBrowserFragment extends Fragment implements View.OnClickListener,
        MainActivity.BackPressListener, LoadStateListener, LinkActionListener,
        MessageCountPoller.CountListener, TaskListener, DiskAdapter.DiskItemListener,
        BottomPopupListMenu.MainBottomBarListener {
    /**
     * Set in onAttach by casting the host, so this fragment must live inside an
     * LDFragmentActivity; it is used for receivers, the bottom bar, permissions and starting
     * screens.
     */
    private LDFragmentActivity activity;
    /**
     * Created in onActivityCreated; its callbacks remove items from the adapter and reload the
     * current folder after a delete, a create, a move or a copy.
     */
    private FileActionController fileOperator;
    /**
     * Created in onActivityCreated with PAGE_SIZE; its listener is the only path by which loaded
     * files reach fileListAdapter.
     */
    private FileListController fileLoader;

    private DiskAdapter fileListAdapter;

    /**
     * Used as the loader's page size, as the rounding step in the scroll listener and as the
     * smallest total that allows another page to be requested.
     */
    private static int PAGE_SIZE = 50;

    /**
     * Parallel to functionTitleIds and functionInfoIds: entry i of each array describes one intro
     * tile. initFunctionIntro loops over this array's length, so the other two must be at least as
     * long.
     */
    private int[] functionIconIds = new int[]{R.drawable.function_introduce_cloudfile,
            R.drawable.function_introduce_worknote,
            R.drawable.function_introduce_filehistory,
            R.drawable.function_introduce_fileshare,
            R.drawable.function_introduce_filepreview,
            R.drawable.function_introduce_filecomment};
    private int[] functionTitleIds = new int[]{R.string.function_intro_cloud_file,
            R.string.function_intro_cloud_work_note,
            R.string.function_intro_cloud_file_history,
            R.string.function_intro_cloud_file_share,
            R.string.function_intro_cloud_file_preview,
            R.string.function_intro_cloud_file_comment};
    private int[] functionInfoIds = new int[]{R.string.function_intro_cloud_file_info,
            R.string.function_intro_cloud_work_note_info,
            R.string.function_intro_cloud_file_history_info,
            R.string.function_intro_cloud_file_share_info,
            R.string.function_intro_cloud_file_preview_info,
            R.string.function_intro_cloud_file_comment_info};

    /**
     * Backing list for functionAdapter; filled once by initFunctionIntro.
     */
    private List<FunctionIntro> functionItems;

    private FunctionIntroAdapter functionAdapter;

    private ListView listView;

    public static boolean showHints = true;

    /**
     * Navigation path: index 0 is the root entry and peek() is the folder on screen. Several
     * methods call peek() or get(1) without checking the size, so they rely on the stack holding
     * at least one entry, or at least two for get(1).
     */
    private Stack<FileEntity> folderStack = new Stack<>();
    /**
     * Kept as a field so FileActionListener can call startMove and startCopy, which are not part
     * of BottomBarListener.
     */
    private BottomMenuListener bottomMenuListener;

    /**
     * Recomputed by updateBottomBar from the current selection and read by onDownload to decide
     * whether to warn before downloading.
     */
    private boolean hasVirus = false;
    /**
     * Set only by setInitialPosition. When true, the header more button is hidden, the adapter
     * toggle is hidden, and tapping an image returns it as the activity result instead of
     * previewing it.
     */
    private boolean isPickerMode = false;

    /**
     * Shared preferences holder that supplies role, guest mode, feature switches and the last
     * browsed location written by saveState.
     */
    private AppPreferences userSession = AppPreferences.getInstance();

    /**
     * When true, startMove takes selectedFile as the item to move instead of the first selected
     * row; FileActionListener.onFilesCopied sets it from isSingleItemAction.
     */
    private boolean isItemMove = false;
    /**
     * Copy counterpart of isItemMove, read by startCopy and cleared by onCopyFilesFinished.
     */
    private boolean isItemCopy = false;
    /**
     * True when a more-menu was opened from one row (onMoreClick or the row's more button) and
     * false when it was opened from the bottom bar, so a following move or copy acts on
     * selectedFile alone.
     */
    private boolean isSingleItemAction = false;
    /**
     * Set just before a move is sent in onActivityResult and cleared by onMoveFilesFinished; while
     * set, onStart skips its reload so the list is not refreshed while the move is still running.
     */
    private boolean isMoveCopyPending = false;

    private final int listMode = 0;

    private Button loginButton;

    private AppContext appContext;
    /**
     * FileOperationController whose rename dialog is shown by FileActionListener.onFileSelected.
     */
    private FileOperationController linkController;


    /**
     * Modal progress dialog built by initLoadingDialog and toggled by showLoading and hideLoading.
     */
    private Dialog loadingDialog;
    private ChangeSpacePullDownMenu spacePullDownMenu;
    private LongPressShowBottomView longPressBottomView;

    /**
     * Space key compared against "ent", "self", "share_out" and "share_in"; it is copied into
     * every entry that pushPathStack builds and is passed to upload and move screens.
     * initHeaderViews reads it for the tab labels, so it must be set before the view is created.
     */
    private String pathType = "";
    private String initialPath;
    private String initialParentName;
    /**
     * Last row acted on through a row button or onMoreClick; it is the single item for result
     * codes 85 and 136 and for startMove or startCopy when isItemMove or isItemCopy is set.
     */
    private FileEntity selectedFile;
    private boolean showMessageEntry = true;
    /**
     * When non-null, it is pushed as the first stack entry in onActivityCreated, keeps the back
     * header visible at "/" and makes the back button finish the activity at the root.
     */
    private FileEntity initialFolder;
    /**
     * Passed to fileListAdapter.hideToggle when the list is built in picker mode.
     */
    private int initialPosition;

    private ImageView slideMenuIcon;
    private FileItemMoreButtonMenu itemMoreMenu;
    private FileListMoreMenu listMoreMenu;
    private BottomPopupListMenu favoriteGroupMenu;
    private FavoriteGroupAdapter favoriteGroupAdapter;
    private FavoriteGroupController favoriteGroupController;

    /**
     * Registers a connectivity receiver that shows or hides the offline banner. The registration
     * is paired with the unregister call in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (LDFragmentActivity) activity;
        appContext = AppContext.getInstance();
        connectivityReceiver = new ConnectivityChangeReceiver(new ConnectivityChangeReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkAvailable() {
                // onAttach runs before onCreateView, so the banner may not exist yet when the
                // first broadcast arrives; the null checks cover that window.
                if (offlineInfoLayout != null) {
                    offlineInfoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNetworkUnavailable() {
                if (offlineInfoLayout != null) {
                    offlineInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.activity.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach; the two calls must stay paired, or the
        // receiver leaks or the unregister call fails.
        activity.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container, as the fragment manager adds
        // the view itself.
        View view = inflater.inflate(R.layout.layout_disk, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds every view and menu here, so the controllers created later in onActivityCreated
        // can rely on refreshListView, emptyView and the menus being in place.
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Controllers are built here rather than in onAttach because their listeners touch views
        // that initViews has just created.
        linkController = new FileOperationController(activity);
        linkController.setListener(new BottomMenuListener());
        fileOperator = new FileActionController(activity, new FileOperationListener() {

            @Override
            public void onFileDeleted(List<FileEntity> files) {
                // After a delete the removed items are dropped at once, then the current folder is
                // refreshed and expanded so counts and metadata come back from the server.
                refreshItems(files);
                refreshListOnUi();
                fileLoader.refresh(folderStack.peek(), false);
                fileLoader.expandFolder(folderStack.peek());
            }

            @Override
            public void onCreateFolderSucceeded(FileEntity entity) {
                // Reloads the current folder so the new folder appears, then expands the
                // first-level ancestor through updateRootFolderInfo.
                fileLoader.loadFiles(folderStack.peek(), false);
                updateRootFolderInfo(folderStack.peek());
            }

            @Override
            public void onOfflineFileDeleted(FileEntity entity) {

            }

            @Override
            public void onMoveFilesFinished() {
                // Clearing isMoveCopyPending here lets the next onStart reload the list again.
                isItemMove = false;
                isMoveCopyPending = false;
            }

            @Override
            public void onMoveFilesSucceeded(List<FileEntity> filesCopiedOrMoved) {
                // Moved items are removed from this folder's list; the destination is not reloaded
                // here.
                refreshItems(filesCopiedOrMoved);
                refreshListOnUi();
            }

            @Override
            public void onCopyFilesFinished() {
                isItemCopy = false;
            }

            @Override
            public void onCopyFilesSucceeded() {

            }

        });
        fileLoader = new FileListController(PAGE_SIZE, new com.zalsatec.model.listener2.FileActionListener() {
            @Override
            public void onOperationFailed(FileEntity parent, int statusCode, String reason) {
                // Failures can arrive after the stack was cleared by resetToRoot; with no entries
                // there is no folder to compare against.
                if (folderStack.size() <= 0) {
                    return;
                }
                FileEntity topItem = folderStack.peek();
                // Only a failure for the folder on screen empties the list. Disabling the empty
                // view's button makes showEmptyMessage pick the no-permission-or-deleted text, and
                // onFilesOperated enables it again on the next success.
                if (topItem.path.equals(parent.path) && topItem.pathType.equals(parent.pathType)) {
                    emptyView.setButtonEnable(false);
                    showFilteredFiles(null, false);
                }
            }

            @Override
            public void onFilesOperated(FileEntity parent, List<FileEntity> files, int totalCount) {
                // Any result stops the pull-to-refresh spinner, including results that are ignored
                // below.
                refreshListView.cancelPull();
                emptyView.setButtonEnable(true);
                // The first result after an empty stack, such as after resetToRoot or
                // loadRootFolder, becomes the root entry.
                if (folderStack.size() == 0) {
                    // initial folder
                    folderStack.push(parent);
                } else {
                    FileEntity topItem = folderStack.peek();
                    // Pages for a folder the user has already left are dropped so they do not
                    // overwrite the list on screen.
                    if (!topItem.path.equals(parent.path) ||
                            !topItem.pathType.equals(parent.pathType)) {
                        // not the target parent
                        return;
                    }
                    // A space root, or any "/" entry, is replaced by the loaded parent. Deeper
                    // entries are replaced only when the neid matches: a top entry "/docs" with
                    // neid 12 accepts a parent "/docs" with neid 12 but ignores one with neid 15.
                    // Replacing the entry keeps the stack holding the freshest metadata, such as
                    // accessMode.
                    if (topItem.pathType.equals("ent") || topItem.pathType.equals("self") || topItem.path.equals("/")) {
                        // personal or enterprise root
                        folderStack.pop();
                        folderStack.push(parent);
                    } else if (topItem.neid == parent.neid) {
                        // target parent
                        folderStack.pop();
                        folderStack.push(parent);
                    } else {
                        return;
                    }
                }
                // The flag is passed as showFilteredFiles' append argument: a totalCount of 120
                // appends the page to the rows already shown, while a totalCount of 0 replaces the
                // whole list.
                boolean orderChanged = totalCount > 0;

                showFilteredFiles(files, orderChanged);

            }

            @Override
            public void onFilesSelected(List<FileEntity> selectedFiles) {
                // Copies bookmark and virus fields onto the rows whose neid matches a returned
                // entity, then redraws. The inner break stops at the first match, and rows with no
                // match keep their old values.
                List<FileEntity> currentFiles = fileListAdapter.getItems();
                for (int i = 0; i < currentFiles.size(); i++) {
                    FileEntity currentFile = currentFiles.get(i);
                    for (int j = 0; j < selectedFiles.size(); j++) {
                        FileEntity selectedFile = selectedFiles.get(j);
                        if (selectedFile.neid != currentFile.neid) {
                            continue;
                        }

                        currentFile.bookmarkInfo = selectedFile.bookmarkInfo;
                        currentFile.isBookmark = selectedFile.isBookmark;
                        currentFile.bookmarkId = selectedFile.bookmarkId;
                        currentFile.hasVirus = selectedFile.hasVirus;
                        break;
                    }
                }
                fileListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSelectionCleared() {
                // Reloads the current folder by path and space. It assumes the stack is not empty.
                fileLoader.loadPath(folderStack.peek().path, folderStack.peek().pathType, false);
            }
        });
        // Guest mode loads nothing, and onStart shows the login banner instead. Otherwise an
        // explicit initial folder wins, then an initial path, then the space root.
        if (!userSession.isGuestMode()) {
            if (initialFolder != null) {
                folderStack.push(initialFolder);
                openFolder(initialFolder);
            } else if (initialPath != null && !initialPath.equals("")) {
                // A path such as "/" pushes no entries, so the size check falls back to loading
                // the root.
                pushInitialPath(initialPath, initialParentName);
                if (folderStack.size() > 0) {
                    openFolder(folderStack.peek());
                } else {
                    loadRootFolder();
                }
            } else {
                loadRootFolder();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Returning from the move destination screen would otherwise start a reload before the
        // move finishes.
        if (isMoveCopyPending) {
            return;
        }
        if (userSession.isGuestMode()) {
            guestLoginLayout.setVisibility(View.VISIBLE);
        } else {
            guestLoginLayout.setVisibility(View.GONE);
            // With an empty stack this reloads the root, or the initial folder when one was given;
            // otherwise it reloads the folder on screen, so returning to the screen shows fresh
            // contents.
            if (folderStack.size() == 0) {
                if (initialFolder == null) {
                    fileLoader.refreshPath("/", pathType, false);
                } else {
                    fileLoader.loadFiles(initialFolder, false);
                }

            } else {
                fileLoader.loadFiles(folderStack.peek(), false);
            }
        }
        // Collapses any row whose action buttons were swiped open, so it does not stay open across
        // a pause.
        closeOpenedItem();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent backData) {
        super.onActivityResult(requestCode, resultCode, backData);
        // Request 1 is started by the sort header and by sortFiles; the new order is read back
        // before the current folder is reloaded.
        if (1 == requestCode && 2 == resultCode) {
            fileLoader.loadSortOrder();
            fileLoader.loadFiles(folderStack.peek(), false);
        } else if (5 == requestCode && 6 == resultCode) {
            // Request 5 comes from startMove. Result 6 moves all selected rows, and the pending
            // flag is raised first so onStart, which runs as this screen returns, does not reload.
            isMoveCopyPending = true;
            FileEntity targetFolder = (FileEntity) backData.getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION");
            fileOperator.moveFiles(fileListAdapter.getSelectedItems(), targetFolder, false);
        } else if (5 == requestCode && 85 == resultCode) {
            isMoveCopyPending = true;
            FileEntity targetFolder = (FileEntity) backData.getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION");
            List<FileEntity> selectedItems = new ArrayList<>();
            selectedItems.add(selectedFile);
            fileOperator.moveFiles(selectedItems, targetFolder, false);
        } else if (7 == requestCode && 8 == resultCode) {
            FileEntity targetFolder = (FileEntity) backData.getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION");
            fileOperator.copyFiles(fileListAdapter.getSelectedItems(), targetFolder);
        } else if (7 == requestCode && 136 == resultCode) {
            FileEntity targetFolder = (FileEntity) backData.getSerializableExtra("com.zalsatec.intent.extra.MOVE_COPY_DESTINATION");
            List<FileEntity> selectedItems = new ArrayList<>();
            selectedItems.add(selectedFile);
            fileOperator.copyFiles(selectedItems, targetFolder);
        } else if (9 == requestCode) {
            if (backData != null) {
                LinkInfo linkInfo = (LinkInfo) backData.getSerializableExtra("box_intent_link_share_link_info");
                if (linkInfo != null) {
                    shareLinkController.showShareLinkInfo(linkInfo);
                }
            }
        } else if (16 == requestCode && backData != null) {
            String result = backData.getStringExtra("scan_result");
            Log.e("SCANNER", "scan result received");
            JSONObject json;
            try {
                if (result == null) {
                    throw new JSONException("scan result is null");
                }
                json = new JSONObject(result);
            } catch (JSONException e) {
                Intent i = new Intent(activity, InvalidQRCodeActivity.class);
                this.activity.startActivity(i);
                e.printStackTrace();
                return;
            }
            // optString returns an empty string for a missing key, so the emptiness check below
            // covers absent fields as well.
            String sid = json.optString("tfa_sid");
            String challenge = json.optString("challenge");
            if (StringUtils.isEmpty(challenge) || StringUtils.isEmpty(sid)) {
                Intent i = new Intent(activity, InvalidQRCodeActivity.class);
                this.activity.startActivity(i);
                return;
            }
            // A valid code opens the login confirmation screen with the scan auth type and both
            // values taken from the code.
            Intent i = new Intent(activity, ConfirmLoginActivity.class);
            i.putExtra("authType", AppConstants.AUTH_TYPE_SCAN);
            i.putExtra("sid", sid);
            i.putExtra("challenge", challenge);
            this.activity.startActivity(i);
        }
    }

    @Override
    public void handleBack() {
        // Back closes the topmost overlay first, in this order: link menus, row more-menu, list
        // more-menu, selection bar (restoring the main bottom bar) and favorite group menu. Only
        // when none is showing does it climb one folder, and at the root it closes the space menu
        // or finishes the app.
        if (shareLinkController.isMenuShowing()) {
            shareLinkController.dismissMenus();
        } else if (itemMoreMenu.isShowing()) {
            itemMoreMenu.hide();
        } else if (listMoreMenu.isShowing()) {
            listMoreMenu.hide();
        } else if (longPressBottomView.isShowing()) {
            longPressBottomView.hide();
            activity.showBottomBar();
        } else if (favoriteGroupMenu.isShowing()) {
            favoriteGroupMenu.hide();
        } else if (!isAtRoot()) {
            closeOpenedItem();
            refreshListView.cancelPull();
            goBack();
        } else {
            if (spacePullDownMenu.isShowing()) {
                spacePullDownMenu.hide();
            } else {
                activity.onFinishApp();
            }
        }
    }

    /**
     * Must be called before the view is created, because initHeaderViews reads it for the tab
     * labels and pushPathStack copies it into new entries.
     */
    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    /**
     * Rebuilds the stack from the file's path with neid -1 on the first-level entry and empty
     * prefixNeid values. A path of "/" pushes nothing, so isAtRoot holds and the root is reloaded;
     * "/a/b" pushes "/", "/a" and "/a/b" and opens the last.
     */
    public void resetToFolder(FileEntity file) {
        folderStack.clear();
        pushPathStack(file.path, "", true);
        if (isAtRoot()) {
            resetToRoot();
        } else {
            openFolder(file);
        }
    }

    /**
     * Also adopts the folder's space, so it must be called before the view is created for the tab
     * labels to match.
     */
    public void setInitialFolder(FileEntity file) {
        initialFolder = file;
        pathType = file.pathType;
    }

    /**
     * Calling this is what turns on picker mode; it must happen before the view is created, since
     * both initHeaderViews and initListViews read isPickerMode.
     */
    public void setInitialPosition(int position) {
        isPickerMode = true;
        this.initialPosition = position;
    }

    /**
     * Stored for onActivityCreated, which turns it into stack entries through pushInitialPath when
     * no initial folder is set.
     */
    public void setInitialPath(String path, String parentName) {
        initialPath = path;
        initialParentName = parentName;
    }

    /**
     * The header is built before the list because initListViews relies on the menus and flags that
     * initHeaderViews sets up.
     */
    private void initViews(View rootView) {
        initHeaderViews(rootView);
        initListViews(rootView);
        initEmptyView(rootView);
        initLoadingDialog();

        // The share-link panel and its controller are created last; this fragment receives its
        // LinkActionListener callbacks.
        shareLinkLayout = (RelativeLayout) rootView.findViewById(R.id.rel_share_link_view);
        shareLinkController = new ShareLinkController(activity, shareLinkLayout);
        shareLinkController.setListener(this);
    }

    private void initHeaderViews(View rootView) {
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rel_title);
        entSpaceRadio = (RadioButton) rootView.findViewById(R.id.hearder_ent_space);
        selfSpaceRadio = (RadioButton) rootView.findViewById(R.id.hearder_self_space);
        entLineView = rootView.findViewById(R.id.line_ent);
        selfLineView = rootView.findViewById(R.id.line_self);
        receiverShareLineView = rootView.findViewById(R.id.line_receivershare);

        // The personal-space tab and its underline are hidden for users whose role is not "member"
        // and for accounts with the personal space disabled; updateSpaceTabs repeats the same
        // rule.
        if (!"member".equals(userSession.getUserRole()) || userSession.isPersonalSpaceDisabled()) {
            selfSpaceRadio.setVisibility(View.GONE);
            entLineView.setVisibility(View.GONE);
        }
        backButton = (ImageButton) rootView.findViewById(R.id.back);
        selectedCountText = (TextView) rootView.findViewById(R.id.count_selected);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.all_select);
        slideMenuIcon = (ImageView) rootView.findViewById(R.id.ShowOrHidden_slidermenu);
        scannerButton = (ImageButton) rootView.findViewById(R.id.scanner);
        scannerButton.setOnClickListener(this);
        headerMoreButton = (ImageButton) rootView.findViewById(R.id.header_more);
        headerMessageButton = (ImageButton) rootView.findViewById(R.id.header_message);
        // In picker mode the header menu is hidden, so no upload or create actions are offered
        // while choosing an image.
        if (isPickerMode) {
            headerMoreButton.setVisibility(View.GONE);
        }
        newNoticeText = (TextView) rootView.findViewById(R.id.iv_newnotice);
        // The message button is shown only when messages are enabled globally and
        // setShowMessageEntry has not turned it off.
        if (!AppConstants.messageEnabled) {
            headerMessageButton.setVisibility(View.GONE);
        } else {
            if (!showMessageEntry) {
                headerMessageButton.setVisibility(View.GONE);
            }
        }
        returnFatherButton = (ImageButton) rootView.findViewById(R.id.return_father);
        currentDirectoryText = (TextView) rootView.findViewById(R.id.current_directory);
        returnFatherHeaderLayout = (LinearLayout) rootView.findViewById(R.id.return_father_headerLinearLayout);
        mainHeaderLayout = (LinearLayout) rootView.findViewById(R.id.fragment_disk_main_header);
        editHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_disk_edit_header);
        bottomFrame = (FrameLayout) rootView.findViewById(R.id.frame_disk_bottom);
        longPressBottomView = (LongPressShowBottomView) rootView.findViewById(R.id.longpress_show_bottom);
        // The selection bar's show and hide events switch the adapter into and out of select mode
        // through BottomMenuListener.
        longPressBottomView.setOnStatusListener(new BottomMenuListener());
        spacePullDownMenu = (ChangeSpacePullDownMenu) rootView.findViewById(R.id.changeSpacePullDownMenu);
        spacePullDownMenu.setOnButtonClickListener(this);
        itemMoreMenu = (FileItemMoreButtonMenu) rootView.findViewById(R.id.fileItemMoreButtonMenu);
        itemMoreMenu.setOnFileItemButtonOnclickListener(fileItemActionHandler);
        listMoreMenu = (FileListMoreMenu) rootView.findViewById(R.id.fileListMoreMenu);
        listMoreMenu.setOnFileItemButtonOnclickListener(fileItemActionHandler);
        favoriteGroupMenu = (BottomPopupListMenu) rootView.findViewById(R.id.favorite_group_list);
        // The favorite group menu is wired to its adapter and controller here; onFileDownloaded
        // and onCollection later set the folder on the controller and show the menu.
        favoriteGroupAdapter = new FavoriteGroupAdapter(activity);
        favoriteGroupController = new FavoriteGroupController(activity, favoriteGroupAdapter);
        favoriteGroupMenu.setAdapter(favoriteGroupAdapter);
        favoriteGroupMenu.setOnPopupListListener(favoriteGroupController);
        favoriteGroupMenu.setMainBottomBarListener(this);

        favoriteGroupController.setListener(new FavoriteGroupController.FavoriteChangeListener() {
            // After a favorite group change the rows are redrawn, and the main bottom bar returns
            // unless the selection bar is still showing.
            @Override
            public void onFolderChanged(FileEntity folder) {
                refreshListOnUi();
                if (!longPressBottomView.isShowing()) {
                    onRefresh();
                }
            }
        });

        slideMenuIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
        headerMoreButton.setOnClickListener(this);
        returnFatherButton.setOnClickListener(this);
        headerMessageButton.setOnClickListener(this);

        // The instance kept in bottomMenuListener is used for startMove and startCopy;
        // BottomMenuListener holds no state of its own, so the other instances created in this
        // file behave the same.
        bottomMenuListener = new BottomMenuListener();
        // The two tabs are relabelled by space family: "ent" and "self" show the disk and personal
        // file labels, while "share_out" and "share_in" show the two share labels.
        if (pathType.equals("ent") || pathType.equals("self")) {
            entSpaceRadio.setText(R.string.menu_disk);
            selfSpaceRadio.setText(R.string.menu_personalfile);
        }
        if (pathType.equals("share_out") || pathType.equals("share_in")) {
            entSpaceRadio.setText(R.string.menu_personalshare);
            selfSpaceRadio.setText(R.string.menu_receivedshare);
        }
        // Tapping the first tab switches the host fragment only from the sibling space ("self" or
        // "share_in"); tapping it while already in that space does nothing.
        entSpaceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pathType.equals("self")) {
                    switchToFragment(R.id.normal_menu_disk);
                }
                if (pathType.equals("share_in")) {
                    switchToFragment(R.id.normal_menu_personalshare);
                }
            }
        });
        // Mirror of the first tab: it switches only from "ent" to personal files or from
        // "share_out" to received shares.
        selfSpaceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pathType.equals("ent")) {
                    switchToFragment(R.id.normal_menu_personalfile);
                }
                if (pathType.equals("share_out")) {
                    switchToFragment(R.id.normal_menu_receivedshare);
                }
            }
        });
    }

    /**
     * Uses getActivity rather than the stored field, so it must be called while attached; the cast
     * needs an LDFragmentActivity host.
     */
    public void switchToFragment(int normalMenuId) {
        LDFragmentActivity activity = (LDFragmentActivity) getActivity();
        activity.switchFragment(normalMenuId);
    }

    /**
     * Checks the tab for the given menu entry and shows its underline. For the disk and personal
     * share entries the underline is hidden again for users who cannot see the personal tab;
     * unknown ids change nothing.
     */
    public void updateSpaceTabs(int menuId) {
        switch (menuId) {
            case R.id.normal_menu_disk:
            case R.id.normal_menu_personalshare:
                entSpaceRadio.setChecked(true);
                entLineView.setVisibility(View.VISIBLE);
                selfLineView.setVisibility(View.GONE);
                receiverShareLineView.setVisibility(View.GONE);
                if (!"member".equals(userSession.getUserRole()) || userSession.isPersonalSpaceDisabled()) {
                    entLineView.setVisibility(View.GONE);
                }
                break;
            case R.id.normal_menu_personalfile:
            case R.id.normal_menu_receivedshare:
                selfSpaceRadio.setChecked(true);
                entLineView.setVisibility(View.GONE);
                if (menuId == R.id.normal_menu_personalfile) {
                    selfLineView.setVisibility(View.VISIBLE);
                    receiverShareLineView.setVisibility(View.GONE);
                } else {
                    selfLineView.setVisibility(View.GONE);
                    receiverShareLineView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Single click handler for the header views registered in initHeaderViews and for the
            // space menu's buttons.
            case R.id.ShowOrHidden_slidermenu:
                activity.openMenu();
                break;
            case R.id.scanner:
                // Scanning needs secondary auth support and the scan bit set in the account's auth
                // type mask; when either is missing an unsupported-service screen opens instead of
                // the scanner.
                boolean scanSupported = userSession.isSecondaryAuthSupport();
                boolean socialSupported = (userSession.getSecondaryAuthType() & AppConstants.AUTH_TYPE_SCAN) != 0;
                if (scanSupported && socialSupported) {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    startActivityForResult(intent, 16);
                    return;
                }
                startActivity(new Intent(activity, ServiceNotSupportActivity.class));
                break;
            case R.id.header_more:
                // The space pull-down menu is hidden before the header menu opens, so the two
                // never show at the same time.
                spacePullDownMenu.hide();
                showHeaderMenu(view);
                break;
            case R.id.back:
                if (longPressBottomView.isShowing()) {
                    longPressBottomView.hide();
                    activity.showBottomBar();
                }
                break;
            // The checkbox's state after the click decides whether every row is selected or every
            // row is cleared.
            case R.id.all_select:
                if (((CheckBox) view).isChecked()) {
                    setSelectAll(true);
                } else {
                    setSelectAll(false);
                }
                break;
            // Above the root this climbs one folder. At the root it finishes the host only when an
            // initial folder was given; otherwise it does nothing.
            case R.id.return_father:
                closeOpenedItem();
                if (!isAtRoot()) {
                    goBack();
                } else {
                    if (initialFolder != null) {
                        activity.finish();
                    }

                }
                break;

            case R.id.header_message:
                // The unread badge is hidden as the message screen opens; onCount shows it again
                // when a later poll reports unread messages.
                newNoticeText.setVisibility(View.INVISIBLE);
                Intent i = new Intent(activity, NewMessageActivity.class);
                startActivity(i);
                StatReporter.reportActHit("notice");
                break;
        }
    }

    /**
     * Opens the list more-menu for one row and records it as selectedFile; isSingleItemAction
     * makes a following move or copy act on that row alone.
     */
    @Override
    public void onMoreClick(FileEntity file) {
        selectedFile = file;
        isSingleItemAction = true;
        List<FileEntity> fileList = new ArrayList<>();
        fileList.add(file);
        listMoreMenu.show();
        listMoreMenu.setCurrentFile(fileList);
    }

    /**
     * Initialised with the object, before initViews runs, because both more-menus receive it in
     * initHeaderViews.
     */
    private FileBrowserListener fileItemActionHandler = new FileActionListener();


    private void initListViews(View rootView) {
        offlineInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rel_offline_info);
        // The offline banner starts in the state of the current connection; afterwards the
        // receiver from onAttach keeps it in step.
        if (CommonUtils.isNetworkAvailable(activity)) {
            offlineInfoLayout.setVisibility(View.GONE);
        } else {
            offlineInfoLayout.setVisibility(View.VISIBLE);
        }
        guestLoginLayout = (RelativeLayout) rootView.findViewById(R.id.rel_guest_login_info);
        if (userSession.isGuestMode()) {
            guestLoginLayout.setVisibility(View.VISIBLE);
        }
        // The intro grid gets its adapter before initFunctionIntro fills the list, so the single
        // notify call there redraws it.
        functionGridView = (GridView) rootView.findViewById(R.id.gridview_function_introduce);
        functionItems = new ArrayList<FunctionIntro>();
        functionAdapter = new FunctionIntroAdapter(activity, functionItems);
        functionGridView.setAdapter(functionAdapter);
        initFunctionIntro();
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent paintent = new Intent(activity, AuthActivity.class);
                startActivity(paintent);
            }
        });
        refreshListView = (RefreshListView) rootView.findViewById(R.id.disk_list_data);
        refreshListView.addSearchHeader();
        listView = refreshListView.getRefreshableView();
        fileListAdapter = new DiskAdapter(activity);
        fileListAdapter.setListener(this);
        // Picker mode hides the adapter toggle at the given position.
        if (isPickerMode) {
            fileListAdapter.hideToggle(initialPosition);
        }

        refreshListView.setAdapter(fileListAdapter);
        refreshListView.setOnSearchListener(new RefreshListViewBase.OnHeaderClickListener() {
            @Override
            public void onSearchClick() {
                Intent searchIntent = new Intent(activity, AllSearchActivity.class);
                Bundle searchBundle = new Bundle();
                // Search is scoped to the folder on screen, which is passed as a serialized extra.
                FileEntity currentFolder = folderStack.peek();
                searchBundle.putSerializable("folder", currentFolder);
                searchIntent.putExtras(searchBundle);
                startActivity(searchIntent);
            }

            @Override
            public void onSortClick() {
                Intent sortIntent = new Intent(activity, SortSettingsActivity.class);
                startActivityForResult(sortIntent, 1);
            }
        });
        // Outside select mode a folder is entered and a file is previewed, or in picker mode an
        // image is returned. In select mode the tap flips the row's selected flag and its checkbox
        // and then updates the bar.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntity selectedFileEntity = (FileEntity) parent.getAdapter().getItem(position);
                // Header rows such as the search header yield no FileEntity, so taps on them are
                // ignored.
                if (selectedFileEntity == null) {
                    return;
                }
                if (!fileListAdapter.selectMode) {
                    if (selectedFileEntity.isDir) {
                        closeOpenedItem();
                        enterFolder(selectedFileEntity);
                    } else {
                        if (!isPickerMode) {
                            previewFile(selectedFileEntity);
                        } else {
                            // In picker mode only an image the user may add is returned as the OK
                            // result, and the host closes; a non-image or an image without add
                            // permission shows a toast and keeps the list open.
                            if (FileTypeUtils.isImage(selectedFileEntity.path)) {
                                if (selectedFileEntity.canAddPicture()) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra(AppConstants.selectedImageKey, selectedFileEntity);
                                    activity.setResult(Activity.RESULT_OK, resultIntent);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, R.string.error_permission_add_pic, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.please_select_an_image, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // The row's checkbox is set directly from its view holder rather than by
                    // redrawing the whole list.
                    DiskAdapter.DiskViewHolder holder = (DiskAdapter.DiskViewHolder) view.getTag();
                    selectedFileEntity.selected = !selectedFileEntity.selected;
                    holder.checkBox.setChecked(selectedFileEntity.selected);
                    updateBottomBar();
                }
            }
        });

        // A long press shows the selection bar (hiding the main bottom bar) and selects the
        // pressed row. It returns true so no normal click follows; in select mode it changes
        // nothing.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                closeOpenedItem();
                FileEntity selectedItem = (FileEntity) parent.getAdapter().getItem(position);
                if (selectedItem == null) {
                    return true;
                }
                if (!fileListAdapter.selectMode) {
                    if (!longPressBottomView.isShowing()) {
                        longPressBottomView.show();
                        activity.hideBottomBar();
                    }
                    selectedItem.selected = true;
                    updateBottomBar();
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Rounds the last visible position up to a page boundary and hands it to the
                // loader: with PAGE_SIZE 50, position 73 gives 100, position 50 stays 50 and 0
                // stays 0.
                int lastPosition = view.getLastVisiblePosition();
                int indexLast = lastPosition;
                if (lastPosition % PAGE_SIZE != 0) {
                    indexLast = (lastPosition / PAGE_SIZE + 1) * PAGE_SIZE;
                }
                fileLoader.setType(indexLast);

                // Another page is requested when scrolling stops on the last row and no footer is
                // already loading. The list's count minus two is compared with the folder's total
                // and used as the offset.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (refreshListView.isFooterShown()) {
                        return;
                    }
                    refreshListView.showFooter();
                    int topCount = FileEntity.getTotalCount(folderStack.peek());
                    // No page is requested when the folder's total is below PAGE_SIZE or below the
                    // count minus two. For example, a total of 120 with 52 rows loads from offset
                    // 50, while a total of 40 hides the footer at once.
                    if (topCount < view.getCount() - 2 || topCount < PAGE_SIZE) {
                        refreshListView.hideFooter();
                        return;
                    }
                    // The loader type is reset to one page before loadPage, undoing the rounded
                    // value set at the start of this callback.
                    fileLoader.setType(PAGE_SIZE);
                    fileLoader.loadPage(folderStack.peek(), view.getCount() - 2, false);
                    LogUploader.reportEvent(getString(R.string.category_filelist),
                            getString(R.string.action_load_nextlist),
                            getString(R.string.content_file_or_directory));

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        refreshListView.setOnRefreshListener(new RefreshListViewBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the current folder and expands it, and the spinner stops
                // in onFilesOperated or onOperationFailed.
                fileLoader.refresh(folderStack.peek(), false);
                fileLoader.expandFolder(folderStack.peek());
                LogUploader.reportEvent(getString(R.string.category_filelist),
                        getString(R.string.action_refresh),
                        getString(R.string.content_file_or_directory));
            }
        });
        // Handles the four swipe-out buttons of a row; the ids after the listener register which
        // child views send clicks here. The row's file becomes selectedFile whichever button is
        // pressed.
        refreshListView.setItemClickListener(new RefreshListView.ItemClickListener() {
            @Override
            public void onItemButtonClick(View listView, View childView, int position) {
                FileEntity file = (FileEntity) fileListAdapter.getItem(position);
                selectedFile = file;
                if (childView.getId() == R.id.folder_show_bottom_download) {
                    MessageUtil.reportDownloadClick();
                    List<FileEntity> fileList = new ArrayList<>();
                    fileList.add(file);
                    fileOperator.addDownloadTasks(fileList);
                    if (file.isDir) {
                        StatReporter.reportFolderActHit("off_line");
                    } else {
                        StatReporter.reportFileActHit("off_line");
                    }
                } else if (childView.getId() == R.id.folder_show_bottom_collection) {
                    // The collect button toggles: a bookmarked file is unbookmarked through
                    // cancelCollection, otherwise it is collected and the rows are redrawn once
                    // the controller reports back.
                    if (file.isBookmark) {
                        cancelCollection(file);
                    } else {
                        fileOperator.collect(file, new FileActionController.FileCollectListener() {
                            @Override
                            public void onCollected(FileEntity entity) {
                                refreshListOnUi();
                            }
                        });
                    }
                    if (file.isDir) {
                        StatReporter.reportFolderActHit("book_mark");
                    } else {
                        StatReporter.reportFileActHit("book_mark");
                    }
                } else if (childView.getId() == R.id.folder_show_bottom_share) {
                    StatReporter.reportFileListHit("share");
                    fileOperator.shareFile(file);
                    MessageUtil.reportShareClick();
                } else if (childView.getId() == R.id.folder_show_bottom_more) {
                    // The row's more button opens the item more-menu for that row only.
                    isSingleItemAction = true;
                    List<FileEntity> fileList = new ArrayList<>();
                    fileList.add(file);
                    itemMoreMenu.show();
                    itemMoreMenu.setCurrentFile(fileList);
                }

            }
        }, R.id.folder_show_bottom_download, R.id.folder_show_bottom_collection, R.id.folder_show_bottom_share, R.id.folder_show_bottom_more);

    }

    /**
     * 初始化功能介绍
     */
    private void initFunctionIntro() {
        // Builds one intro entry per icon from the three parallel resource arrays, then redraws
        // the grid once.
        for (int i = 0; i < functionIconIds.length; i++) {
            FunctionIntro functionIntro = new FunctionIntro();
            functionIntro.iconId = functionIconIds[i];
            functionIntro.titleId = functionTitleIds[i];
            functionIntro.infoId = functionInfoIds[i];
            functionItems.add(functionIntro);
        }
        functionAdapter.notifyDataSetChanged();
    }

    /**
     * After the server confirms, the bookmark flag and id are cleared on the entity and stored
     * locally before the rows are redrawn, so the row shows the change without a reload.
     */
    private void cancelCollection(final FileEntity entity) {
        List<FileEntity> entities = new ArrayList<>();
        entities.add(entity);
        fileOperator.cancelCollect2(entities, new FileActionController.SimpleCompletionListener() {
            @Override
            public void onComplete() {
                entity.isBookmark = false;
                entity.bookmarkId = 0;
                entity.saveOrUpdate();
                refreshListOnUi();
            }
        });
    }

    private void initEmptyView(View rootView) {
        emptyView = (EmptyView) rootView.findViewById(R.id.empty_view);
        // These defaults are overwritten by showEmptyMessage, which picks its text from the button
        // state.
        emptyView.setText(R.string.text_emptyview_filebrowse);
        emptyView.setDrawable(R.drawable.icon_empty_filebrowse);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a subfolder, or when an initial folder was given, a tap on the empty view
                // reloads the current folder; at the top of a normal space it reloads the root
                // through loadRootFolder.
                if (folderStack.size() > 1 || initialFolder != null) {
                    // common
                    fileLoader.loadFiles(folderStack.peek(), false);
                    updateRootFolderInfo(folderStack.peek());
                } else {
                    // top
                    loadRootFolder();
                }

            }
        });

    }

    /**
     * Back cancels the dialog but touching outside it does not.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(activity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * At "/" the space tabs show, unless an initial folder was given, in which case the back
     * header shows with the folder's name. Below the root the back header shows the folder name.
     */
    private void updateDirectoryTitle(FileEntity newFolder) {
        if (newFolder == null) {
            return;
        }
        if (newFolder.path.equals("/")) {
            if (initialFolder != null) {
                returnFatherHeaderLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                currentDirectoryText.setText(newFolder.name);
            } else {
                returnFatherHeaderLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
            }

        } else {
            returnFatherHeaderLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(newFolder.name)) {
                // Without a name the last path segment is used: "/docs/2020" gives "2020". A path
                // without any "/" gives an empty title.
                int currentDirectoryIndex = newFolder.path.lastIndexOf("/");
                if (currentDirectoryIndex < 0) {
                    currentDirectoryText.setText("");
                } else {
                    String title = newFolder.path.substring(currentDirectoryIndex + 1);
                    currentDirectoryText.setText(title);
                }
            } else {
                currentDirectoryText.setText(newFolder.name);
            }
        }
    }

    /**
     * /aaa/bbb/ccc ->/ /aaa /aaa/bbb /aaa/bbb/ccc
     */
    private void pushPathStack(String fullPath, String name, boolean totalPath) {
        // Pushes one directory entry per level. "/aaa/bbb" splits into "", "aaa" and "bbb" and
        // pushes "/", "/aaa" and "/aaa/bbb". "/" splits into nothing, because trailing empty
        // strings are dropped, so nothing is pushed.
        if (fullPath == null) {
            return;
        }
        String[] fileNames = fullPath.split("/");
        if (fileNames == null || fileNames.length == 0) {
            return;
        }
        String tempPath = "";

        for (String fileName : fileNames) {
            FileEntity fileEntity = new FileEntity();
            // Only the entry directly under the root enters this branch. It gets neid -1 when
            // built from a full path, or the neid and cursor saved by saveState when restoring.
            if (tempPath.equals("/")) {
                tempPath = "/" + fileName;
                if (totalPath) {
                    fileEntity.neid = -1;
                } else {
                    fileEntity.neid = userSession.getLastReviewedParentNeid();
                    fileEntity.cursor = userSession.getLastReviewedParentCursor();
                }
            } else {
                tempPath = tempPath + "/" + fileName;
            }
            fileEntity.path = tempPath;
            fileEntity.pathType = pathType;
            // The root entry gets an empty prefixNeid and every deeper entry gets the given name;
            // pushInitialPath passes the saved parent name here.
            if (tempPath.equals("/")) {
                fileEntity.prefixNeid = "";
            } else {
                fileEntity.prefixNeid = name;
            }
            fileEntity.isDir = true;
            folderStack.push(fileEntity);
        }
    }

    /**
     * Restores a saved location, so the first-level entry takes the parent neid and cursor stored
     * by saveState rather than -1.
     */
    private void pushInitialPath(String fullPath, String name) {
        pushPathStack(fullPath, name, false);

    }

    /**
     * The spinner is shown only when online and logged in. The result arrives in onFilesOperated,
     * which pushes the root because the stack is empty at that point.
     */
    private void loadRootFolder() {
        if (CommonUtils.isNetworkAvailable(activity)
                && AppContext.isLogin) {
            showLoading();
        }
        fileLoader.setType(PAGE_SIZE);
        fileLoader.refreshPath("/", pathType, false);
    }

    /**
     * Pushing before opening matters, since openFolder loads the stack top.
     */
    private void enterFolder(FileEntity subFolder) {
        if (subFolder == null) {
            return;
        }
        folderStack.push(subFolder);
        openFolder(subFolder);
    }

    /**
     * Callers check isAtRoot first; with one or no entries the pop or the following peek would
     * throw EmptyStackException.
     */
    private void goBack() {
        folderStack.pop();
        openFolder(folderStack.peek());
    }

    /**
     * 加载文件夹。
     */
    private void openFolder(FileEntity folder) {
        // The list is emptied before the request so rows of the previous folder do not stay
        // visible while the new page loads.
        showLoading();
        fileListAdapter.clear();
        fileListAdapter.notifyDataSetChanged();
        updateDirectoryTitle(folder);
        fileLoader.setType(PAGE_SIZE);
        // The request goes for the stack top rather than the argument; callers keep the two the
        // same by pushing or popping first.
        fileLoader.loadFiles(folderStack.peek(), false);
        updateRootFolderInfo(folderStack.peek());
        LogUploader.reportEvent(getString(R.string.category_filelist),
                getString(R.string.action_goto_directory),
                getString(R.string.content_directory));
    }

    /**
     * True for an empty stack and for one holding only the root entry, which is when back leaves
     * the screen instead of climbing.
     */
    private boolean isAtRoot() {
        return (folderStack.size() == 0 || folderStack.size() == 1);
    }

    /**
     * Drops entries with a non-zero deleteFlag. A null list becomes an empty one, which
     * onOperationFailed uses to clear the view.
     */
    private void showFilteredFiles(List<FileEntity> filesToShow, boolean append) {
        List<FileEntity> filteredFiles = new ArrayList<>();
        if (filesToShow != null) {
            for (FileEntity file : filesToShow) {
                if (file.deleteFlag != 0) {
                    continue;
                }
                filteredFiles.add(file);
            }
        }
        showFiles(filteredFiles, append);
    }

    /**
     * 刷新文件列表。
     */
    private void showFiles(List<FileEntity> filesToShow, boolean append) {
        // Appending keeps the rows already shown for paging; otherwise the adapter's rows are
        // replaced.
        if (append) {
            fileListAdapter.addItems(filesToShow);
        } else {
            fileListAdapter.setItems(filesToShow);
        }

        hideLoading();
        fileListAdapter.notifyDataSetChanged();
        refreshListView.hideFooter();
        // After every load the empty view and the selection bar state are brought in line with the
        // new rows.
        if (fileListAdapter.isEmpty()) {
            showEmptyMessage(activity.getString(R.string.empty_folder));
        } else {
            hideEmptyView();
        }
        updateBottomBar();
    }

    /**
     * Preview needs the account-level preview switch and either local or online preview permission
     * on the file. Images go to the photo viewer; other files are opened with the current folder
     * as parent and recorded as recent.
     */
    private void previewFile(FileEntity previewFile) {
        StatReporter.reportFileListHit("preview");
        if (!userSession.isPreviewSupport(AppContext.userId)) {
            appContext.showToast(R.string.preview_forbidden, Toast.LENGTH_SHORT);
            return;
        }
        if (!previewFile.canPreview() && !previewFile.canPreviewOnline()) {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
            return;
        }
        if (FileTypeUtils.isImage(previewFile.path)) {
            previewImage(previewFile);
        } else {
            FileActionHelper.openFile(activity, folderStack.peek(), previewFile, false, false);
            FavoriteFile.record(previewFile);
        }
        LogUploader.reportEvent(getString(R.string.category_preview),
                getString(R.string.action_preview_disklist),
                getString(R.string.content_file));
    }


    /**
     * The viewer receives every folder item plus the tapped one's index through
     * FileSelectionHolder rather than through the intent. If no path matches, index 0 is used.
     */
    private void previewImage(FileEntity previewFile) {
        if (previewFile.canPreview()) {
            ArrayList<FileEntity> folderItems = fileListAdapter.getFolderItems();
            int selectedIndex = 0;
            for (int i = 0; i < folderItems.size(); i++) {
                if (folderItems.get(i).path.equals(previewFile.path)) {
                    selectedIndex = i;
                    break;
                }
            }
            FileSelectionHolder.setSelection(folderItems, selectedIndex);
            Intent toPreviewActivity = new Intent(activity, PreviewPhotoActivity.class);
            startActivity(toPreviewActivity);
        } else {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Selects or clears every row, then redraws on the UI thread so the checkbox and counter
     * update together.
     */
    public void
    setSelectAll(boolean isSelectAll) {
        fileListAdapter.selectAll(isSelectAll);
        refreshListOnUi();
    }

    /**
     * Runs on the activity's UI thread, so it can be called from controller callbacks. If the list
     * became empty while in select mode, the selection bar is closed and the main bottom bar
     * restored.
     */
    private void refreshListOnUi() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                refreshListView.hideFooter();
                fileListAdapter.notifyDataSetChanged();
                if (fileListAdapter.isEmpty()) {
                    String noFile = activity.getString(R.string.empty_folder);
                    showEmptyMessage(noFile);
                    if (fileListAdapter.selectMode && longPressBottomView.isShowing()) {
                        longPressBottomView.hide();
                        activity.showBottomBar();
                    }
                } else {
                    hideEmptyView();
                }

                updateBottomBar();
            }
        });
    }

    /**
     * The shown text follows the button state set by the load callbacks: a disabled button means
     * the last load failed, so the no-permission-or-deleted text is used.
     */
    private void showEmptyMessage(CharSequence message) {
        String text;
        if (!emptyView.getButtonEnability()) {
            text = getResources().getString(R.string.no_permission_or_deleted);
        } else {
            text = getResources().getString(R.string.text_emptyview_filebrowse);
        }
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }


    /**
     * Both methods check isShowing, so repeated calls are harmless; hideLoading also swallows a
     * failing dismiss, for example when the window is already gone.
     */
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {

            }

        }

    }

    /**
     * 设置底部的文字
     */
    void updateSelectedCount(int selectedCount) {
        // Zero selected shows the "please select" prompt; any other count is formatted into the
        // selected-count string.
        if (selectedCount == 0) {
            selectedCountText.setText(activity.getString(R.string.please_select));
        } else {
            selectedCountText.setText(activity.getString(R.string.selected_count, selectedCount));
        }
    }

    /**
     * Expands the first-level ancestor of the current folder. With a normal stack that is index 1;
     * with an initial folder not at "/", index 0 is used because the stack starts at that folder.
     * Nothing happens when the current folder is "/".
     */
    private void updateRootFolderInfo(FileEntity activeFolder) {
        if (!activeFolder.path.equals("/")) {
            FileEntity parentFolder;
            if (initialFolder != null) {
                if (initialFolder.path.equals("/") && folderStack.size() > 0) {
                    parentFolder = folderStack.get(1);
                } else {
                    parentFolder = folderStack.get(0);
                }
            } else {
                parentFolder = folderStack.get(1);
            }

            fileLoader.expandFolder(parentFolder);
        }
    }

    private CheckBox selectAllCheckBox;
    private TextView selectedCountText;
    private EmptyView emptyView;

    private ImageButton backButton, scannerButton, returnFatherButton;
    private ImageButton headerMoreButton, headerMessageButton;

    private LinearLayout mainHeaderLayout, returnFatherHeaderLayout;
    private RelativeLayout editHeaderLayout, shareLinkLayout, guestLoginLayout;
    private RelativeLayout titleLayout;
    private ConnectivityChangeReceiver connectivityReceiver;
    private FrameLayout bottomFrame;

    private RelativeLayout offlineInfoLayout;
    private TextView currentDirectoryText;
    private RefreshListView refreshListView;
    private RadioButton entSpaceRadio;
    private RadioButton selfSpaceRadio;
    private GridView functionGridView;
    private TextView newNoticeText;
    private View entLineView;
    private View selfLineView;
    private View receiverShareLineView;
    private ShareLinkController shareLinkController;

    /**
     * Keeps the select-all checkbox, the counter and the selection bar buttons in step with the
     * selected rows. It also recomputes hasVirus for onDownload.
     */
    public void updateBottomBar() {
        hasVirus = false;
        List<FileEntity> selectedItems = fileListAdapter.getSelectedItems();
        // The checkbox is ticked when the selected count equals the adapter's count, which also
        // holds for an empty list with nothing selected.
        if (selectedItems.size() == fileListAdapter.getCount()) {
            selectAllCheckBox.setChecked(true);
        } else {
            selectAllCheckBox.setChecked(false);
        }
        updateSelectedCount(selectedItems.size());

        // With nothing selected all four bar buttons are disabled.
        if (selectedItems.isEmpty()) {
            longPressBottomView.setCollectionEnable(false);
            longPressBottomView.setShareEnable(false);
            longPressBottomView.setDownloadEnable(false);
            longPressBottomView.setMoreEnable(false);
        } else {
            // Starts with the low 16 bits set and ANDs in each item's accessMode, so only
            // permissions shared by every item remain: 0b1011 and 0b0011 leave 0b0011.
            int enabledFlags = 0xFFFF;
            boolean isCollected = true;
            for (FileEntity entity : selectedItems) {
                enabledFlags &= entity.accessMode;
                if (!entity.isBookmark) {
                    isCollected = false;
                }
                if (entity.hasVirus) {
                    hasVirus = true;
                }
            }
            longPressBottomView.setMoreEnable(true);
            if (BitFlags.canDownload(enabledFlags)) {
                longPressBottomView.setDownloadEnable(true);
            } else {
                longPressBottomView.setDownloadEnable(false);
            }
            // Sharing is offered only for exactly one selected item that allows it.
            if (selectedItems.size() == 1 && selectedItems.get(0).canShare()) {
                longPressBottomView.setShareEnable(true);
            } else {
                longPressBottomView.setShareEnable(false);
            }
            // Collection stays enabled for a single item or when all items are already bookmarked,
            // and the button state then shows whether the action will collect or remove.
            if (isCollected || selectedItems.size() <= 1) {
                longPressBottomView.setCollectionEnable(true);
            } else {
                longPressBottomView.setCollectionEnable(false);
            }
            longPressBottomView.setCollectionState(isCollected);
        }
    }

    /**
     * Builds the header menu from the current folder's permissions and hides the items the folder
     * or account does not allow. A new menu is created on each call.
     */
    public void showHeaderMenu(View view) {
        FileEntity currentFolder = folderStack.peek();
        // An entry with accessMode 0, such as one built by pushPathStack, is swapped for the
        // locally stored entity with the same path and space, when one exists, before permissions
        // are read.
        if (currentFolder.accessMode == 0) {
            FileEntity cachedFolder = FileEntity.findByPath(currentFolder.path, currentFolder.pathType);
            if (cachedFolder != null) {
                currentFolder = cachedFolder;
            }
        }
        boolean canDeleteInsertFolder = BitFlags.canUpload(currentFolder.accessMode);
        boolean canShare = BitFlags.canCreateFolder(currentFolder.accessMode);
        TopRightMenu menu = new TopRightMenu(getActivity());
        menu.setListener(new BottomMenuListener());
        // On the public cloud, at the root of any space other than "self", non-admin users get no
        // upload or new-folder items.
        if (userSession.isLoginPublicCloud() && "/".equals(currentFolder.path) && !"self".equals(pathType) && !"admin".equals(userSession.getUserRole())) {
            menu.hideUploadItems();
            menu.hideNewFolderItem();
        }
        // Without upload permission, or for a folder of type 4, both upload and create items are
        // removed; the template item appears only in the "ent" space.
        if (!canDeleteInsertFolder || currentFolder.type == 4) {
            menu.hideUploadItems();
            menu.hideCreateItems();
        }
        if (!canShare) {
            menu.hideNewFolderItem();
        }
        if (!pathType.equals("ent")) {
            menu.hideTemplateItem();
        }
        menu.show(view);
    }

    /**
     * Removes the given entities from the adapter on the UI thread; used after deletes and
     * successful moves, before the folder is reloaded.
     */
    void refreshItems(final List<FileEntity> items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileListAdapter.removeItems(items);
                fileListAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The four LoadStateListener callbacks each switch the host, cast to MainActivity, to one
     * fixed menu entry: start to disk, success to personal files, failure to personal share and
     * empty to received share.
     */
    @Override
    public void onLoadStart() {
        ((MainActivity) getActivity()).switchFragment(R.id.normal_menu_disk);
    }

    @Override
    public void onLoadSuccess() {
        ((MainActivity) getActivity()).switchFragment(R.id.normal_menu_personalfile);
    }

    @Override
    public void onLoadFailure() {
        ((MainActivity) getActivity()).switchFragment(R.id.normal_menu_personalshare);
    }

    @Override
    public void onLoadEmpty() {
        ((MainActivity) getActivity()).switchFragment(R.id.normal_menu_receivedshare);
    }

    public void hideBottomBar() {
        activity.hideBottomBar();
    }

    /**
     * Brings back the host's main bottom bar; the favorite and bottom-button callbacks call it
     * only when the selection bar is not showing.
     */
    @Override
    public void onRefresh() {
        activity.showBottomBar();
    }

    /**
     * Old-version downloads are ignored. When an upload task reaches state 16 with a remote path
     * equal to the folder on screen, that folder is reloaded so the new file appears.
     */
    @Override
    public void onStateChanged(TaskInfo task) {
        if (task.isOldversionDownload == 1)
            return;

        if (task.state == 16
                && task.direction.equals(TaskInfo.Direction.U.name())
                && !TextUtils.isEmpty(task.remoteUrl)
                && (task.remoteUrl.equals(folderStack.peek().path))) {
            updateRootFolderInfo(folderStack.peek());
            fileLoader.loadFiles(folderStack.peek(), false);

        }
    }

    @Override
    public void onProgressChanged(TaskInfo task) {

    }

    @Override
    public void onRetry() {

    }

    /**
     * Receives the more-menu actions. Each callback opens a screen or calls a controller for the
     * given items, and the mapping below follows the code, not the callback names.
     */
    class FileActionListener extends NoOpFileListener {

        @Override
        public void onFileOpened(FileEntity entity) {
            // Both branches load the entity's details the same way for folders and files.
            if (entity.isDir) {
                fileOperator.loadFileDetail(entity);
            } else {
                fileOperator.loadFileDetail(entity);
            }
        }

        @Override
        public void finishBottomButtonDisplaying() {
            if (!longPressBottomView.isShowing()) {
                onRefresh();
            }
        }

        @Override
        public void startBottomButtonToDisplay() {
            hideBottomBar();
        }

        /**
         * Opens the permission screen for the entity.
         */
        @Override
        public void onFileFavorited(FileEntity entity) {
            Intent intent = new Intent(activity, ImPowerActivity.class);
            intent.putExtra("box_intent_impower_file", entity);
            startActivity(intent);
        }

        /**
         * Asks for confirmation, then cancels the entity's share by neid and refreshes and expands
         * the current folder when the server answers. The message differs for folders and files.
         */
        @Override
        public void onFileMoved(final FileEntity entity) {
            int messageResId;
            if (entity.isDir) {
                messageResId = R.string.info_cancel_inpower_floder;
            } else {
                messageResId = R.string.info_cancel_inpower_file;
            }
            DialogUtils.showConfirm(activity, R.string.info,
                    messageResId,
                    new DialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            fileOperator.cancelFileShare(entity.neid, new FileActionController.SimpleActionListener() {
                                @Override
                                public void onComplete() {
                                    fileLoader.refresh(folderStack.peek(), false);
                                    fileLoader.expandFolder(folderStack.peek());
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }

        /**
         * Opens the comment screen for the entity.
         */
        @Override
        public void onFileLocked(FileEntity entity) {
            Intent in = new Intent(activity, CommentActivity.class);
            in.putExtra("currentFile", entity);
            startActivity(in);
        }

        @Override
        public void onFileShared(FileEntity entity) {
            shareLinkController.tryShare(entity);
        }

        /**
         * Cancels the links of the given entities. Each returned item gets an empty link code
         * stored locally before the rows are redrawn.
         */
        @Override
        public void onFilesShared(List<FileEntity> entities) {
            String clickType = activity.getResources()
                    .getString(R.string.avatar_link_share_cancel_click_type_list);
            fileOperator.cancelLink(entities, new FileActionController.FileSelectionListener() {
                @Override
                public void onFilesSelected(List<FileEntity> selectedItems) {
                    for (FileEntity selectedItem : selectedItems) {
                        selectedItem.linkCode = "";
                        selectedItem.saveOrUpdate();
                    }
                    refreshListOnUi();
                }

            });
        }

        /**
         * Queues the given entities for offline download.
         */
        @Override
        public void onFilesLocked(List<FileEntity> entities) {
            fileOperator.addDownloadTasks(entities);
            StatReporter.reportFolderActHit("off_line");
            StatReporter.reportFileActHit("off_line");
        }

        /**
         * Hides the main bottom bar and opens the favorite group menu for the entity, then loads
         * its groups.
         */
        @Override
        public void onFileDownloaded(FileEntity entity) {
            hideBottomBar();
            favoriteGroupMenu.show();
            favoriteGroupController.setFolder(entity);
            favoriteGroupController.loadFavoriteGroups();
            if (entity.isDir) {
                StatReporter.reportFolderActHit("book_mark");
            } else {
                StatReporter.reportFileActHit("book_mark");
            }
        }

        /**
         * Renaming is refused with a toast when another user holds the file's lock; otherwise the
         * rename dialog opens.
         */
        @Override
        public void onFileSelected(FileEntity entity) {
            if (FileEntity.isLockedByOther(entity.lockUid)) {
                showLockedByOtherToast();
            } else {
                linkController.showRenameDialog(entity);
            }
        }

        /**
         * Asks to remove the entity from favorites through the favorite group controller.
         */
        @Override
        public void onFileSynced(FileEntity entity) {
            favoriteGroupController.setFolder(entity);
            favoriteGroupController.confirmRemoveFavorite();
        }

        @Override
        public void onFileRenamed(FileEntity entity) {
            openHistoryVersion(entity);
        }


        /**
         * Deletes the given entities and collapses the open row; the list is updated in
         * fileOperator's onFileDeleted callback.
         */
        @Override
        public void onFilesChecked(List<FileEntity> entities) {
            fileOperator.deleteFiles(entities);
            closeOpenedItem();
        }

        /**
         * Any item locked by another user stops the whole move with a toast. Otherwise isItemMove
         * copies isSingleItemAction, so startMove picks either selectedFile or the selection.
         */
        @Override
        public void onFilesCopied(List<FileEntity> entities) {
            for (FileEntity entity : entities) {
                if (FileEntity.isLockedByOther(entity.lockUid)) {
                    showLockedByOtherToast();
                    return;
                }
            }
            isItemMove = isSingleItemAction;
            bottomMenuListener.startMove();
            closeOpenedItem();
        }

        /**
         * Starts a copy, single-item or selection-based, following isSingleItemAction in the same
         * way as moves.
         */
        @Override
        public void onFilesDeleted(List<FileEntity> entities) {
            isItemCopy = isSingleItemAction;
            bottomMenuListener.startCopy();
            closeOpenedItem();
        }

        public void onMenuDismissed() {

        }

    }

    /**
     * Handles the selection bar, the header menu and the file operation controller. It reads and
     * writes the fragment's fields directly and keeps no state of its own.
     */
    private class BottomMenuListener implements BottomBarListener {
        @Override
        public void onBottomBarShow() {
            // Select mode is flipped rather than set, so bar show and hide events must alternate
            // to keep it in step with the visible bar.
            fileListAdapter.selectMode = !fileListAdapter.selectMode;
            bottomFrame.setVisibility(View.VISIBLE);
            mainHeaderLayout.setVisibility(View.GONE);
            editHeaderLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBottomBarHide() {
            fileListAdapter.selectMode = !fileListAdapter.selectMode;
            bottomFrame.setVisibility(View.GONE);
            mainHeaderLayout.setVisibility(View.VISIBLE);
            editHeaderLayout.setVisibility(View.GONE);
            // Leaving the bar also clears every selection, so a later long press starts from a
            // clean list.
            setSelectAll(false);
        }

        /**
         * The favorite group menu opens for the first selected item only; the bar keeps this
         * enabled only when one item is selected or all are bookmarked.
         */
        @Override
        public void onCollection() {
            final List<FileEntity> selectedItems = fileListAdapter.getSelectedItems();
            hideBottomBar();
            favoriteGroupMenu.show();
            favoriteGroupController.setFolder(selectedItems.get(0));
            favoriteGroupController.loadFavoriteGroups();
        }

        @Override
        public void onCancelCollection() {
            final List<FileEntity> selectedItems = fileListAdapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                return;
            }
            favoriteGroupController.setFolder(selectedItems.get(0));
            favoriteGroupController.confirmRemoveFavorite();
        }

        /**
         * Opens the destination picker with request code 5, passing the current folder as source
         * and one item as operation file. A selection-based move with nothing selected returns
         * before any screen opens.
         */
        public void startMove() {
            LogUploader.reportEvent(getString(R.string.category_move_copy),
                    getString(R.string.action_move_copy),
                    getString(R.string.content_file_or_directory));
            String userRole = userSession.getUserRole();
            FileEntity sourceFolder = folderStack.peek();
            FileEntity operationFile;
            if (isItemMove) {
                operationFile = selectedFile;
            } else {
                if (fileListAdapter.getSelectedItems().size() == 0) {
                    return;
                }
                operationFile = fileListAdapter.getSelectedItems().get(0);
            }
            // Reads as (role non-empty and "admin") or personal space disabled: those users go
            // straight to the position picker with the current space, while others choose a file
            // type first.
            if (!TextUtils.isEmpty(userRole) && "admin".equals(userRole) || userSession.isPersonalSpaceDisabled()) {
                Intent intent = new Intent(activity, MoveOrCopyPositionActivity.class);
                intent.putExtra("isMove", true);
                intent.putExtra("isItemMove", isItemMove);
                intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", pathType);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", sourceFolder);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", operationFile);
                startActivityForResult(intent, 5);
            } else {
                Intent intent = new Intent(activity, ChoseFileTypeActivity.class);
                intent.putExtra("isMove", true);
                intent.putExtra("isItemMove", isItemMove);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", sourceFolder);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", operationFile);
                startActivityForResult(intent, 5);
            }
        }

        /**
         * Copy counterpart of startMove using request code 7. The operation file is selectedFile
         * for a single-row copy, otherwise the first selected row.
         */
        public void startCopy() {
            LogUploader.reportEvent(getString(R.string.category_move_copy),
                    getString(R.string.action_move_copy),
                    getString(R.string.content_file_or_directory));
            String userRole = userSession.getUserRole();
            FileEntity sourceFolder = folderStack.peek();
            FileEntity operationFile;
            if (isItemCopy) {
                operationFile = selectedFile;
            } else {
                operationFile = fileListAdapter.getSelectedItems().get(0);
            }
            if (!TextUtils.isEmpty(userRole) && "admin".equals(userRole) || userSession.isPersonalSpaceDisabled()) {
                Intent intent = new Intent(activity, MoveOrCopyPositionActivity.class);
                intent.putExtra("isMove", false);
                intent.putExtra("isItemCopy", isItemCopy);
                intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", pathType);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", sourceFolder);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", operationFile);
                startActivityForResult(intent, 7);
            } else {
                Intent intent = new Intent(activity, ChoseFileTypeActivity.class);
                intent.putExtra("isMove", false);
                intent.putExtra("isItemCopy", isItemCopy);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_SOURCE_FILE", sourceFolder);
                intent.putExtra("com.zalsatec.intent.extra.MOVE_COPY_OPERATION_FILE", operationFile);
                startActivityForResult(intent, 7);
            }
        }

        /**
         * Opening the list more-menu from the bar sets up a multi-item action over the current
         * selection.
         */
        @Override
        public void onMore(RadioButton view) {
            isSingleItemAction = false;
            listMoreMenu.show();
            listMoreMenu.setCurrentFile(fileListAdapter.getSelectedItems());
        }

        @Override
        public void onDelete() {
            fileOperator.deleteFiles(fileListAdapter.getSelectedItems());
        }

        @Override
        public void onShare() {
            final List<FileEntity> selectedItems = fileListAdapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                return;
            }
            fileItemActionHandler.onFileShared(selectedItems.get(0));
        }

        /**
         * Uses hasVirus from the last updateBottomBar call. When the console forbids downloading
         * infected files a toast is shown; otherwise a dialog warns first and the download is
         * queued only after confirmation.
         */
        @Override
        public void onDownload() {
            if (hasVirus) {
                if (AppPreferences.getInstance().isConsoleVirusFileDownload()) {
                    AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
                } else {
                    DialogUtils.showInfo(activity, R.string.ok,
                            activity.getResources().getString(R.string.text_file_has_virus),
                            new DialogUtils.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    fileOperator.addDownloadTasks(fileListAdapter.getSelectedItems());
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            } else {
                fileOperator.addDownloadTasks(fileListAdapter.getSelectedItems());
            }
        }

        /**
         * Storage permission is requested first; only when it is granted does the media upload
         * screen open with the current folder's path, neid and entity.
         */
        @Override
        public void uploadPicVideo() {
            activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        MessageUtil.reportUploadClick(activity.getResources().getString(R.string.avatar_upload_click_type_pic_video));
                        LogUploader.reportEvent(getString(R.string.category_upload),
                                getString(R.string.action_upload_menu_picture_video),
                                getString(R.string.content_file));
                        FileEntity currentDir = folderStack.peek();
                        Intent intent = new Intent(activity, MediaFileUploadActivity.class);
                        intent.putExtra("remote_url", currentDir.path);
                        intent.putExtra("path_type", pathType);
                        intent.putExtra("currentDir_neid", currentDir.neid);
                        intent.putExtra("box_intent_fileentity", currentDir);
                        activity.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void uploadFile() {
            activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        MessageUtil.reportUploadClick(activity.getResources().getString(R.string.avatar_upload_click_type_file));
                        LogUploader.reportEvent(getString(R.string.category_upload),
                                getString(R.string.action_upload_menu_file),
                                getString(R.string.content_file));
                        FileEntity currentDir = folderStack.peek();
                        Intent intent = new Intent(activity, ChoseUploadPositionActivity.class);
                        // The first storage volume returned is passed as the mount point for the
                        // upload position picker.
                        String primaryMountPoint = (String) StorageUtil.getVolumePaths(activity).get(0);
                        Bundle bundle = new Bundle();

                        bundle.putBoolean("is_sdcard", false);
                        bundle.putString("remote_url", currentDir.path);
                        bundle.putString("path_type", pathType);
                        bundle.putString("mount_point", primaryMountPoint);
                        bundle.putInt("currentDir_neid", currentDir.neid);
                        intent.putExtra("box_intent_fileentity", currentDir);
                        intent.putExtras(bundle);

                        activity.startActivity(intent);
                    }
                }
            });
        }

        /**
         * The camera permission is requested here instead of storage; the capture screen gets the
         * current folder as upload parent.
         */
        @Override
        public void takePicture() {
            activity.requestPermissions(Permissions.CAMERA, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        MessageUtil.reportUploadClick(activity.getResources().getString(R.string.avatar_upload_click_type_camera));
                        LogUploader.reportEvent(getString(R.string.category_upload),
                                getString(R.string.action_upload_menu_picture),
                                getString(R.string.content_file));
                        FileEntity parent = folderStack.peek();
                        Intent intent = new Intent(activity, TakePictureActivity.class);
                        intent.putExtra("parent_file", parent);
                        activity.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void uploadVideo() {
            activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        MessageUtil.reportUploadClick(activity.getResources().getString(R.string.avatar_upload_click_type_pic_video));
                        LogUploader.reportEvent(getString(R.string.category_upload), getString(R.string.action_upload_menu_picture_video), getString(R.string.content_file));
                        FileEntity currentDir = folderStack.peek();
                        Intent intent = new Intent(activity, MediaVideoSelectActivity.class);
                        intent.putExtra("remote_url", currentDir.path);
                        intent.putExtra("path_type", pathType);
                        intent.putExtra("currentDir_neid", currentDir.neid);
                        intent.putExtra("box_intent_fileentity", currentDir);

                        activity.startActivity(intent);
                    }
                }
            });
        }

        /**
         * Outside a private data centre, or for folders that are neither type 4 nor team folders,
         * the create dialog is used after the storage permission is granted. The remaining case
         * opens the full directory creation screen.
         */
        @Override
        public void createFolder() {
            FileEntity currentFolder = folderStack.peek();
            if (!userSession.isPrivateDc() || (currentFolder.type != 4 && !currentFolder.isTeamFolder())) {
                activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            fileOperator.showCreateDialog(folderStack.peek(), "folder");
                        }
                    }
                });
            } else {
                Intent intent = new Intent(activity, CreateDirActivity.class);
                intent.putExtra("box_intent_fileentity", currentFolder);
                startActivity(intent);
            }
        }

        /**
         * Uses getCurrentFolder, so the template screen receives the stack top.
         */
        @Override
        public void createTemplateFolder() {
            Intent intent = new Intent(activity, CreateTemplateFolderActivity.class);
            FileEntity folderInfo = getCurrentFolder();
            intent.putExtra("folderInfo", folderInfo);
            activity.startActivity(intent);
        }

        @Override
        public void createNote() {
            activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        fileOperator.showCreateDialog(folderStack.peek(), "leboxnote");
                    }
                }
            });
        }

        public void sortFiles() {
            Intent sortIntent = new Intent(activity, SortSettingsActivity.class);
            startActivityForResult(sortIntent, 1);
        }

        /**
         * Expands the first-level ancestor, collapses any open row and reloads the current folder.
         */
        @Override
        public void refreshList() {
            updateRootFolderInfo(folderStack.peek());
            closeOpenedItem();
            fileLoader.loadFiles(folderStack.peek(), false);
        }

        @Override
        public void createTxt() {
            activity.requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        fileOperator.showCreateDialog(folderStack.peek(), "txt");
                    }
                }
            });
        }

        @Override
        public void onMenuShown() {

        }

        @Override
        public void onMenuHidden() {

        }

        public void onMenuClosed() {

        }

    }

    /**
     * Collapses the row whose action buttons were last swiped open, if any.
     */
    public void closeOpenedItem() {
        refreshListView.adapterWrapper.collapseLastOpen();
    }

    /**
     * Shows the space tabs, empties the stack and reloads the root; onFilesOperated then pushes
     * the root as the first entry.
     */
    public void resetToRoot() {
        returnFatherHeaderLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        folderStack.clear();
        loadRootFolder();
    }

    /**
     * Throws EmptyStackException while the stack is empty, for example right after resetToRoot
     * before the root has loaded.
     */
    public FileEntity getCurrentFolder() {
        return folderStack.peek();
    }


    /**
     * Stores the space and, below the root, the current path and prefix together with the neid and
     * cursor of entry 1. pushInitialPath restores those values into the first-level entry. At the
     * root the saved folder and prefix are cleared.
     */
    public void saveState() {
        userSession.setLastReviewedSpace(pathType);
        if (folderStack.size() == 0 || folderStack.size() == 1) {
            userSession.setLastReviewedFolder("");
            userSession.setLastReviewedPrefixNeid("");
        } else {
            FileEntity currentFolder = folderStack.peek();
            userSession.setLastReviewedFolder(currentFolder.path);
            userSession.setLastReviewedPrefixNeid(currentFolder.prefixNeid);
            userSession.setLastReviewedParentNeid(folderStack.get(1).neid);
            userSession.setLastReviewedParentCursor(folderStack.get(1).cursor);
        }
    }

    /**
     * Updates the unread badge: 7 shows "7", 150 shows "99+", and 0 or less hides it.
     */
    @Override
    public void onCount(int count) {

        if (count > 0) {
            newNoticeText.setVisibility(View.VISIBLE);
            if (count > 99) {
                newNoticeText.setText("99+");
            } else {
                newNoticeText.setText("" + count);
            }

        } else {
            newNoticeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as FileActionListener's version: the main bottom bar returns only while the
     * selection bar is hidden.
     */
    @Override
    public void finishBottomButtonDisplaying() {
        if (!longPressBottomView.isShowing()) {
            onRefresh();
        }
    }

    @Override
    public void startBottomButtonToDisplay() {
        hideBottomBar();
    }

    /**
     * Both link creation screens use request code 9, so onActivityResult can show the returned
     * link in the share panel.
     */
    @Override
    public void onCreateCommonLink(FileEntity file) {
        Intent toCreate = new Intent(activity, ShareLinkActivity.class);
        toCreate.putExtra("FileToShare", file);
        toCreate.putExtra("box_intent_link_new_link", true);
        startActivityForResult(toCreate, 9);
    }

    @Override
    public void onCreateSecurityLink(FileEntity file) {
        Intent toCreate = new Intent(activity, ShareSecurityLinkActivity.class);
        toCreate.putExtra("FileToShare", file);
        toCreate.putExtra("box_intent_link_new_link", true);
        startActivityForResult(toCreate, 9);
    }

    @Override
    public void onHistoryLink(FileEntity file) {
        Intent toHistory = new Intent(activity, LinkHistoryActivity.class);
        toHistory.putExtra("box_intent_link_history_file", file);
        startActivity(toHistory);
    }

    @Override
    public void toLinkInfo(LinkInfo linkInfo) {
        // A security value of 0 opens the plain link screen and any other value opens the secured
        // one, both in edit mode with request code 9.
        Class<?> cls = linkInfo.security == 0 ? ShareLinkActivity.class : ShareSecurityLinkActivity.class;
        Intent toUpdate = new Intent(activity, cls);
        toUpdate.putExtra("FileToShare", linkInfo.file);
        toUpdate.putExtra("box_intent_link_new_link", false);
        startActivityForResult(toUpdate, 9);
    }


    /**
     * The history screen receives the current folder as parent as well as the file itself.
     */
    public void openHistoryVersion(FileEntity file) {
        Intent toRenameActivity = new Intent(activity, HistoryVersionActivity.class);
        toRenameActivity.putExtra("parentFile", folderStack.peek());
        toRenameActivity.putExtra("currentFile", file);
        startActivity(toRenameActivity);
    }

    public void showLockedByOtherToast() {
        Toast.makeText(activity, R.string.transport_error_lock_byother, Toast.LENGTH_SHORT).show();
    }

    /**
     * Must be called before the view is created, because initHeaderViews reads it only once.
     */
    public void setShowMessageEntry(boolean showMessageEntry) {
        this.showMessageEntry = showMessageEntry;
    }
}
