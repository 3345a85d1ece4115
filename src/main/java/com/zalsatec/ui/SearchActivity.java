/*
 * Runs keyword searches under a folder path taken from the launching intent (root "/" when
 * absent), shows the parsed results in a list, and offers actions on each file: a long press shows
 * its properties, tapping an image opens an in-place photo preview, and tapping any other file
 * opens a sharing action dialog. The share state lives in fields that showActionDialog,
 * shareFileLink and showShareSettings all read and write. permissionFlags is a bitmask of
 * FLAG_PREVIEW, FLAG_READ and FLAG_WRITE, and it is converted to and from letter strings such as
 * "rw" or "wp". Every network call stores its handle in searchRequest, so cancelling the loading
 * dialog can abort it. The search callbacks hide that dialog and pass the response to
 * handleSearchResult, which refills fileList.
 */
package com.zalsatec.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatec.R;
import com.zalsatec.util.LogUploader;
import com.zalsatec.core.net.CacheManager;
import com.zalsatec.models.FileInfo;
import com.zalsatec.models.ShareTarget;
import com.zalsatec.ui.adapter.FileListAdapter;
import com.zalsatec.ui.base.BaseFragmentActivity;
import com.zalsatec.util.AccountValidator;
import com.zalsatec.util.FileListParser;
import com.zalsatec.util.NetworkUtils;
import com.zalsatec.widget.AlertDialogBuilder;
import com.zalsatec.widget.CustomDialog;
import com.zalsatec.widget.DialogBuilder;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.widget.OnSearchListener;
import com.zalsatec.widget.OptionDialog;
import com.zalsatec.widget.OptionDialogBuilder;
import com.zalsatec.widget.SearchEditText;
import com.zalsatec.widget.SearchPreviewPhotoWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SearchActivity extends BaseFragmentActivity implements
    OnSearchListener {

    /**
     * The adapter built in setupList wraps this same list object, so clearing or adding here
     * followed by notifyDataSetChanged updates the screen, and list positions from the click
     * listeners index straight into it.
     */
    List fileList = new ArrayList();
    /**
     * Refilled by handleSearchResult from the same response as fileList, through
     * FileListParser.parseSources.
     */
    public ArrayList sourceList = new ArrayList();
    public ArrayList selectedList = new ArrayList();
    ShareTarget shareTarget = null;
    /**
     * Permission letters passed to showShareSettings, which looks for "r", "w" and "p".
     * shareFileLink rewrites this value from permissionFlags, but only when the flags are nonzero.
     */
    public String sharePermission = "r";
    public boolean shareEnabled = false;
    /**
     * Each flag is a distinct bit, so they can be OR-ed together; for example FLAG_WRITE |
     * FLAG_READ | FLAG_PREVIEW is 8 + 4 + 2 = 14.
     */
    static int FLAG_PREVIEW = 2;
    static int FLAG_READ = 4;
    static int FLAG_WRITE = 8;
    /**
     * Bitmask of the chosen share permissions. A value of 0 means nothing is chosen, and
     * shareFileLink uses that to decide whether to open settings or to request a link.
     */
    public int permissionFlags = 0;
    // 文件共享密码
    public String sharePassword = "";
    // 过期时间
    public String shareExpireDate = "";

    ListView resultList;
    EmptyView emptyView;

    private SearchEditText searchEdit;
    private ImageView closeButton;

    Context context;
    public FileListAdapter resultAdapter;
    OptionDialog popupDialog;
    /**
     * Holds only the most recent request, because each search, path or share call overwrites it;
     * cancelling the loading dialog therefore aborts only that one.
     */
    com.loopj.android.http.RequestHandle searchRequest;
    private String currentPath;

    private Dialog loadingDialog;
    public SearchPreviewPhotoWidget previewWidget;
    public RelativeLayout previewContainer;

    public CustomDialog dialogWidget = null;
    /**
     * 重置共享状态
     *
     * @param info
     */
    void resetShareState(FileInfo info) {
        // Clears the flags, the enabled state, the password and the expiry before the action
        // dialog opens, so settings from a previously tapped file do not carry over.
        // sharePermission keeps its last value.
        permissionFlags = 0;
        shareEnabled = false;
        sharePassword = "";
        shareExpireDate = "";
        showActionDialog(info);
    }

    /**
     * 显示共享设置界面
     */
    final void showShareSettings(final FileInfo info, boolean enable_share,
                                 String share_permission, String password, String expiredate) {

        // Builds the advanced share settings dialog from the passed values and copies them into
        // the shared fields as it goes. The checkbox listeners keep permissionFlags in step while
        // the dialog is open, and the OK button commits the password, expiry and toggle state.
        final View view = View.inflate(context, R.layout.share_setting_view, null);
        final CheckBox download = (CheckBox) view.findViewById(R.id.share_download);
        final CheckBox upload = (CheckBox) view.findViewById(R.id.share_upload);
        final CheckBox preview = (CheckBox) view
            .findViewById(R.id.share_preview);
        final ToggleButton toggle = (ToggleButton) view
            .findViewById(R.id.toggle_enable);
        final EditText et_set_pass = (EditText) view
            .findViewById(R.id.et_set_pass);
        final EditText et_set_date = (EditText) view
            .findViewById(R.id.et_set_date);
        // TYPE_NULL keeps the soft keyboard from opening, so the expiry can be set only through
        // the date picker registered below.
        et_set_date.setInputType(InputType.TYPE_NULL);
        et_set_date.setSelection(et_set_date.getText().length());
        shareEnabled = enable_share;
        toggle.setChecked(enable_share);
        // The password field is enabled here only when sharing is on; otherwise it keeps its
        // layout default until the toggle listener changes it.
        if (toggle.isChecked()) {
            et_set_pass.setEnabled(true);
        }
        if (!AccountValidator.isEmpty(password)) {
            et_set_pass.setText(password);
            sharePassword = password;
        }
        // "-1" is treated as having no expiry. substring(0, 10) keeps the yyyy-MM-dd part that the
        // picker writes, and a non-empty string shorter than ten characters would throw
        // StringIndexOutOfBoundsException.
        if (!AccountValidator.isEmpty(expiredate) && !expiredate.equals("-1")) {
            et_set_date.setText(expiredate.substring(0, 10));
            shareExpireDate = expiredate;
        }

        // These setChecked calls run before the listeners are attached further down, so they do
        // not touch permissionFlags; the flags are set from the exact string below. For "wp",
        // upload and preview are checked and download is not. Any string containing "r" also
        // checks preview.
        if (!AccountValidator.isEmpty(share_permission)) {
            int readIndex = share_permission.indexOf("r");
            download.setChecked(readIndex != -1);
            upload.setChecked(share_permission.indexOf("w") != -1);
            preview.setChecked(share_permission.indexOf("p") != -1
                || readIndex != -1);
            // Only these five exact strings set the flags. For example, "rw" gives 14. Any other
            // combination, such as "rp", leaves permissionFlags as it was.
            if (share_permission.equals("rw")) {
                // 更改共享状态和权限
                permissionFlags = (FLAG_WRITE | FLAG_READ | FLAG_PREVIEW);
            } else if (share_permission.equals("wp")) {
                // 更改共享状态和权限
                permissionFlags = (FLAG_WRITE | FLAG_PREVIEW);
            } else if (share_permission.equals("r")) {
                // 更改共享状态和权限
                permissionFlags = FLAG_READ;
            } else if (share_permission.equals("w")) {
                // 更改共享状态和权限
                permissionFlags = FLAG_WRITE;
            } else if (share_permission.equals("p")) {
                // 更改共享状态和权限
                permissionFlags = FLAG_PREVIEW;
            }
        }

        // Download can be offered only when the file reports canShare.
        if (info.canShare()) {
            download.setEnabled(true);
        } else {
            download.setEnabled(false);
        }


        // Besides being a folder, the item must also report canRename.
        if (info.canRename() && info.isDirectory()) {
            // 文件夹显示上传选项，文件不显示。
            upload.setEnabled(true);
        } else {
            upload.setEnabled(false);
        }
        // Read access implies preview. Checking download also checks preview, and preview's own
        // listener then adds FLAG_PREVIEW.
        download.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    permissionFlags |= FLAG_READ;
                    preview.setChecked(true);
                } else {
                    permissionFlags &= ~FLAG_READ;
                }
            }
        });
        upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionFlags |= FLAG_WRITE;
                } else {
                    permissionFlags &= ~FLAG_WRITE;
                }
            }
        });
        // Unchecking preview also unchecks download, whose listener clears FLAG_READ. Through
        // these boxes, FLAG_READ therefore never remains set without FLAG_PREVIEW.
        preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionFlags |= FLAG_PREVIEW;
                } else {
                    permissionFlags &= ~FLAG_PREVIEW;
                    download.setChecked(false);
                }
            }
        });
        // Turning sharing off wipes the password field and the shared field at once, before OK is
        // pressed.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    et_set_pass.setEnabled(false);
                    et_set_pass.setText("");
                    // 设置为空，传予网络请求使用
                    sharePassword = "";
                } else {
                    et_set_pass.setEnabled(true);
                }
            }
        });
        et_set_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date. DatePicker months are zero-based, hence month
                // + 1; for month index 2 and day 5 the text ends in "-03-05", with the year padded
                // to four digits.
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        et_set_date.setText(String.format(Locale.US, "%04d-%02d-%02d",
                            year, month + 1, day));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle("高级设置");
        builder.setView(view);
        // Permission flags were already updated live by the listeners. An empty date field does
        // not overwrite shareExpireDate, so a previously stored expiry survives.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dateText = et_set_date.getText()
                    .toString();
                if (!TextUtils.isEmpty(dateText))
                    shareExpireDate = dateText;
                sharePassword = et_set_pass.getText().toString();
                shareEnabled = toggle.isChecked();
            }
        });
        // Only permissionFlags is reset here. The enabled state, password and expiry that this
        // method wrote above keep their values.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 当取消对话框时，确保用户未选择任何权限。
                permissionFlags = 0;
            }
        });
        builder.create().show();
    }

    /**
     * 用来执行pathtask
     *
     * @param pl
     */
    private void startPathTask(String[] pl) {
        // Sends the collected paths to CacheManager.getPath behind the loading dialog. A null
        // result is only logged, and the result list is not changed.
        showLoading();
        searchRequest = CacheManager.getPath(pl,
            new CacheManager.getPathCallback() {

                @Override
                public void didCompleted(JSONObject res,
                                         JSONObject error) {
                    hideLoading();
                    if (res == null) {
                        Log.v("startPathTask", String.valueOf(error));
                    }
                }
            });
    }

    /**
     * 初始化布局
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_disk_search);
        context = this;
        closeButton = (ImageView) findViewById(R.id.close_search);
        searchEdit = (SearchEditText) findViewById(R.id.SearchEditText);
        resultList = (ListView) findViewById(R.id.Search_ListView);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        // The loading dialog can be dismissed with back but not by touching outside it; cancelling
        // it aborts whatever request searchRequest currently holds.
        loadingDialog = new Dialog(context, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (searchRequest != null) {
                    searchRequest.cancel(true);
                }
            }
        });
        previewContainer = (RelativeLayout) findViewById(R.id.search_preview_photo);
        setupList();
        // An absent or empty extra falls back to "/", so onSearch always has a path to search
        // under.
        currentPath = getIntent().getStringExtra(
            "com.zalsatec.intent.extra.PATH");
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = "/";
        }
    }

    private void setupList() {
        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                // The position is valid as an index into fileList because the adapter is backed by
                // that same list.
                FileInfo fileInfo = (FileInfo) fileList
                    .get(position);
                showProperties(fileInfo);
                return true;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FileInfo fileInfo = (FileInfo) fileList
                    .get(position);
                // Images are previewed inside previewContainer over the results, and onKeyDown
                // closes that preview on back. Any other file goes to the share action dialog with
                // its share state reset first.
                if (fileInfo.isImage()) {
                    previewWidget = new SearchPreviewPhotoWidget(
                        SearchActivity.this, previewContainer,
                        fileInfo.getName());
                    previewWidget.setFileInfo(fileInfo);
                    previewContainer.setVisibility(View.VISIBLE);
                } else {
                    resetShareState(fileInfo);
                }
            }
        });

        // Clicks on the close button are routed to this activity's onClick, which switches on the
        // view id.
        closeButton.setOnClickListener(this);
        searchEdit.setOnSearchListener(this);
        resultAdapter = new FileListAdapter(context, fileList);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * 显示加载对话框
     */
    public void showLoading() {
        // Shows the dialog only when it is not already visible, so back-to-back requests do not
        // stack dialogs.
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }


    /**
     * Fills the file_property layout from the FileInfo getters and shows it in a dialog without
     * buttons.
     */
    public void showProperties(FileInfo file) {
        View layout = getLayoutInflater().inflate(R.layout.file_property, null, false);
        TextView name = (TextView) layout.findViewById(R.id.property_name);
        TextView fullName = (TextView) layout.findViewById(R.id.property_path);
        TextView size = (TextView) layout.findViewById(R.id.property_size);
        TextView version = (TextView) layout.findViewById(R.id.property_version);
        TextView modified_time = (TextView) layout.findViewById(R.id.property_update_time);
        name.setText(file.getName());
        fullName.setText(file.getPath());
        size.setText(file.getSizeText());
        version.setText(file.getVersion());
        modified_time.setText(file.getModifiedTime());

        DialogBuilder dialog = new DialogBuilder(context);
        dialog.setTitle("文件属性");
        dialog.setView(layout);
        dialog.create().show();
    }


    public void sendShareIntent(ShareTarget target, String subjectMessage,
                                String shareMessage) {
        // An explicit component from the ShareTarget picks the receiving app directly instead of
        // showing a chooser. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setComponent(new ComponentName(target.getPackageName(), target
            .getClassName()));
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    /**
     * 用来发现文件
     *
     * @param key
     */
    public void searchFiles(String key) {
        showLoading();
        // On failure, the error JSON is also passed to handleSearchResult, so the list is cleared
        // and refilled from whatever that payload parses to. The empty view shows only when the
        // parse gave an empty list.
        searchRequest = CacheManager.searchFile(key, new CacheManager.searchFileCallback() {

            @Override
            public void didCompleted(JSONObject res, JSONObject error) {
                hideLoading();
                boolean res1 = false;
                if (res != null) {
                    res1 = handleSearchResult(res, true);
                } else {
                    Log.v("searchFile", String.valueOf(error));
                    res1 = handleSearchResult(error, true);
                }

                if (res1) {
                    emptyView.show();
                } else {
                    emptyView.hide();
                }
            }

        });
    }

    /**
     * 在指定路径下搜索文件
     *
     */
    public void searchInPath(String path, String key) {
        showLoading();
        // The same flow as searchFiles, but limited to one folder; onSearch calls this with
        // currentPath.
        searchRequest = CacheManager.searchInPath(path, key,
            new CacheManager.searchInPathCallback() {

                @Override
                public void didCompleted(JSONObject res, JSONObject error) {
                    boolean res1 = false;
                    hideLoading();
                    if (res != null) {
                        res1 = handleSearchResult(res, true);
                    } else {
                        Log.v("searchInPath", String.valueOf(error));
                        res1 = handleSearchResult(error, true);
                    }
                    if (res1 == true) {
                        emptyView.show();
                    } else {
                        emptyView.hide();
                    }
                }
            });
    }

    /**
     * 带条件的searchInPath.
     */
    public void searchWithFilters(String keyword, String path, String types,
                                  String ownerName) {
        showLoading();
        // Adds type and owner filters to the path search; the result and error handling is the
        // same as in searchInPath.
        searchRequest = CacheManager.searchWithFilteredInPath(keyword, path, types,
            ownerName, new CacheManager.searchWithFilteredInPathCallback() {

                @Override
                public void didCompleted(JSONObject res, JSONObject error) {
                    boolean res1 = false;
                    hideLoading();
                    if (res != null) {
                        res1 = handleSearchResult(res, true);
                    } else {
                        Log.v("searchInPath", String.valueOf(error));
                        res1 = handleSearchResult(error, true);
                    }
                    if (res1 == true) {
                        emptyView.show();
                    } else {
                        emptyView.hide();
                    }
                }
            });
    }

    /**
     * 确定删除
     */
    public void confirmDelete(final List list) {
        DialogBuilder dialogBuilder = new DialogBuilder(context);
        dialogBuilder.setTitle(context.getString(R.string.info));
        // The list size is formatted into the confirmation text. Confirming hands the same list to
        // collectPathsAndRun.
        dialogBuilder.setMessage((CharSequence) String.format(
            context.getResources().getString(R.string.file_delete_or_not),
            list.size()));
        dialogBuilder.setPositiveButton(R.string.delete,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    collectPathsAndRun(list);
                }
            });
        dialogBuilder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        dialogBuilder.create().show();
    }

    /**
     * 解析搜索结果并刷新列表，结果为空时返回true。
     *
     * @param res
     * @param isClear
     * @return
     */
    public boolean handleSearchResult(JSONObject res, boolean isClear) {
        // Parses the files and sources from the response. When isClear is true the lists are
        // replaced, and when it is false the new items are appended; every caller here passes
        // true.
        List tempInfo = FileListParser.parseFiles(res,
            65535);
        if (isClear == true) {
            fileList.clear();
            if (tempInfo != null) fileList.addAll(tempInfo);
            sourceList.clear();
            sourceList.addAll(FileListParser.parseSources(res, 65535));
        } else {
            if (tempInfo != null) fileList.addAll(tempInfo);
            sourceList.addAll(FileListParser.parseSources(res, 65535));
        }

        // Returns true only when parsing gives an empty list; a null parse returns false, so the
        // empty view is hidden. For example, a response with zero files gives true, and the caller
        // calls emptyView.show().
        boolean condition = false;
        if (tempInfo == null) {
            condition = false;
        } else if (tempInfo.size() == 0) {
            condition = true;
        }
        // Posted with runOnUiThread so the adapter refresh happens on the UI thread, whichever
        // thread the network callback uses.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 刷新UI
                resultAdapter.notifyDataSetChanged();
            }
        });
        return condition;
    }

    /**
     * 隐藏加载对话框
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * 显示文件操作对话框
     *
     * @param info 文件信息
     */
    public void showActionDialog(final FileInfo info) {
        // popupDialog is assigned by create() before the dialog is shown, so the click handlers
        // can safely dismiss it. Item 0 shares the link and other items only close the dialog. The
        // settings button reopens showShareSettings with the current shared fields.
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        popupDialog = builder.setOnItemClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    shareFileLink(info);
                }
                popupDialog.dismiss();
            }
        }).setOnSettingsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
                showShareSettings(info, shareEnabled, sharePermission, sharePassword, shareExpireDate);
            }
        }).create(context);
        popupDialog.show();
    }

    /**
     * 清空搜索结果
     *
     */
    @Override
    public void onClear() {
        // Clears only the visible results; sourceList and the share state are left as they are.
        fileList.clear();
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * 分享文件
     *
     * @param fileinfo
     */
    public void shareFileLink(final FileInfo fileinfo) {
        // There are three cases. With no remote URL and no flags, settings open blank. With any
        // flags set, they are converted back to letters and settings reopen. Only with flags at 0
        // and a remote URL present is a share link requested. For example, flags 6 (READ|PREVIEW)
        // become "r", while an unlisted combination such as 12 leaves sharePermission unchanged.
        if (TextUtils.isEmpty(fileinfo.getRemoteUrl())
            && permissionFlags == 0) {
            // 打开对话框时不应有任何权限。
            showShareSettings(fileinfo, false, "", "", "");
        } else if (permissionFlags != 0) {
            // 更新共享权限
            if (permissionFlags == (FLAG_WRITE | FLAG_READ | FLAG_PREVIEW)) {
                sharePermission = "rw";
            } else if (permissionFlags == (FLAG_WRITE | FLAG_PREVIEW)) {
                sharePermission = "wp";
            } else if (permissionFlags == (FLAG_READ | FLAG_PREVIEW)
                || permissionFlags == FLAG_READ) {
                sharePermission = "r";
            } else if (permissionFlags == FLAG_WRITE) {
                sharePermission = "w";
            } else if (permissionFlags == FLAG_PREVIEW) {
                sharePermission = "p";
            }
            showShareSettings(fileinfo, shareEnabled,
                sharePermission, sharePassword, shareExpireDate);
        } else {
            // The returned "url" is sent to shareTarget's app with the file name as the subject.
            // Nothing happens when the request fails or shareTarget is null.
            searchRequest = CacheManager.getShareFile(fileinfo
                    .getRemoteUrl(),
                new CacheManager.getShareFileCallback() {

                    @Override
                    public void didCompleted(
                        JSONObject res,
                        JSONObject error) {
                        if (res != null && shareTarget != null) {
                            sendShareIntent(shareTarget, fileinfo.getName(),
                                res.optString("url"));
                        }
                    }
                });
        }
    }

    /**
     * 收集文件路径并执行请求
     *
     * @param list
     */
    public void collectPathsAndRun(List list) {
        // Collects the paths in list order; an empty list sends no request.
        String[] pe = new String[list.size()];
        if (list != null) {
            for (int index = 0; index < list.size(); index++) {
                FileInfo info = (FileInfo) list.get(index);
                pe[index] = info.getPath();
            }
            if (pe.length > 0) {
                startPathTask(pe);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Only the close button is handled, and it finishes the activity.
        switch (view.getId()) {
            case R.id.close_search:
                finish();
                return;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a photo preview is open closes and empties the preview and returns false
        // without calling super, so the activity stays open. Any other key, or back with no
        // preview, uses the default handling.
        boolean value = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (previewContainer.getVisibility() == View.VISIBLE) {
                    previewWidget.close();
                    refreshAdapter();
                    previewContainer.setVisibility(View.GONE);
                    previewContainer.removeAllViews();
                } else {
                    value = super.onKeyDown(keyCode, event);
                }

                break;
            default:
                value = super.onKeyDown(keyCode, event);
                break;
        }

        return value;
    }

    /**
     * 根据关键字搜索
     */
    @Override
    public void onSearch(String key) {
        // An empty key shows a hint toast. When NetworkUtils.getNetworkType returns 3, an
        // error_net toast is shown and no request is sent.
        if (AccountValidator.isEmpty(key)) {
            Toast.makeText(context,
                getString(R.string.search_default), Toast.LENGTH_LONG)
                .show();
        } else {
            if (NetworkUtils.getNetworkType(this) == 3) {
                Toast.makeText(context,
                    getString(R.string.error_net), Toast.LENGTH_LONG)
                    .show();
            } else {
                // 搜索统计事件
                LogUploader.reportEvent(this.getString(R.string.category_search),
                    this.getString(R.string.action_search),
                    this.getString(R.string.content_file_or_directory));
                // The search event is reported first, then the search runs under the path from the
                // intent.
                searchInPath(currentPath, key);
            }
        }

    }

    /**
     * 当选择后需要刷新ListView
     */
    public void refreshAdapter() {
        // Called after the photo preview closes so the list redraws from fileList.
        resultAdapter.notifyDataSetChanged();
    }

}
