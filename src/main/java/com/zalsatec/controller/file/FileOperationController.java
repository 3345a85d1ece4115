/*
 * Runs the rename flow for one file, and the dialogs around it, on behalf of an Activity.
 * showRenameDialog collects and validates a new name, and submitFileOperation sends an UpdateTask
 * while the loading dialog is shown. The result leads to a list refresh through BottomBarListener,
 * a continue prompt that resubmits with the continue flag, or back to the rename dialog. When the
 * server runs the change as an asynchronous task, pollAsyncTask re-queries it three seconds after
 * each unfinished reply and updates the progress dialog until the task finishes. Both dialogs are
 * built once in the constructor and reused by every call.
 */
package com.zalsatec.controller.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.BottomBarListener;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.ShareDetailTask;
import com.zalsatec.network.request.UpdateTask;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.dialog.ConfirmDialog;
import com.zalsatec.view.dialog.ResDialog;

import org.json.JSONObject;

/**
 * 专注负责文件操作相关逻辑
 */
public class FileOperationController {
    private Activity activity;

    /**
     * Dialogs built once in initDialogs. titleText, progressBar and progressText are views inside
     * progressDialog's content.
     */
    private Dialog progressDialog;
    private Dialog loadingDialog;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Rename confirmation and the continue prompt submit only when this is set. Result handling
     * calls it without a check.
     */
    private BottomBarListener listener;

    private AppContext appContext;

    public FileOperationController(Activity context) {
        this.activity = context;
        appContext = AppContext.getInstance();
        // Creating the dialogs here lets showLoading and showProgress be called from any later
        // callback.
        initDialogs();
    }

    public void setListener(BottomBarListener listener) {
        this.listener = listener;
    }

    /** 文件重命名逻辑 */
    public void showRenameDialog(final FileEntity file) {
        String displayName = file.name;
        int titleResId = R.string.rename_folder;
        // Only files have their extension removed from the editable text; folders show their full
        // name.
        if (!file.isDir) {
            titleResId = R.string.rename_file;
            int pos = displayName.lastIndexOf(".");
            // A dot at position 0 is not treated as an extension. Example: "report.v2.pdf" becomes
            // "report.v2", while ".bashrc" stays whole.
            if (pos > 0) {
                displayName = displayName.substring(0, pos);
            }
        }
        final String originalName = displayName;

        View dialogView = View.inflate(activity, R.layout.disk_create_folder_dialog, null);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.folder_name);
        nameInput.setText(originalName);
        nameInput.setSelectAllOnFocus(true);

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
        builder.setTitle(titleResId).setContentView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        String newName = nameInput.getText().toString().trim();
                        // An unchanged name shows a toast and returns before dismiss, so the
                        // dialog stays open for another try.
                        if (newName.equals(originalName)) {
                            Toast.makeText(activity, R.string.need_unique_name, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Passing false selects the edit_file_null message for an empty name,
                        // whatever the entry type. On failure the dialog stays open.
                        if (!validateFileName(newName, false)) {
                            return;
                        }
                        if (!file.isDir) {
                            String oldName = file.name;
                            int pos = oldName.lastIndexOf(".");
                            if (pos > 0) {
                                // The original extension is re-attached. Example: typing "final"
                                // for "report.pdf" submits "final.pdf".
                                String extension = oldName.substring(pos);
                                newName += extension;
                            }
                        }
                        // Without a listener nothing is submitted, but the event is still reported
                        // and the dialog closes.
                        if (listener != null) {
                            submitFileOperation(false, file, newName);
                        }
                        LogUploader.reportEvent(activity.getString(R.string.category_filelist),
                                activity.getString(R.string.action_rename),
                                activity.getString(R.string.content_file_or_directory));
                        dialog.dismiss();
                    }
                });
        ConfirmDialog renameDialog = builder.create();
        // Shows the soft keyboard as soon as the dialog opens.
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        renameDialog.setOwnerActivity(activity);
        renameDialog.show();
    }

    /** 服务器返回412时询问是否继续 */
    public void showContinueDialog(final FileEntity file, final String newName, JSONObject json) {
        ResDialog.Builder builder = new ResDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.info));
        // The prompt text is the server's "message" field. Continuing resubmits the same name with
        // continueHint set to true.
        builder.setMessage(json.optString("message"));
        builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    submitFileOperation(true, file, newName);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /** 提交重命名 */
    public void submitFileOperation(boolean continueHint, final FileEntity file, final String newName) {
        // Example: parent "/docs" with name "a.txt" gives "/docs/a.txt". The root check below
        // yields "/a.txt" rather than "//a.txt".
        String target = String.format("%1$s/%2$s", file.parentPath,
                newName);
        if (file.parentPath.equals("/")) {
            target = "/".concat(newName);
        }
        UpdateTask updateTask = new UpdateTask(continueHint, newName, file, new UpdateTask.UpdateCallback() {
            @Override
            public void onResult(int statusCode, final JSONObject json) {
                // The loading dialog shown before execute is hidden first on every outcome.
                hideLoading();
                if (statusCode == 200) {
                    // For an asynchronous rename, the file is invalidated and the list refreshed
                    // only after polling reports completion. Otherwise both happen immediately.
                    if (json.optBoolean("is_async")) {
                        //异步任务
                        String operation = "rename";
                        String taskId = json.optString("task_id");
                        pollAsyncTask(operation, taskId, new TaskDoneCallback() {
                            @Override
                            public void onDone() {
                                file.invalidate();
                                listener.refreshList();
                            }
                        });
                    } else {
                        file.invalidate();
                        listener.refreshList();
                    }
                } else if (statusCode == 412) {
                    // A 412 hands the response to showContinueDialog so the user can confirm and
                    // resubmit.
                    showContinueDialog(file, newName, json);
                } else {
                    // With a null body, no feedback follows beyond the loading dialog closing.
                    if (json != null) {
                        // A 404 in the body's "state" shows a not-found toast and refreshes the
                        // list.
                        if (json.optInt("state") == 404) {
                            appContext.showToast(R.string.source_not_found, Toast.LENGTH_SHORT);
                            listener.refreshList();
                        } else {
                            String errorMsg = json.optString("message");
                            appContext.showToast(errorMsg, Toast.LENGTH_SHORT);
                            String code = json.optString("code");
                            // When the code matches code_target_file_is_editing, only the message
                            // toast is shown. Otherwise a renamable file gets the rename dialog
                            // again so another name can be tried.
                            if (code.equals(AppContext.getInstance().getResources().getString(R.string.code_target_file_is_editing))) {
                                return;
                            } else if (file.canRename()) {
                                showRenameDialog(file);
                            }
                        }
                    }
                }
            }
        });
        // Shown before execute so the callback's hideLoading always has a dialog to close.
        showLoading();
        AsyncOperationEngine.execute(updateTask);
    }

    /**
     * 异步任务
     *
     * @param op       操作类型
     * @param taskId   任务ID
     * @param callback 任务完成的回调
     */
    public void pollAsyncTask(final String op, final String taskId, final TaskDoneCallback callback) {
        // Checked on every poll, including the delayed re-polls.
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
            return;
        }

        ShareDetailTask task = new ShareDetailTask(taskId, new ShareDetailTask.ShareDetailCallback() {
            @Override
            public void onResult(int code, JSONObject info) {
                if (code == 200) {
                    boolean isFinished = info.optBoolean("is_finish");
                    // An unfinished task shows the progress dialog and sets its title from op. An
                    // op other than move, copy, delete or rename leaves the previous title.
                    if (!isFinished) {
                        showProgress();
                        int progress = info.optInt("progress");
                        if (op.equals("move") || op.equals("copy")) {
                            titleText.setText(R.string.async_query_move_copy);
                        } else if (op.equals("delete")) {
                            titleText.setText(R.string.async_query_delete);
                        } else if (op.equals("rename")) {
                            titleText.setText(R.string.async_query_rename);
                        }
                        progressBar.setProgress(progress);
                        // Example: progress 45 shows "45%".
                        progressText.setText(progress + "%");
                        // Schedules the next poll 3000 ms later on the main looper. Each poll
                        // builds a new ShareDetailTask with the same task id and callback.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollAsyncTask(op, taskId, callback);
                            }
                        }, 3000);
                    } else {
                        // On finish the bar reads 100% before the dialog closes, and only then
                        // does the callback run.
                        progressBar.setProgress(100);
                        progressText.setText("100%");
                        hideProgress();
                        callback.onDone();
                    }
                } else {
                    // Any non-200 reply closes the progress dialog and shows an error; the
                    // callback is not run.
                    hideProgress();
                    Toast.makeText(activity, R.string.async_query_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }

    /**
     * Called once, when a polled task reports is_finish.
     */
    public interface TaskDoneCallback {
        void onDone();
    }

    private void initDialogs() {
        loadingDialog = new Dialog(activity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(activity);
        // The loading dialog can be dismissed with back but not by an outside touch. Its cancel
        // handler does nothing.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        View contentView = View.inflate(activity, R.layout.loading_dialog_progress_view, null);
        titleText = (TextView) contentView.findViewById(R.id.tv_operation_title);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_loading_progress);
        progressText = (TextView) contentView.findViewById(R.id.tv_progress);
        progressDialog = new Dialog(activity, R.style.noback_dialog);
        progressDialog.setContentView(contentView);
        progressDialog.setOwnerActivity(activity);
        // The progress dialog cannot be cancelled by the user; only hideProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    private void showLoading() {
        // The isShowing checks make repeated show and hide calls do nothing extra. Exceptions from
        // dismiss are swallowed.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {

            }
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // Resets the bar so the next task starts from zero. This is skipped if dismiss
                // throws.
                progressBar.setProgress(0);
            } catch (Exception ex) {

            }
        }
    }

    /** 判断文件名合法性 */
    public boolean validateFileName(String fileName, boolean isFile) {
        // Returns false after showing an error dialog for an empty name, for "." or "..", or for
        // any forbidden character. isFile only changes the message for the empty case.
        String insertString = fileName;
        if (StringUtils.isEmpty(insertString)) {
            if (isFile) {
                CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_dir_null));
            } else {
                CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_null));
            }
            return false;
        }

        if (insertString.equals(".") || insertString.equals("..")) {
            CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_dir_is_point));
            return false;
        }

        char[] fileNameArray = insertString.toCharArray();
        int length = fileNameArray.length;
        // Contains both the full-width and the ASCII forms of each forbidden character.
        String nameExceptArray = "＜＞？＂／：＼＊｜/\\:*?\"<>|";
        for (int i = 0; i < length; ++i) {
            // Each character is checked as a one-character string. Example: "a:b" is rejected at
            // ':'.
            if (nameExceptArray.contains(fileNameArray[i] + "")) {
                if (isFile) {
                    CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_dir_error));
                } else {
                    CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_dir_error));
                }
                return false;
            }
        }
        return true;
    }
}
