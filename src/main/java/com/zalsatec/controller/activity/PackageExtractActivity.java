/*
 * Shows the contents of an archive stored on the server, lets the user browse its folders, preview
 * single entries, and extract selected entries either into the download queue or into a server
 * folder. Listing works by polling: a meta request gives the root's meta URL, which is pushed on
 * pathStack, then status requests repeat until the server reports "OK", after which handler
 * message 5 animates the loading bar to its maximum and fills fileList from the stored response.
 * Navigation by row tap, breadcrumb or back always reloads a folder from offset 0, while scrolling
 * to the end appends the next page. Extraction goes through the menu activity and
 * onActivityResult, then requestExtractTask and pollExtractStatus, which reschedules itself
 * through the handler every 500 ms until the server reports "OK". Previews run an AsyncTask that
 * polls a preview URL through handler messages 2 to 4 until a preview address comes back.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.api.request.file.ExtractStatusRequest;
import com.zalsatec.network.request.ListEntriesTask;
import com.zalsatec.api.request.file.extract.ExtractMetaRequest;
import com.zalsatec.api.request.file.extract.ExtractTaskRequest;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.ExtractFile;
import com.zalsatec.model.ExtractInfoStore;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.BreadCrumbsView;
import com.zalsatec.widget.EmptyView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen per archive; all request callbacks and handler messages share the fields below, so at
 * most one listing poll and one extraction poll are expected to run at a time.
 */
public class PackageExtractActivity extends BaseActivity {

    /**
     * The archive being browsed, taken from the launching intent; its path, space and owner shape
     * every request.
     */
    private FileEntity fileEntity;
    /**
     * True when the listing in flight is a scroll page to append; false when it replaces fileList.
     * Set by requestExtractStatus and read later by handler message 5.
     */
    private boolean isAppend;
    /**
     * Set when a listing request starts and cleared after message 5 has parsed the result or a
     * request fails; the scroll listener uses it to avoid stacking page requests.
     */
    private boolean isRequesting;
    private RelativeLayout progressLayout;
    private ListView listView;
    private FileListAdapter adapter;
    private TextView allExtractToView;
    private TextView extractToView;
    private RelativeLayout extractProgressLayout;
    private ProgressBar extractProgressBar;
    private TextView extractProgressText;
    private RelativeLayout extractResultLayout;
    private TextView extractResultText;
    private ImageButton backButton;
    private final String okStatus = "OK";
    private final String processingStatus = "Processing";
    /**
     * Every polling step adds this to a counter, so a bar advances one percent per step and stays
     * below 100 while the server keeps answering "Processing".
     */
    private int progressIncrement = 1;
    /**
     * Loading-bar counter for folder listings; raised during status polls and by progressRunnable,
     * reset to 0 once the list is shown.
     */
    private int fakeProgress = 0;
    /**
     * Counter shared by extraction polling and preview polling; both reset it to 0 when they
     * finish or fail.
     */
    private int extractProgress = 0;
    private ProgressBar loadingProgressBar;
    private BreadCrumbsView breadCrumbsView;
    /**
     * Bottom entry is the archive root, top entry is the folder on screen. The same stack object
     * is handed to breadCrumbsView.
     */
    private Stack<ExtractFile> pathStack = new Stack<ExtractFile>();
    /**
     * Rows of the folder on screen, read directly by the adapter.
     */
    private List<ExtractFile> fileList = new ArrayList<ExtractFile>();
    private EmptyView emptyView;
    /**
     * Last listing response, kept so message 5 can parse it after the bar animation ends.
     */
    private JSONObject extractInfo;
    /**
     * Rebuilt by updateSelectionState; when no row is checked it holds every row, so extracting
     * with nothing checked means all loaded rows.
     */
    private List<ExtractFile> selectedFiles = new ArrayList<ExtractFile>();
    /**
     * Chooses between extraction for download and extraction into a server folder; it changes the
     * progress text and what happens once the server reports "OK".
     */
    private boolean toDownload = true;
    private final int chooseUploadPathRequestCode = 31;
    /**
     * Destination of the current extraction, opened when the result area is tapped; null for
     * download extraction.
     */
    private FileEntity targetFolder;
    /**
     * Folder that contains the archive, filled by requestFileInfo; stays null if that request does
     * not return 200.
     */
    private FileEntity parentFileEntity;
    /**
     * Entry whose preview is being fetched; onPostExecute reads its mime type and path after the
     * background work ends.
     */
    private ExtractFile selectedFile;
    /**
     * Page offset of the listing; reset to 0 on every folder change and raised by 50 per scroll
     * page.
     */
    private int offset = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_package_extract);
        // An intent may carry either a FileEntity or a FavoriteFile. The FileEntity wins when
        // both are present.
        fileEntity = (FileEntity) getIntent().getSerializableExtra("openFile_FileEntity");
        FavoriteFile fav = (FavoriteFile) getIntent().getSerializableExtra("openFile_Favorite");
        if (fileEntity == null)
            fileEntity = FileEntity.fromFavorite(fav);

        // Views are bound before the two requests start because their callbacks write to the
        // progress bars, list and text views.
        initViews();
        // The meta request and the parent-folder request run independently; only the meta request
        // drives the listing.
        requestExtractMeta();
        requestFileInfo();
    }

    /**
     * On 200 a root ExtractFile is built from meta_url and the archive path, pushed as the first
     * stack entry, and the first page is requested. On other statuses with a body, any server
     * message is shown and the screen closes; with no body the screen stays open with nothing
     * listed.
     */
    private void requestExtractMeta() {
        AsyncOperationEngine.execute(new ExtractMetaRequest(fileEntity, new ExtractMetaRequest.ExtractMetaCallback() {
            @Override
            public void onResult(int status, JSONObject info) {
                if (status == 200) {
                    String metaUrl = info.optString("meta_url");
                    ExtractFile root = new ExtractFile();
                    root.metaUrl = metaUrl;
                    root.path = fileEntity.path;
                    pathStack.push(root);
                    requestExtractStatus(metaUrl, offset, false);
                } else if (info != null) {
                    String msg = info.optString("message");
                    if (!TextUtils.isEmpty(msg))
                        AppContext.getInstance().showToastShort(msg);
                    finish();
                }
            }
        }));
    }

    /**
     * The path type, owner and space are copied from the archive so the listing targets the same
     * space as the archive; the result is used for "current folder" extraction and passed to the
     * position chooser.
     */
    private void requestFileInfo() {
        // parent folder entity requested from server.
        final String rootPath = FileUtils.getParentPath(fileEntity.path);
        FileEntity tmpFileEntity = new FileEntity();
        tmpFileEntity.path = rootPath;
        tmpFileEntity.pathType = fileEntity.pathType;
        tmpFileEntity.ownerId = fileEntity.ownerId;
        tmpFileEntity.spaceId = fileEntity.spaceId;
        AsyncOperationEngine.execute(new ListEntriesTask(tmpFileEntity, new ListEntriesTask.ListCallback() {

            @Override
            public void onResult(int status, JSONObject result) {
                if (status == 200) {
                    // normalize is called on the parsed folder before it is stored for later
                    // extraction targets.
                    parentFileEntity = FileEntity.fromJson(result);
                    parentFileEntity.normalize();
                }
            }

        }));

    }


    /**
     * Polls the listing. While the server answers "Processing", info_url is requested again at
     * once with the same offset and mode, and fakeProgress climbs by one per poll. On "OK" the
     * runnable takes over and message 5 parses the stored response. For example, after 30
     * processing polls fakeProgress is 30, and message 5 then steps it the rest of the way to the
     * bar's maximum before showing rows.
     */
    private void requestExtractStatus(final String url, final int offset, final boolean isScrollEvent) {
        isRequesting = true;
        // Stored in a field because the result is handled later in the handler, not in this
        // callback.
        isAppend = isScrollEvent;
        AsyncOperationEngine.execute(new ExtractStatusRequest(url, offset, new ExtractStatusRequest.ExtractStatusCallback() {
            @Override
            public void onResult(int status, JSONObject info) {
                if (status == 200) {
                    // Kept for message 5, which reads the "info" object from this response.
                    extractInfo = info;
                    String infoStatus = info.optString("status");
                    if (processingStatus.equals(infoStatus)) {
                        progressLayout.setVisibility(View.VISIBLE);
                        final String nextMetaUrl = info.optString("info_url");
                        setExtractUrlInfo(info);
                        fakeProgress = fakeProgress + progressIncrement;
                        // The bar is only moved below 100, so reaching 100 is left to message 5.
                        if (fakeProgress < 100) {
                            loadingProgressBar.setProgress(fakeProgress);
                        }
                        requestExtractStatus(nextMetaUrl, offset, isScrollEvent);
                    } else if (okStatus.equals(infoStatus)) {
                        // Hands the finish over to the main-thread loop of progressRunnable and
                        // message 5 instead of parsing here.
                        handler.post(progressRunnable);
                    }
                } else {
                    // Failure clears the request guard so scrolling can try again, and a server
                    // message, if any, is shown before closing.
                    isRequesting = false;
                    dismissProgress();
                    if (info != null) {
                        String error = info.optString("message");
                        if (!TextUtils.isEmpty(error))
                            AppContext.getInstance().showToastShort(error);
                        finish();
                    }
                }
            }
        }));
    }

    /**
     * Copies host, package type and language from a status response into the shared
     * ExtractInfoStore; optString yields an empty string for missing keys, so absent fields
     * overwrite earlier values with empty text.
     */
    public void setExtractUrlInfo(JSONObject info) {
        ExtractInfoStore store = ExtractInfoStore.getInstance();
        String host = info.optString("host");
        String pkgType = info.optString("pkg_t");
        String language = info.optString("language");
        store.setHost(host);
        store.setPackageType(pkgType);
        store.setLanguage(language);
    }

    /**
     * Binds views and wires every listener; the order matters only in that listeners which read
     * extractProgressBar run after it has been bound.
     */
    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.activity_title);
        titleText.setText(fileEntity.name);
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressLayout = (RelativeLayout) findViewById(R.id.rel_package_extract_progress);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        listView = (ListView) findViewById(R.id.listview_file_list);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A directory is pushed, the offset reset and the breadcrumbs redrawn before its
                // listing is requested, so the trail already shows the new level while it loads.
                final ExtractFile file = fileList.get(position);
                if (file.isDirectory()) {
                    showProgress();
                    pathStack.push(file);
                    offset = 0;
                    breadCrumbsView.refresh();
                    requestExtractStatus(file.metaUrl, offset, false);
                    // A finished extraction bar (100) is hidden on navigation; one still running
                    // stays visible.
                    if (extractProgressBar.getProgress() == 100)
                        extractProgressLayout.setVisibility(View.GONE);
                } else {
                    // Only entries with a preview URL can open; size limits are checked next, and
                    // encrypted archives ask for a password first.
                    if (!TextUtils.isEmpty(file.previewUrl)) {
                        if (!isOverPreviewLimit(file.mimeType, file.size)) {
                            // Stored before the fetch starts because onPostExecute needs this
                            // entry's mime type and name.
                            selectedFile = file;
                            if (file.encrypted) {
                                DialogUtils.showPasswordDialog(PackageExtractActivity.this, R.string.login_password_hint, new DialogUtils.PasswordInputCallback() {

                                    @Override
                                    public void onPasswordEntered(String password) {
                                        // The password is URL-encoded before it is added to the
                                        // URL.
                                        previewExtractedFile(file.previewUrl + "&password=" + StringUtils.urlEncode(password));
                                    }
                                });
                            } else {
                                previewExtractedFile(file.previewUrl);
                            }
                        } else {
                            Toast.makeText(PackageExtractActivity.this, R.string.preview_over_limit, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PackageExtractActivity.this, R.string.file_format_not_support, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Loads the next page when scrolling stops with the last row visible and no request
        // pending. The first page uses offset 0, so the next request asks for offset 50, then 100,
        // and each result is appended because isScrollEvent is true.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = view.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (count - 1) && !isRequesting) {
                    offset = offset + 50;
                    requestExtractStatus(pathStack.peek().metaUrl, offset, true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int i1, int i2) {
            }
        });

        allExtractToView = (TextView) findViewById(R.id.all_extract_to);
        extractToView = (TextView) findViewById(R.id.extract_to);
        // Hidden at start; updateSelectionState swaps between the two buttons when only part of
        // the rows are checked.
        extractToView.setVisibility(View.GONE);
        // Both buttons are disabled when the archive reports it cannot be extracted.
        if (!fileEntity.canExtract()) {
            allExtractToView.setEnabled(false);
            extractToView.setEnabled(false);
        }
        allExtractToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an extraction bar is visible and below 100, a new extraction is refused
                // with a message.
                if (extractProgressLayout.getVisibility() == View.VISIBLE && extractProgressBar.getProgress() < 100) {
                    AppContext.getInstance().showToastShort(R.string.text_file_extracting);
                    return;
                }
                onExtractClick();
            }
        });

        extractToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extractProgressLayout.getVisibility() == View.VISIBLE && extractProgressBar.getProgress() < 100) {
                    AppContext.getInstance().showToastShort(R.string.text_file_extracting);
                    return;
                }
                onExtractClick();
            }
        });


        extractProgressLayout = (RelativeLayout) findViewById(R.id.rel_extract_progress);
        // Hidden until an extraction reports progress.
        extractProgressLayout.setVisibility(View.GONE);
        extractProgressBar = (ProgressBar) findViewById(R.id.pb_progres_extract);
        extractProgressText = (TextView) findViewById(R.id.tv_progress_extract);
        extractResultLayout = (RelativeLayout) findViewById(R.id.rel_file_extract_text_info);
        extractResultText = (TextView) findViewById(R.id.tv_preview_extract_result);
        extractResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target folder opens only after an extraction has reached 100.
                if (extractProgressBar.getProgress() == 100) {
                    Intent intent = new Intent(PackageExtractActivity.this, FileBrowserActivity.class);
                    intent.putExtra("OpenFolder", targetFolder);
                    startActivity(intent);
                }
            }
        });


        TextView cancelText = (TextView) findViewById(R.id.cancel);
        cancelText.setVisibility(View.VISIBLE);
        // Closes the whole screen regardless of how deep the user has browsed.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.text_emptyview_filebrowse);
        emptyView.setDrawable(R.drawable.icon_empty_filebrowse);
        emptyView.setButtonEnable(false);

        breadCrumbsView = (BreadCrumbsView) findViewById(R.id.breadcrumbs);
        breadCrumbsView.setVisibility(View.VISIBLE);
        // The view receives the same stack object, so pushes and pops here are what it draws after
        // refresh.
        breadCrumbsView.setDate(pathStack);
        // The listener only reloads the tapped folder from offset 0; this code does not change
        // pathStack itself.
        breadCrumbsView.setPostionChangeListener(new BreadCrumbsView.OnCrumbClickListener() {
            @Override
            public void onCrumbClick(ExtractFile parentFileEntity) {
                offset = 0;
                requestExtractStatus(parentFileEntity.metaUrl, offset, false);
            }
        });

    }

    /**
     * A file flagged with a virus is blocked unless the console preference allows such downloads,
     * in which case a confirmation must be accepted before the menu opens; cancelling does
     * nothing.
     */
    private void onExtractClick() {
        if (fileEntity.hasVirus) {
            if (!AppPreferences.getInstance().isConsoleVirusFileDownload()) {
                AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
            } else {
                DialogUtils.showInfo(PackageExtractActivity.this, R.string.ok, getResources().getString(R.string.text_file_has_virus),
                        new DialogUtils.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                toExtractMenu();
                            }

                            @Override
                            public void onCancel() {
                                return;
                            }
                        });
            }
        } else {
            toExtractMenu();
        }
    }

    /**
     * Opens the extraction menu with request code 0 and no transition animation; its result code
     * decides the extraction path in onActivityResult.
     */
    public void toExtractMenu() {
        Intent intent = new Intent(PackageExtractActivity.this, ExtractMenuActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(0, 0);
    }

    /**
     * Rebuilds selectedFiles from the checked rows and picks the button to show. With three rows
     * and one checked, selectedFiles holds that row and the partial button shows; with none
     * checked, all three rows are added and the "extract all" button shows; with all checked, all
     * three are listed and the same button shows. An empty fileList adds nothing and keeps the
     * "extract all" button.
     */
    private void updateSelectionState() {
        selectedFiles.clear();
        boolean selectedAll = true;
        boolean unSelected = true;
        for (ExtractFile selectedFile : fileList) {
            if (selectedFile.selected) {
                selectedFiles.add(selectedFile);
                unSelected = false;
            } else {
                selectedAll = false;
            }
        }
        if (!selectedAll && !unSelected) {
            allExtractToView.setVisibility(View.GONE);
            extractToView.setVisibility(View.VISIBLE);
        } else {
            allExtractToView.setVisibility(View.VISIBLE);
            extractToView.setVisibility(View.GONE);
            if (unSelected) {
                selectedFiles.addAll(fileList);
            }
        }
    }

    /**
     * Goes up one folder while deeper than the root, reloading the new top from offset 0; at the
     * root it closes the screen.
     */
    @Override
    public void onBackPressed() {
        // The empty view is hidden before the parent loads, so it does not stay on top of the
        // restored list.
        emptyView.setVisibility(View.GONE);
        if (extractProgressBar.getProgress() == 100)
            extractProgressLayout.setVisibility(View.GONE);
        if (pathStack.size() > 1) {
            pathStack.pop();
            ExtractFile file = pathStack.peek();
            showProgress();
            offset = 0;
            requestExtractStatus(file.metaUrl, offset, false);
        } else {
            finish();
        }
    }

    /**
     * Runs every listing, extraction and preview step on the main thread. Codes: 10 hides the
     * extraction bar, 1 continues extraction polling, 2 advances preview polling, 3 ends a preview
     * poll, 4 shows an error, 5 advances the listing bar and finally shows rows.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Checked separately from the chain below; code 10 matches none of the later branches.
            if (msg.what == 10) {
                extractProgressLayout.setVisibility(View.GONE);
            }
            if (msg.what == 1) {
                // The map is built in pollExtractStatus with the next status URL, the same
                // selection and the password.
                HashMap<String, Object> info = (HashMap<String, Object>) msg.obj;
                String metaUrl = (String) info.get("url");
                List<ExtractFile> selectFiles = (List<ExtractFile>) info.get("selectFiles");
                String password = (String) info.get("password");
                pollExtractStatus(metaUrl, selectFiles, password);
            } else if (msg.what == 2) {
                progressLayout.setVisibility(View.VISIBLE);
                // Each preview poll adds one step; once the counter reaches 100 polling stops and
                // the bar is hidden without a preview.
                extractProgress = extractProgress + progressIncrement;
                if (extractProgress < 100) {
                    loadingProgressBar.setProgress(extractProgress);
                    String url = (String) msg.obj;
                    previewExtractedFile(url);
                } else {
                    extractProgress = 0;
                    progressLayout.setVisibility(View.GONE);
                }
            } else if (msg.what == 3) {
                loadingProgressBar.setProgress(100);
                extractProgress = 0;
                progressLayout.setVisibility(View.GONE);

            } else if (msg.what == 4) {
                String errorMsg = (String) msg.obj;
                AppContext.getInstance().showToastShort(errorMsg);
                progressLayout.setVisibility(View.GONE);
            } else if (msg.what == 5) {
                // One step of the listing animation: each message writes fakeProgress and, below
                // the maximum, posts progressRunnable, which adds one and sends code 5 again, so
                // the bar climbs once per main-loop round.
                loadingProgressBar.setProgress(fakeProgress);
                if (fakeProgress < loadingProgressBar.getMax()) {
                    handler.post(progressRunnable);
                } else {
                    handler.removeCallbacks(progressRunnable);

                    // On reaching the maximum the stored response is applied: location info is
                    // saved again, the bar is reset, and the file list is parsed.
                    setExtractUrlInfo(extractInfo);
                    dismissProgress();
                    loadingProgressBar.setProgress(100);
                    fakeProgress = 0;
                    progressLayout.setVisibility(View.GONE);
                    JSONObject infoParse = extractInfo.optJSONObject("info");
                    if (infoParse.length() > 0) {
                        JSONArray fileArray = infoParse.optJSONArray("file_list");
                        if (fileArray != null) {
                            List<ExtractFile> entityList = ExtractFile.fromJsonArray(fileArray);
                            // A fresh listing replaces the rows and resets the buttons; a scroll
                            // page is added to the existing rows.
                            if (!isAppend) {
                                fileList.clear();
                                allExtractToView.setVisibility(View.VISIBLE);
                                extractToView.setVisibility(View.GONE);
                            }
                            // Encryption is reported once for the whole archive and copied onto
                            // each entry so item taps know to ask for a password.
                            boolean isEncrypted = infoParse.optBoolean("is_encrypted");
                            for (int index = 0; index < entityList.size(); index++) {
                                entityList.get(index).encrypted = isEncrypted;
                            }
                            fileList.addAll(entityList);
                            // Selection is recomputed after adding rows, so with nothing checked
                            // selectedFiles grows to include the new page.
                            updateSelectionState();
                            adapter.notifyDataSetChanged();
                        }
                    } else if (!isAppend) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // The guard is cleared only here on the success path, after rows are in place.
                    isRequesting = false;
                }
            }
        }
    };

    /**
     * Adds one step to the listing counter and queues code 5; together with message 5 it forms the
     * loop that fills the bar.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            fakeProgress = fakeProgress + progressIncrement;
            Message msg = handler.obtainMessage();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    };

    /**
     * The result code is checked before the request code, so the chooser branch at the end runs
     * only when no earlier result code matches. The first branch extracts for download with no
     * target folder; the second opens the position chooser with the archive and, if known, its
     * parent folder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1001) {
            toDownload = true;
            targetFolder = null;
            startExtract(targetFolder, selectedFiles);
        } else if (resultCode == 1002) {
            toDownload = false;
            Intent uploadIntent = new Intent(PackageExtractActivity.this, ChoseExtractPositionActivity.class);
            uploadIntent.putExtra("box_intent_fileentity", fileEntity);
            if (parentFileEntity != null)
                uploadIntent.putExtra("box_intent_parent_fileentity", parentFileEntity);
            startActivityForResult(uploadIntent, 0);
        } else if (resultCode == ChoseExtractPositionActivity.EXTRACTPOSITION_CURRENT) {//current folder extract
            targetFolder = parentFileEntity;
            startExtract(targetFolder, selectedFiles);
        } else if (resultCode == ChoseExtractPositionActivity.EXTRACTPOSITION_TO_CHOSE) {
            Intent filebrowser = new Intent(PackageExtractActivity.this, ChoseUploadPathActivity.class);
            filebrowser.putExtra("box_intent_chose_extract_position", true);
            // The path chooser answers under request code 31, which the last branch handles.
            startActivityForResult(filebrowser, chooseUploadPathRequestCode);
        } else if (requestCode == chooseUploadPathRequestCode && data != null) {
            //choose a path extract.
            FileEntity entity = (FileEntity) data.getSerializableExtra("box_intent_fileentity");
            if (entity != null) {
                targetFolder = entity;
                // A chosen folder becomes the target, so tapping the result later opens it.
                startExtract(targetFolder, selectedFiles);
            }
        }
    }

    /**
     * Always starts without a password; a need_password answer prompts the user and retries
     * requestExtractTask with the typed password.
     */
    private void startExtract(FileEntity folder, List<ExtractFile> selectFiles) {
        requestExtractTask(folder, "", selectFiles);
    }

    /**
     * Starts an extraction of the selection into a folder or for download. "Processing" shows the
     * bar, advances it and moves on to pollExtractStatus with info_url; "OK" sets 100 and either
     * queues downloads or shows the success text and result link. An error carrying code
     * need_password opens a password dialog that retries with the same folder and files.
     */
    private void requestExtractTask(final FileEntity folder, final String password, final List<ExtractFile> selectFiles) {
        extractResultText.setVisibility(View.GONE);
        // Clears the previous result before a new request so a finished bar from an earlier run is
        // not mistaken for this one.
        extractProgressBar.setProgress(0);
        AsyncOperationEngine.execute(new ExtractTaskRequest(selectFiles, folder, toDownload, password, new ExtractTaskRequest.ExtractTaskCallback() {
            @Override
            public void onResult(int status, JSONObject info) {
                if (status == 200) {
                    String extractStatus = info.optString("status");
                    if (processingStatus.equals(extractStatus)) {
                        extractProgressLayout.setVisibility(View.VISIBLE);
                        final String nextMetaUrl = info.optString("info_url");
                        extractProgress = extractProgress + progressIncrement;
                        if (extractProgress < 100) {
                            extractProgressBar.setProgress(extractProgress);
                            // The percent is appended as text; at step 7 the string receives "7%".
                            String progressMsg = toDownload ? String.format(getString(R.string.text_file_extract_to_download), extractProgress + "%")
                                    : String.format(getString(R.string.text_file_extract_to_box), extractProgress + "%");
                            extractProgressText.setText(progressMsg);
                        }
                        pollExtractStatus(nextMetaUrl, selectFiles, password);
                    } else if (okStatus.equals(extractStatus)) {
                        extractProgressLayout.setVisibility(View.VISIBLE);
                        extractProgress = 0;
                        extractProgressBar.setProgress(100);
                        // For download, the bar hides 2 s later through code 10 and transfer tasks
                        // are built; for a folder target, the result area stays visible for
                        // tapping.
                        if (toDownload) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessageDelayed(msg, 2000);
                            extractProgressText.setText(String.format(getString(R.string.text_file_extract_to_download), 100 + "%") + "");
                            prepareExtractTasks(selectFiles, password);
                        } else {
                            extractProgressText.setText(R.string.text_extract_success);
                            extractResultText.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (info != null) {
                    String msg = info.optString("message");
                    String code = info.optString("code");
                    if (!TextUtils.isEmpty(msg))
                        AppContext.getInstance().showToastShort(msg);

                    if (!TextUtils.isEmpty(code) && code.equals("need_password")) {
                        DialogUtils.showPasswordDialog(PackageExtractActivity.this, R.string.login_password_hint, new DialogUtils.PasswordInputCallback() {
                            @Override
                            public void onPasswordEntered(String password) {
                                requestExtractTask(folder, password, selectFiles);
                            }
                        });
                    }
                }
            }
        }));
    }

    /**
     * Splits the selection. Directories become transfer tasks straight away, keyed by their path
     * with a trailing slash removed, so "a/b/" becomes "a/b" for both id and remoteUrl; this also
     * changes the entry's own path. Plain files are collected for queueDownloadTasks, which needs
     * a second request to get their download links.
     */
    private void prepareExtractTasks(final List<ExtractFile> selectFiles, final String password) {
        final List<ExtractFile> dlFiles = new ArrayList<ExtractFile>();
        final List<TaskInfo> infos = new ArrayList<TaskInfo>();
        for (int index = 0; index < selectFiles.size(); index++) {
            ExtractFile childFile = selectFiles.get(index);
            if (!childFile.isDirectory()) {
                dlFiles.add(childFile);
            } else {
                TaskInfo info = new TaskInfo();
                if (childFile.path.endsWith("/")) {//set Directory name
                    childFile.path = childFile.path.substring(0, childFile.path.length() - 1);
                }
                info.id = childFile.path;
                info.direction = TaskInfo.Direction.D.name();
                info.linkDownloadUrl = childFile.downloadUrl;
                info.length = childFile.size;
                info.state = 1;
                info.uid = AppContext.userId;
                info.pathType = "Extract";
                info.remoteUrl = childFile.path;
                info.isUrlTask = 1;
                // A folder with childCount 0 is marked as a folder task so the transfer side can
                // create it with no content. The password went with the extract request already.
                info.isFolderTask = (childFile.childCount == 0) ? 1 : 0;
                infos.add(info);
            }
        }
        queueDownloadTasks(dlFiles, infos, password);
    }

    /**
     * With no plain files the directory tasks are queued at once. Otherwise a second extraction
     * request without a folder, for download, returns dlInfo with each file's path, dlUrl and
     * bytes, and a task is appended for each entry after the directory tasks. The tasks are handed
     * to TransmissionManager whatever the status, so directory tasks still queue when this request
     * fails.
     */
    private void queueDownloadTasks(final List<ExtractFile> dlFiles, final List<TaskInfo> infos, final String password) {
        if (dlFiles.size() == 0) {
            TransmissionManager.getInstance().addTasks(infos);
            return;
        }
        AsyncOperationEngine.execute(new ExtractTaskRequest(dlFiles, null, true, password, new ExtractTaskRequest.ExtractTaskCallback() {

            @Override
            public void onResult(int status, JSONObject info) {
                if (status == 200) {
                    JSONArray array = info.optJSONArray("dlInfo");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject fileInfo = array.optJSONObject(i);
                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.id = fileInfo.optString("path");
                        taskInfo.direction = TaskInfo.Direction.D.name();
                        taskInfo.linkDownloadUrl = fileInfo.optString("dlUrl");
                        // Read with optInt, so the stored length comes from an int rather than a
                        // long.
                        taskInfo.length = fileInfo.optInt("bytes");
                        taskInfo.state = 1;
                        taskInfo.uid = AppContext.userId;
                        taskInfo.pathType = "Extract";
                        taskInfo.remoteUrl = fileInfo.optString("path");
                        taskInfo.isUrlTask = 1;

                        infos.add(taskInfo);
                    }

                }
                TransmissionManager.getInstance().addTasks(infos);
            }
        }));
    }

    /**
     * Polls an extraction with offset -1. Unlike the listing poll, the next request is not sent
     * directly: code 1 is posted with a 500 ms delay carrying the next URL, selection and
     * password, so polls are spaced out. "OK" finishes as in requestExtractTask; any other status
     * or a non-200 answer resets the counter, hides the bar and shows the server message if
     * present.
     */
    private void pollExtractStatus(final String extractMetaUrl, final List<ExtractFile> selectFiles, final String password) {
        AsyncOperationEngine.execute(new ExtractStatusRequest(extractMetaUrl, -1, new ExtractStatusRequest.ExtractStatusCallback() {
            @Override
            public void onResult(int status, JSONObject info) {
                if (status == 200) {
                    String extractStatus = info.optString("status");
                    if (processingStatus.equals(extractStatus)) {
                        extractProgressLayout.setVisibility(View.VISIBLE);
                        final String nextMetaUrl = info.optString("info_url");
                        extractProgress = extractProgress + progressIncrement;
                        if (extractProgress < 100) {
                            extractProgressBar.setProgress(extractProgress);
                            String progressMsg = toDownload ? String.format(getString(R.string.text_file_extract_to_download), extractProgress + "%")
                                    : String.format(getString(R.string.text_file_extract_to_box), extractProgress + "%");
                            extractProgressText.setText(progressMsg);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        HashMap<String, Object> extractInfo = new HashMap<>();
                        extractInfo.put("url", nextMetaUrl);
                        extractInfo.put("selectFiles", selectFiles);
                        extractInfo.put("password", password);
                        msg.obj = extractInfo;
                        // Message code 1 calls this method again from the handler with the values
                        // stored in the map.
                        handler.sendMessageDelayed(msg, 500);
                    } else if (okStatus.equals(extractStatus)) {
                        extractProgress = 0;
                        extractProgressBar.setProgress(100);
                        if (toDownload) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessageDelayed(msg, 2000);
                            extractProgressText.setText(String.format(getString(R.string.text_file_extract_to_download), 100 + "%") + "");
                            prepareExtractTasks(selectFiles, password);
                        } else {
                            extractProgressText.setText(R.string.text_extract_success);
                            extractResultText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        extractProgress = 0;
                        extractProgressLayout.setVisibility(View.GONE);
                        String msg = info.optString("message");
                        if (!TextUtils.isEmpty(msg)) {
                            AppContext.getInstance().showToastShort(msg);
                        }
                    }
                } else {
                    extractProgress = 0;
                    extractProgressLayout.setVisibility(View.GONE);
                    if (info != null) {
                        String msg = info.optString("message");
                        if (!TextUtils.isEmpty(msg))
                            AppContext.getInstance().showToastShort(msg);
                    }
                }
            }
        }));
    }

    /**
     * Fetches the preview address off the main thread. While the server is still processing,
     * fetchPreviewUrl queues code 2, which calls this method again with info_url, and returns null
     * so onPostExecute does nothing; once a preUrl arrives, it is URL-encoded into the server's
     * preview page together with the mime type and opened in PreviewFileActivity.
     */
    private void previewExtractedFile(final String url) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String previewUrl = null;
                try {
                    previewUrl = fetchPreviewUrl(url);
                } catch (Exception e) {
                    {
                        // Any exception becomes a code 4 message, so the user sees its text and
                        // the loading layout is hidden.
                        Log.e("LenovoBox", e.getMessage(), e);
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = e.getMessage();
                        handler.sendMessage(msg);
                    }
                }

                return previewUrl;
            }

            @Override
            protected void onPostExecute(String previewUrl) {

                // An empty preUrl, as optString gives for a missing key, is treated like no
                // result.
                if (null != previewUrl && !TextUtils.isEmpty(previewUrl)) {
                    String fullUrl = ServerConfig.getInstance().getBaseUrl() + "/js/module/preview/newPreview.html?preUrl="
                            + StringUtils.urlEncode(previewUrl) + "&mime_type=" + selectedFile.mimeType
                            + "&isPreviewUrl=true";
                    Intent intent = new Intent(PackageExtractActivity.this, PreviewFileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("preview_url", fullUrl);
                    bundle.putString("preview_title", FileUtils.getFileName(selectedFile.path));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }.execute();

    }

    /**
     * Requests one preview status with the session cookie and 10 s connect and read timeouts,
     * without following redirects. setFollowRedirects is static, so it also changes the default
     * for HttpURLConnection objects created later in the process. On 200 the JSON status decides
     * between scheduling another poll and returning preUrl; otherwise the error body's message is
     * sent as code 4 and null is returned.
     */
    private String fetchPreviewUrl(String url) throws IOException {
        URL endpoint = new URL(url);
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10 * 1000);
        connection.setConnectTimeout(10 * 1000);

        String cookieString = RequestParser.getCookieHeader();
        // The session cookie from RequestParser is attached by hand because this request bypasses
        // AsyncOperationEngine.
        connection.addRequestProperty("Cookie", cookieString);
        if (connection.getResponseCode() == 200) {
            String infoString = FileUtils.readStreamToString(connection.getInputStream());
            JSONObject info = null;
            try {
                info = new JSONObject(infoString);
            } catch (
                    JSONException e
                    )

            {
                e.printStackTrace();
            }

            String extractStatus = info.optString("status");
            String nextMetaUrl = info.optString("info_url");
            // Still processing: the next poll is queued 500 ms later through code 2 with info_url.
            if (processingStatus.equals(extractStatus)) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = nextMetaUrl;
                handler.sendMessageDelayed(msg, 500);
                return null;
            } else {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                extractProgress = 0;
                extractProgressBar.setProgress(100);
                return info.optString("preUrl");
            }
        } else {
            String errorString = FileUtils.readStreamToString(connection.getErrorStream());
            try {
                String errorMsg = new JSONObject(errorString).optString("message");
                Message msg = new Message();
                msg.what = 4;
                msg.obj = errorMsg;
                handler.sendMessage(msg);
            } catch (
                    JSONException e
                    )

            {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Office and PDF types are limited to 50 MiB (1024 * 1024 * 50 = 52,428,800 bytes) and plain
     * text to 5 MiB (5,242,880 bytes); all other types have no limit here. A 6,000,000-byte text
     * file is over the limit, while the same size as PDF is allowed.
     */
    private boolean isOverPreviewLimit(String mimeType, long size) {
        if (mimeType.equals("doc/.doc") || mimeType.equals("doc/.docx") || mimeType.equals("doc/.ppt")
                || mimeType.equals("doc/.pptx") || mimeType.equals("doc/.xls") || mimeType.equals("doc/.xlsx")
                || mimeType.equals("doc/.pdf")) {
            if (size > 1024 * 1024 * 50)
                return true;
            else
                return false;
        } else if (mimeType.equals("doc/.txt")
                ) {
            if (size > 1024 * 1024 * 5)
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * Lists fileList with the position as the item id and reuses rows through a ViewHolder stored
     * in the view's tag.
     */
    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ExtractFile file = (ExtractFile) getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(PackageExtractActivity.this, R.layout.upload_position_listview_item, null);
                holder = new ViewHolder();
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                holder.nameText = (TextView) convertView.findViewById(R.id.file_or_folder_name);
                holder.infoText = (TextView) convertView.findViewById(R.id.file_info);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.typeIcon.setImageResource(file.getIconRes());
            holder.nameText.setText(FileUtils.getFileName(file.path));
            // Sizes are formatted for every row but shown only for plain files; directories hide
            // the size line.
            holder.infoText.setText(StorageUtil.formatSize(file.size));
            if (file.isDirectory()) {
                holder.infoText.setVisibility(View.GONE);
            } else {
                holder.infoText.setVisibility(View.VISIBLE);
            }
            holder.checkBox.setChecked(file.selected);

            // The listener is set on each bind because rows are reused, so it always toggles the
            // entry now shown. A toggle hides a finished extraction bar, recomputes the selection
            // and redraws the list.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (extractProgressBar.getProgress() == 100)
                        extractProgressLayout.setVisibility(View.GONE);
                    file.selected = !file.selected;
                    updateSelectionState();
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Caches the four child views of a row so getView skips findViewById on reused rows.
     */
    private class ViewHolder {
        private ImageView typeIcon;
        private TextView nameText;
        private TextView infoText;
        private CheckBox checkBox;
    }


}
