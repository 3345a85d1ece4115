/*
 * Routes file-open requests to the right preview screen and runs the network-aware dialogs for
 * downloading or uploading a file. The static openFile overloads all end in openFileChecked, which
 * screens regular files with requiresConfirmation and isSpecialFile. It may then show a toast or a
 * warning dialog, and otherwise calls startPreviewActivity, which picks an activity by file type
 * and packs the flags into intent extras; favorites follow a parallel path. An instance is bound
 * to one Activity and builds its three dialogs in the constructor. The listeners of
 * netWarningDialog and openChoiceDialog read the shared fileEntity field. Transfers go through
 * openWithNetworkCheck, which either starts the transfer through AppContext or asks first in
 * showNetworkWarning.
 */
package com.zalsatec.controller.file;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.controller.activity.PackageExtractActivity;
import com.zalsatec.controller.activity.Preview3DActivity;
import com.zalsatec.controller.activity.PreviewCADActivity;
import com.zalsatec.controller.activity.PreviewNoteActivity;
import com.zalsatec.controller.activity.PreviewOWAActivity;
import com.zalsatec.controller.activity.PreviewTXTActivity;
import com.zalsatec.controller.activity.PreviewVideoActivity;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.BaseListener;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.view.dialog.CloudNativeDialog;
import com.zalsatec.view.dialog.CloudUpdateDialog;
import com.zalsatec.view.dialog.DownloadProgressDialog;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.dialog.TitledDialog;

import java.io.File;

/**
 * Instance methods use the Activity passed in as the context for every dialog and instance-level
 * toast; the static methods take any Context and use AppContext for their toasts.
 */
public class FileActionHelper {
    private Activity activity;
    private CloudNativeDialog openChoiceDialog;
    /**
     * Shown while an edited file uploads; its retry button re-queues the task or re-warns, and its
     * cancel button cancels the transfer for fileEntity.
     */
    private DownloadProgressDialog netWarningDialog;
    private CloudUpdateDialog fileActionDialog;
    /**
     * Current target of the netWarningDialog and openChoiceDialog listeners; set by setFileEntity
     * and by the direct-start path of openWithNetworkCheck, and cleared after an online open.
     */
    private FileEntity fileEntity;
    private BaseListener listener;
    private AppContext appContext;
    /**
     * Read by the retry listener to re-add the task or to size its warning message.
     */
    private TaskInfo taskInfo;
    /**
     * When progressView is non-null and progressHidden is false, the view is made visible as a
     * download starts.
     */
    private boolean progressHidden;
    private FrameLayout progressView;
    private AppPreferences configManager = AppPreferences.getInstance();

    /**
     * Builds all three dialogs up front so their listeners exist before any show call; the
     * listeners read fields at click time, not at construction.
     */
    public FileActionHelper(Activity activity) {
        this.activity = activity;
        appContext = AppContext.getInstance();

        initNetWarningDialog();
        initOpenChoiceDialog();
        initFileActionDialog();
    }

    /**
     * 普通打开一个文件
     *
     * @param context
     * @param f
     * @param offline 判断是否为离线文件
     */
    public static void openFile(Context context, FileEntity f, final boolean offline) {
        // Shorthand for a full open, not preview-only, with no parent.
        openFile(context, f, offline, false);
    }

    /**
     * 打开一个文件
     *
     * @param context
     * @param fileEntity
     * @param offline       判断是否为离线文件
     * @param onlyPreview   是否仅预览
     */

    public static void openFile(Context context, FileEntity fileEntity, final boolean offline, boolean onlyPreview) {
        // Passes a null parent, so no openFile_parentFile extra is added later.
        openFile(context, null, fileEntity, offline, onlyPreview);
    }

    /**
     * 打开一个文件
     *
     * @param context
     * @param parentFile
     * @param fileEntity
     * @param offline     判断是否为离线文件
     * @param onlyPreview 是否仅预览
     */
    public static void openFile(final Context context, FileEntity parentFile, final FileEntity fileEntity, final boolean offline, final boolean onlyPreview) {
        // Neither the past-version flag nor the edit flag is set on this path.
        openFileChecked(context, parentFile, fileEntity, offline, onlyPreview, false, false);
    }

    /**
     * Does nothing for a null entity. Folders go straight to startPreviewActivity. For files, if
     * requiresConfirmation or isSpecialFile returns false, the file opens directly; otherwise the
     * type cascade below runs. Only its final fallback can block the open, with a toast or a
     * confirmation dialog depending on AppPreferences.
     */
    public static void openFileChecked(final Context context, final FileEntity parentFile, final FileEntity fileEntity, final boolean offline, final boolean onlyPreview, final boolean isPreViewPastVersion, final boolean fromEdit) {
        if (fileEntity != null) {
            if (!fileEntity.isFile) {
                startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
            } else {
                // Example: a locked file whose path passes isPreviewable gets true here and true
                // from isSpecialFile. If no earlier branch accepts it, as with a locked txt, it
                // reaches the fallback.
                if (requiresConfirmation(fileEntity)) {
                    if (isSpecialFile(fileEntity)) {
                        // Office files open whatever their lock or local state.
                        if (FileTypeUtils.isOffice(fileEntity.path)) { // office文件直接打开
                            startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                        } else if (AppConstants.docPreviewEnabled && FileTypeUtils.isDocumentFile(fileEntity.path) && !fileEntity.isLocked() && fileEntity.isLocal()) { // doc文件需要判断是否锁定
                            startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                        } else if (AppConstants.videoPreviewEnabled && FileTypeUtils.isVideo(fileEntity.path) && FileUtils.isSdkAboveJellyBean()) {
                            startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                        } else if (FileTypeUtils.isTxt(fileEntity.path) && !fileEntity.isLocked() && fileEntity.isLocal()) {
                            startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                        } else {
                            // When this preference is true, only local txt or document files may
                            // still open, ignoring the lock, and everything else gets the
                            // forbidden toast. When false, the user can confirm past the warning.
                            if (AppPreferences.getInstance().isConsoleVirusFileDownload()) {
                                if ((FileTypeUtils.isTxt(fileEntity.path) || FileTypeUtils.isDocumentFile(fileEntity.path)) && fileEntity.isLocal()) {
                                    startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                                } else {
                                    AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
                                }
                            } else {
                                // Cancel is a no-op, so dismissing leaves the file unopened.
                                DialogUtils.showInfo(context, R.string.ok, context.getResources().getString(R.string.text_file_has_virus), new DialogUtils.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }
                    } else {
                        startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                    }
                } else {
                    startPreviewActivity(context, parentFile, fileEntity, offline, onlyPreview, isPreViewPastVersion, fromEdit);
                }
            }
        }
    }

    /**
     * Picks the activity from the first matching type test, so order matters: a path that several
     * predicates accept goes to the earliest branch, and anything unmatched uses
     * BasePreviewActivity. The flag extras are put only when true, and the parent only when
     * non-null. A null entity launches nothing.
     */
    public static void startPreviewActivity(Context context, FileEntity parentFile, FileEntity fileEntity, boolean offline, boolean onlyPreview, boolean isPreViewPastVersion, boolean fromEdit) {
        if (fileEntity != null) {
            Class<?> targetClass = BasePreviewActivity.class;
            if (FileTypeUtils.isVideo(fileEntity.path)) { // 视频
                targetClass = PreviewVideoActivity.class;
            } else if (FileTypeUtils.isOwa(fileEntity.path)) { // OWA
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isPdf(fileEntity.path)) { // PDF
                // PDF and document paths share the OWA screen with OWA types.
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isDocumentFile(fileEntity.path)) { // 文档
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isNote(fileEntity.path)) { // 笔记
                targetClass = PreviewNoteActivity.class;
                // The note screen needs these asset files in the app's files directory, so they
                // are copied before the activity starts.
                FileUtils.copyAssetToFilesDir(context, "normalize.css");
                FileUtils.copyAssetToFilesDir(context, "style.css");
                FileUtils.copyAssetToFilesDir(context, "rich_editor.js");
                FileUtils.copyAssetToFilesDir(context, "loading.gif");
                FileUtils.copyAssetToFilesDir(context, "loading_image_failed.png");
            } else if (AppConstants.txtPreviewEnabled && FileTypeUtils.isTxt(fileEntity.path)) { // 文本
                targetClass = PreviewTXTActivity.class;
            } else if (FileTypeUtils.is3D(fileEntity.path)) { //3D模型
                targetClass = Preview3DActivity.class;
            } else if (FileTypeUtils.isCad(fileEntity.path)) {
                targetClass = PreviewCADActivity.class;
            } else if (FileTypeUtils.isArchiveFile(fileEntity.path)) { // a package opens for browsing and extract
                targetClass = PackageExtractActivity.class;
            }

            Intent intent = new Intent(context, targetClass);
            // The entity travels as an intent extra, so FileEntity has to be Serializable or
            // Parcelable.
            intent.putExtra("openFile_FileEntity", fileEntity);
            // 离线直接预览
            if (offline) {
                intent.putExtra("openFile_Offline", true);
            }

            if (onlyPreview) {
                intent.putExtra("openFile_isOnlyPreview", true);
            }
            if (parentFile != null) {
                intent.putExtra("openFile_parentFile", parentFile);
            }

            if (isPreViewPastVersion) {
                intent.putExtra("is_pastverion_preview", true);
            }
            if (fromEdit) {
                intent.putExtra("is_current_version", true);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Returns false only for a non-local Office file, or for an unlocked previewable file that is
     * not a local txt and is neither an enabled local video on a passing SDK nor an enabled local
     * document. Unpreviewable, locked and local txt files all give true. Example: an unlocked
     * previewable non-Office file that is not local returns false. Every test needing isLocal
     * fails, and the txt check returns early.
     */
    private static boolean requiresConfirmation(FileEntity fileEntity) {
        boolean isOffice = FileTypeUtils.isOffice(fileEntity.path);
        boolean result = false;
        if (!isOffice || fileEntity.isLocal()) {
            if (FileTypeUtils.isPreviewable(fileEntity.path) && !fileEntity.isLocked()) {
                if (AppConstants.videoPreviewEnabled && FileTypeUtils.isVideo(fileEntity.path) && fileEntity.isLocal() && FileUtils.isSdkAboveJellyBean()) {
                    result = true;
                }
                if (AppConstants.docPreviewEnabled && FileTypeUtils.isDocumentFile(fileEntity.path) && fileEntity.isLocal()) {
                    result = true;
                }
                // Returns early unless the file is a local txt; a local txt falls through and is
                // forced to true.
                if (!FileTypeUtils.isTxt(fileEntity.path) || !fileEntity.isLocal()) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * True for Office or previewable paths; false here sends the file straight to preview.
     */
    private static boolean isSpecialFile(FileEntity fileEntity) {
        return FileTypeUtils.isOffice(fileEntity.path) || FileTypeUtils.isPreviewable(fileEntity.path);
    }

    //打开收藏列表中的文件
    public static void openFavorite(final Context context, final FavoriteFile f, final FileEntity parentFile) {
        // Mirrors openFileChecked, but tests a FileEntity built from the favorite and launches
        // with the favorite itself. A null favorite does nothing.
        if (f != null) {
            FileEntity fileEntity = FileEntity.fromFavorite(f);

            if (!fileEntity.isFile) {
                startFavoritePreviewActivity(context, f, parentFile);
            } else {
                if (requiresConfirmation(fileEntity)) {
                    if (isSpecialFile(fileEntity)) {
                        if (FileTypeUtils.isOffice(fileEntity.path)) { // office文件直接打开
                            startFavoritePreviewActivity(context, f, parentFile);
                        } else if (AppConstants.docPreviewEnabled && FileTypeUtils.isDocumentFile(fileEntity.path) && !fileEntity.isLocked() && fileEntity.isLocal()) { // doc文件需要判断是否锁定
                            startFavoritePreviewActivity(context, f, parentFile);
                        } else if (AppConstants.videoPreviewEnabled && FileTypeUtils.isVideo(fileEntity.path) && FileUtils.isSdkAboveJellyBean()) {
                            startFavoritePreviewActivity(context, f, parentFile);
                        } else if (FileTypeUtils.isTxt(fileEntity.path) && !fileEntity.isLocked() && fileEntity.isLocal()) {
                            startFavoritePreviewActivity(context, f, parentFile);
                        } else {
                            if(AppPreferences.getInstance().isConsoleVirusFileDownload()){
                                if ((FileTypeUtils.isTxt(fileEntity.path) || FileTypeUtils.isDocumentFile(fileEntity.path)) && fileEntity.isLocal()) {
                                    startFavoritePreviewActivity(context, f, parentFile);
                                } else {
                                    AppContext.getInstance().showToastShort(R.string.text_file_has_virus_forbidden);
                                }
                            }else {
                                DialogUtils.showInfo(context, R.string.ok, context.getResources().getString(R.string.text_file_has_virus), new DialogUtils.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        startFavoritePreviewActivity(context, f, parentFile);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }
                    } else {
                        startFavoritePreviewActivity(context, f, parentFile);
                    }
                } else {
                    startFavoritePreviewActivity(context, f, parentFile);
                }
            }

        }
    }

    /**
     * Same type mapping as startPreviewActivity minus the archive branch, so archives open in
     * BasePreviewActivity here. Only the favorite and the optional parent are sent, with none of
     * the offline, preview or version flags.
     */
    public static void startFavoritePreviewActivity(Context context, FavoriteFile favoriteFile, FileEntity parentFile) {
        if (favoriteFile != null) {
            Class<?> targetClass = BasePreviewActivity.class;
            if (FileTypeUtils.isVideo(favoriteFile.path)) { // 视频
                targetClass = PreviewVideoActivity.class;
            } else if (FileTypeUtils.isOwa(favoriteFile.path)) { // OWA
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isPdf(favoriteFile.path)) { // PDF
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isDocumentFile(favoriteFile.path)) { // 文档
                targetClass = PreviewOWAActivity.class;
            } else if (FileTypeUtils.isNote(favoriteFile.path)) { // 笔记
                targetClass = PreviewNoteActivity.class;
                FileUtils.copyAssetToFilesDir(context, "normalize.css");
                FileUtils.copyAssetToFilesDir(context, "style.css");
                FileUtils.copyAssetToFilesDir(context, "rich_editor.js");
                FileUtils.copyAssetToFilesDir(context, "loading.gif");
                FileUtils.copyAssetToFilesDir(context, "loading_image_failed.png");
            } else if (AppConstants.txtPreviewEnabled && FileTypeUtils.isTxt(favoriteFile.path)) { // 文本
                targetClass = PreviewTXTActivity.class;
            } else if (FileTypeUtils.is3D(favoriteFile.path)) {
                targetClass = Preview3DActivity.class;
            } else if (FileTypeUtils.isCad(favoriteFile.path)) {
                targetClass = PreviewCADActivity.class;
            }

            Intent intent = new Intent(context, targetClass);
            intent.putExtra("openFile_Favorite", favoriteFile);
            if (parentFile != null) {
                intent.putExtra("openFile_parentFile", parentFile);
            }
            context.startActivity(intent);
        }
    }


    /**
     * 打开一个文件
     *
     * @param context
     * @param file
     */
    public static void openCachedFile(Context context, File file) {
        if (file != null) {
            FileEntity entity = new FileEntity();
            String downloadPosition = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
            String downloadPath = file.getPath().substring(downloadPosition.length() + 1);
            // Prefixes are tested in this order; any path not starting with ent, self or share_out
            // is treated as share_in.
            if (downloadPath.startsWith("ent")) {
                entity.spaceType = "ent";
            } else if (downloadPath.startsWith("self")) {
                entity.spaceType = "self";
            } else if (downloadPath.startsWith("share_out")) {
                entity.spaceType = "share_out";
            } else {
                entity.spaceType = "share_in";
            }
            // Strips only the space prefix, which leaves the separator at the start of path.
            entity.path = downloadPath.substring(entity.spaceType.length());
            entity.type = 5;
            // Opens as offline, so the preview receives openFile_Offline.
            FileActionHelper.openFile(context, entity, true);
        }
    }

    /**
     * 使用外部应用打开文件
     *
     * @param context
     * @param path
     */
    public static void openWithExternalApp(Context context, File path) {
        // Returns quietly on null. Otherwise it opens the file with the MIME type taken from the
        // path when canOpenExternally reports a handler, and shows a short toast when it does not.
        if (path == null) {
            return;
        }

        if (FileTypeUtils.canOpenExternally(context, path.getPath())) {
            FileTypeUtils.openWithApp(context, path, FileTypeUtils.getMimeType(path.getPath()));
        } else {
            AppContext.getInstance().showToast(R.string.not_found_preview_application, Toast.LENGTH_SHORT);
        }
    }

    /** Sends a local file to another app through the system share sheet. */
    public static void sendFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(FileTypeUtils.getMimeType(file.getPath()));
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(context, file));
        // Lets the receiving app read the content URI produced by FileUtils.getFileUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wraps the intent in a chooser titled with the file name, so the user picks the target
        // each time.
        context.startActivity(Intent.createChooser(intent, file.getName()));
    }

    public void setListener(BaseListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the netWarningDialog or openChoiceDialog buttons are used, since their
     * listeners dereference this field.
     */
    public void setFileEntity(FileEntity fileEntity) {
        this.fileEntity = fileEntity;
    }

    /**
     * Retry re-queues the stored task on network type 1 or 3. Otherwise it re-shows the warning:
     * download wording only when taskInfo is a download, else upload wording with taskInfo's
     * length or, when taskInfo is null, the entity's size.
     */
    private void initNetWarningDialog() {
        netWarningDialog = new DownloadProgressDialog(activity, R.style.resDialogStyle);
        netWarningDialog.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.getNetworkType(activity) == 3
                        || CommonUtils.getNetworkType(activity) == 1) {
                    appContext.addTask(taskInfo);
                } else if (taskInfo != null && TaskInfo.Direction.DOWNLOAD.toString().equals(taskInfo.direction)) {
                    showNetworkWarning(activity.getString(R.string.net_3g_msg_download, StorageUtil.formatSize(taskInfo.length)), fileEntity,
                            EditFileInfo.findByPath(fileEntity.path), true);
                } else {
                    showNetworkWarning(activity.getString(R.string.net_3g_msg_upload, StorageUtil.formatSize(taskInfo != null ? taskInfo.length : fileEntity.size)), fileEntity,
                            EditFileInfo.findByPath(fileEntity.path), false);
                }
            }
        });

        // Cancel stops the transfer keyed by the current entity's path.
        netWarningDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTransfer();
            }
        });
    }

    /**
     * Builds a bare TaskInfo whose only field set is id, equal to the current entity's path, and
     * hands it to AppContext.cancelTask; fileEntity must be non-null here.
     */
    public void cancelTransfer() {
        TaskInfo task = new TaskInfo();
        task.id = fileEntity.path;
        appContext.cancelTask(task);
    }

    /**
     * Online opens the current entity for preview and then clears it. Native downloads it through
     * openWithNetworkCheck, looking up edit info by the dialog's current path rather than the
     * entity's.
     */
    private void initOpenChoiceDialog() {
        openChoiceDialog = new CloudNativeDialog(activity, R.style.resDialogStyle);
        openChoiceDialog.setOnlineListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileActionHelper.openFile(activity, fileEntity, false);
                // After clearing, a later click with no new setFileEntity opens nothing, since
                // openFile ignores a null entity.
                setFileEntity(null);
                LogUploader.reportEvent(activity.getString(R.string.category_preview),
                        activity.getString(R.string.action_openonline_owa),
                        activity.getString(R.string.content_file));
            }
        });

        openChoiceDialog.setNativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWithNetworkCheck(fileEntity, EditFileInfo.findByPath(openChoiceDialog.getCurrentPath()), true);
                LogUploader.reportEvent(activity.getString(R.string.category_preview),
                        activity.getString(R.string.action_opennative_edit),
                        activity.getString(R.string.content_file));
            }
        });
    }

    /**
     * Cloud uploads the dialog's edit info, native downloads after a free-space check, and local
     * hands the cached file to an external app. Cloud and native read the dialog's current entity
     * rather than the fileEntity field.
     */
    private void initFileActionDialog() {
        fileActionDialog = new CloudUpdateDialog(activity, R.style.resDialogStyle);
        fileActionDialog.setCloudListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileEntity entity = fileActionDialog.getCurrentEntity();
                EditFileInfo info = fileActionDialog.getCurrentEditFile();
                openWithNetworkCheck(entity, info, false);
            }
        });

        fileActionDialog.setNativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileEntity entity = fileActionDialog.getCurrentEntity();
                long fileSize = entity.size;
                long freeSize = StorageUtil.getExternalUsableSpace();

                // Refuses when the file would take all remaining space: a 50 MB file with exactly
                // 50 MB free is rejected because the test is >=.
                if (fileSize >= freeSize) {
                    Toast.makeText(activity, R.string.local_space_insufficient, Toast.LENGTH_SHORT).show();
                    return;
                }

                EditFileInfo info = fileActionDialog.getCurrentEditFile();
                openWithNetworkCheck(entity, info, true);
            }
        });

        fileActionDialog.setLocalListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File path = fileActionDialog.getCurrentLocalFile();

                // A null file is ignored by openWithExternalApp.
                openWithExternalApp(activity, path);
            }
        });
    }

    /**
     * Reconciles two cached copies whose names differ only by a trailing x, so that one file
     * remains under the entity's own path. Runs only when EditFileInfo reports the file as locally
     * available.
     */
    public static void syncCopies(FileEntity fileEntity) {
        EditFileInfo info = EditFileInfo.findByPath(fileEntity.path);

        // Same location as srcFile below; the other copy is renamed to it.
        File dirOfficeConvert = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), fileEntity.spaceType + fileEntity.path);

        if (null != info && info.isLocalAvailable()) {
            String path;
            // Toggles the trailing x: /a.docx pairs with /a.doc, and /a.doc with /a.docx.
            if (fileEntity.path.endsWith("x")) {
                path = fileEntity.path.substring(0, fileEntity.path.length() - 1);
            } else {
                path = fileEntity.path + "x";
            }

            File srcFile = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), fileEntity.spaceType + fileEntity.path);
            File deleteFile = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), fileEntity.spaceType + path);

            if (srcFile.exists() && deleteFile.exists()) {
                // Keeps the newer copy, and srcFile wins on equal timestamps. When the other copy
                // is newer, srcFile is deleted first so the other copy can move to its name.
                if (srcFile.lastModified() >= deleteFile.lastModified()) {
                    deleteFile.delete();
                } else {
                    srcFile.delete();
                    deleteFile.renameTo(dirOfficeConvert);
                }
            } else if (deleteFile.exists()) {
                deleteFile.renameTo(dirOfficeConvert);
            }
        }
    }

    /**
     * Decides from CommonUtils.getNetworkType. Type 3 stops with a toast, and any type other than
     * 1 or 3 asks first. Type 1 asks only for sizes of 10 MiB or more and otherwise starts the
     * transfer at once. isDownload chooses downloadFile with the entity or uploadEditFile with
     * info.
     */
    public void openWithNetworkCheck(FileEntity fileEntity, EditFileInfo info, boolean isDownload) {
        long size = fileEntity.size;
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.open_file_failed_for_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (CommonUtils.getNetworkType(activity) != 3 && CommonUtils.getNetworkType(activity) != 1) {
            if (isDownload) {
                showNetworkWarning(activity.getString(R.string.net_3g_msg_download, StorageUtil.formatSize(size)), fileEntity, info, isDownload);
            } else {
                showNetworkWarning(activity.getString(R.string.net_3g_msg_upload, StorageUtil.formatSize(size)), fileEntity, info, isDownload);
            }
            return;
        }
        if (CommonUtils.getNetworkType(activity) == 1) {
            // 10 MiB is 10,485,760 bytes: on type 1 a 9 MiB file starts directly, while a 12 MiB
            // file shows the warning.
            if (size >= (1024 * 1024 * 10)) {
                if (isDownload) {
                    showNetworkWarning(activity.getString(R.string.more_tenM_msg_download, StorageUtil.formatSize(size)), fileEntity, info, isDownload);
                } else {
                    showNetworkWarning(activity.getString(R.string.more_tenM_msg_upload, StorageUtil.formatSize(size)), fileEntity, info, isDownload);
                }
            } else {
                // On the direct path the preference is reset and the entity stored, so the upload
                // dialog's retry and cancel act on this file.
                AppPreferences.getInstance().setDocumentDownloadFile(false);
                setFileEntity(fileEntity);
                if (isDownload) {
                    // The overlay appears only when progressView was supplied and progressHidden
                    // is false.
                    if (progressView != null && !progressHidden) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    appContext.downloadFile(fileEntity); // 下载任务
                } else {
                    // Shows the upload dialog unless it is already on screen.
                    if (netWarningDialog != null && !netWarningDialog.isShowing()) {
                        netWarningDialog.show();
                    }
                    appContext.uploadEditFile(info); //上传任务
                }
            }
        }
    }

    /**
     * Shows the given message in a dialog without a title. Open starts the same download or upload
     * as the direct path of openWithNetworkCheck. Cancel closes the dialog together with the
     * upload dialog if it is showing.
     */
    public void showNetworkWarning(String warning, final FileEntity fileEntity, final EditFileInfo info, final boolean isDownload) {
        View view = View.inflate(activity, R.layout.layout_netexception_dialog, null);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        messageView.setText(warning);
        TitledDialog.Builder builder = new TitledDialog.Builder(activity);
        builder.setTitleVisibility(View.GONE);
        builder.setContentView(view);
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Repeats the direct-start branch of openWithNetworkCheck, but without resetting
                // the preference or storing the entity.
                if (isDownload) {
                    if (progressView != null && !progressHidden) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    appContext.downloadFile(fileEntity);
                } else {
                    if (netWarningDialog != null && !netWarningDialog.isShowing()) {
                        netWarningDialog.show();
                    }
                    appContext.uploadEditFile(info);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Also closes the upload dialog when it is showing, such as when this
                        // warning was opened from its retry button.
                        if (netWarningDialog != null && netWarningDialog.isShowing()) {
                            netWarningDialog.dismiss();
                        }
                    }
                });

        ResDialog resDialog = builder.create();
        // Touches outside do not dismiss the dialog, so the user picks one of the buttons.
        resDialog.setCanceledOnTouchOutside(false);
        resDialog.show();
    }

}
