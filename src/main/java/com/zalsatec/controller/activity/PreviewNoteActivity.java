/*
 * Hosts a rich-text note editor on top of the base preview screen. Once the preview reports loaded
 * or failed, it copies the downloaded note into a working HTML file, then builds and wires up the
 * editor, toolbar, popup panels and animated bottom bar. Saving hands the editor's output to the
 * inherited upload path, and upload reports arriving through onStateChanged feed back into the
 * save button. A picture is added either by uploading a local image or by copying a file from a
 * chosen space into a per-note images folder. Each picture starts as a loading placeholder tagged
 * with the editor's next image suffix, which is later replaced; the suffix is advanced only then,
 * and the photo button stays disabled from insertion until that point.
 */
package com.zalsatec.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.TaskListener;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.network.request.ListEntriesTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.view.NoteEditor;
import com.zalsatec.view.adapter.MediaGridAdapter;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.menu.NoteImportPictureMenu;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the buttons inside the three popup panels; toolbar and
 * title buttons use their own anonymous listeners.
 */
public class PreviewNoteActivity extends BasePreviewActivity implements View.OnClickListener {
    /**
     * Font size values passed to the editor's setFontSize by the small, middle and large buttons
     * of the text-size panel in onClick.
     */
    private static int textSizeSmall = 1;
    private static int textSizeMiddle = 3;
    private static int textSizeLarge = 5;
    /**
     * Request codes that onActivityResult uses to tell an image picked from local media apart from
     * a file chosen in a share space.
     */
    private static int requestPickImage = 1000;
    private static int requestPickSpace = 1001;
    private PopupWindow popupWindow;
    private View textSizePanel;
    private View textColorPanel;
    private View textFormatPanel;
    /**
     * Layout id of the toolbar button whose panel is showing in popupWindow, or 0 when none is;
     * togglePopup uses it to choose between opening, closing and switching panels.
     */
    private int currentPopupId;
    private AnimationSet showPopupAnimation;
    private AnimationSet hideBottomBarAnimation;
    private NoteEditor editor;
    private NoteImportPictureMenu importPictureMenu;
    private FileActionController fileOperator;
    /**
     * File chosen in a share space; it is copied into the note's images folder once that folder
     * exists on the server, and its last path segment locates the copy afterwards.
     */
    private FileEntity targetSpace;
    /**
     * Local image being uploaded for the note; onStateChanged matches upload tasks against its
     * path, and handleImageTask lists it once the upload reports state 16.
     */
    private FileEntity pendingImageFile;
    /**
     * Last path segment of the note, slash included, and the images folder path built from it;
     * both are recomputed at the top of every onActivityResult and read later by the folder-create
     * and copy callbacks. For a note at '/work/plan.note', noteName is '/plan.note' and
     * imagesDirPath is '/' + IMAGES_FOLDER_NAME + '/plan.note images'.
     */
    private String noteName;
    private String imagesDirPath;
    private final String IMAGES_FOLDER_NAME = "leboxnote images";
    /**
     * Set when the local database has no record of the images folder at upload time; after the
     * upload reports state 16, a listing of that folder is requested and a 200 reply clears the
     * flag.
     */
    private boolean imagesFolderMissing = false;
    /**
     * True until the editor first reports the JUSTIFYLEFT state; that first report enables the
     * photo button, and later reports are ignored.
     */
    private boolean awaitingLeftAlign = true;
    /**
     * Set by the save choice of the exit dialog, so onFileCovered closes the screen once the
     * upload is confirmed.
     */
    private boolean finishAfterSave = false;
    /**
     * Turned on by the first text change and by a state-64 report on the note's own upload, and
     * turned off by the save button; it decides whether leaving shows the save dialog.
     */
    private boolean hasUnsavedChanges = false;

    private ImageView saveButton;
    private ImageView boldButton;
    private ImageView textSizeButton;
    private ImageView textColorButton;
    private ImageView listButton;
    private ImageView photoButton;

    private ImageView expandBarButton;
    private ImageView closeEditorButton;
    private View noteBottomBar;

    private AnimationSet expandBarAnimation;
    private AnimationSet collapseBarAnimation;
    private AnimationSet showBottomBarAnimation;

    private ImageView largeTextSizeButton;
    private ImageView middleTextSizeButton;
    private ImageView smallTextSizeButton;
    private ImageView textColorBlackButton;
    private ImageView textColorRedButton;
    private ImageView textColorBlueButton;
    private ImageView textColorGreenButton;
    private ImageView numberFormatButton;
    private ImageView pointFormatButton;
    private ImageView leftFormatButton;
    private ImageView middleFormatButton;
    private ImageView rightFormatButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPreviewLoaded() {
        Log.e("PreviewNoteActivity", "loadFile");
        // Both onPreviewLoaded and onPreviewFailed build the editor. Because initDownloadingView
        // returns early once the editor exists, whichever callback comes second does nothing.
        initDownloadingView();
    }

    /**只读预览或文件被锁定时隐藏保存和编辑入口**/
    private void initTitleBar() {
        // Any one of read-only preview, a local file, a past version or a locked file hides the
        // save and expand controls and tells the editor it is not editable. It reads views looked
        // up in initDownloadingView, so it is called only after they are found there.
        if (mIsOnlyPreview || mOpenLocalFile || mIsPastVersionPreview || FileEntity.isLocked(lockUid)) {
            expandBarButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editor.onEditorReady(false);
            checkFileIsLocked();
        }
    }

    @Override
    protected void onPreviewFailed() {
        Log.d("PreviewNoteActivity", "onDownloadingFinished");
        initDownloadingView();
    }

    @Override
    public void onBackPressed() {
        // A visible save button means the editable layout is up. With no changes, the empty cache
        // file is cleaned up and the screen closes; otherwise the save-or-discard dialog is shown.
        // Before the editor is built, saveButton is null and the default back handling applies.
        if (saveButton != null && saveButton.getVisibility() == View.VISIBLE) {
            if(hasUnsavedChanges){
                initIconView();
            }else {
                initFavoriteMenu();
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }
    /**询问是否保存修改*/
    private void initIconView() {
        ResDialog.Builder builder = new ResDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_for_saving);
        builder.setPositiveButton(R.string.save_document,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        //图片仍在加载时保存，删除最新插入的TAG
                        if(!photoButton.isEnabled()){
                            // While an image is still loading, the photo button stays disabled and
                            // a placeholder tagged with the next suffix is already in the note.
                            // Removing that placeholder keeps a loading image out of the saved
                            // file, and the suffix stays unused for the next image.
                            int tag = editor.getNextImageSuffix();
                            editor.deleteImage("IMAGE_" + tag);
                            editor.setNextImageSuffix(tag);
                        }
                        // Same save sequence as the toolbar save button, run with the suffix
                        // possibly restored above. finishAfterSave then makes onFileCovered close
                        // the screen after the upload is confirmed rather than at once.
                        editor.prepareEditorFile(currentFile, editor.getNextImageSuffix());
                        EditFileInfo info = editFileFromFileEntity();
                        ExceptionProgress(null, info, false);
                        finishAfterSave = true;
                    }
                });
        builder.setNegativeButton(R.string.do_not_save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 第一次新建的话，如果不保存就直接删除掉
                        initFavoriteMenu();
                        finish();
                    }
                });
        builder.create().show();
    }
    private void initFavoriteMenu() {
        // The cache path is download root + '/' + pathType + path. File.length() also returns 0
        // for a missing file, so a missing file reaches delete too, which then just returns false.
        String localPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) +
                "/" + currentFile.pathType + currentFile.path;
        File cacheItem = new File(localPath);
        if (cacheItem.length() == 0) {
            cacheItem.delete();  //文件长度为0说明未下载，即第一次新建，直接删除
        }
    }

    private void initDownloadingView() {
        if (editor != null) { //已初始化则不再重复加载
            return;
        }
        // The animations, and the popup with its three panels, must exist before the layout is
        // wired, because setPopupWindow and the toolbar listeners below use them.
        loadPreview();
        initDownloadDialog();

        View.inflate(this, R.layout.layout_preview_note, customView);

        editor = (NoteEditor) findViewById(R.id.editor);
        String path;
        // A past version is read from the cache location AppPreferences gives for that path type,
        // version and path; otherwise the note's regular download path is used.
        if (mIsPastVersionPreview) {
            String uid = AppPreferences.getInstance().getPastVersionPath(currentFile.pathType,
                    currentFile.version, currentFile.path);
            path = AppPreferences.getInstance().getDownloadPosition(
                    AppContext.userId)
                    + "/" + uid;
        } else {
            path = AppPreferences.getInstance().getDownloadPosition(
                    AppContext.userId)
                    + "/" + currentFile.pathType + currentFile.path;
        }
        // Working copy path in the app's private files directory; the same name is used for every
        // note opened here, so each open replaces or removes the previous copy.
        String filepath = getFilesDir().toString();
        String tempFilepath = filepath + "/editor.html";
        File file = new File(path);
        // The note is edited through a working copy named editor.html in app storage. An empty
        // note opens the blank editor page; for a missing download any earlier working copy is
        // removed, so the editor opens nothing.
        if (file.exists() && file.length() != 0) {
            FileUtils.copyFile(path, tempFilepath);
        } else if (file.exists()) {
            FileUtils.copyAssetToFilesDir(this, "editor.html");
        } else {
            new File(tempFilepath).delete();
        }
        editor.setUrl("file://" + tempFilepath);
        editor.setPadding(10, 10, 10, 10);
        editor.setPlaceholder(getString(R.string.note_input_text_here));
        editor.setPopupWindow(popupWindow);

        editor.setOnTextChangeListener(new NoteEditor.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Only the first change after a save flips the flag and enables save; later
                // changes skip the repeated calls until the save button clears the flag again.
                if(!hasUnsavedChanges){
                    hasUnsavedChanges = true;
                    saveButton.setEnabled(true);
                }
            }
        });
        editor.setOnStateChangeListener(new NoteEditor.StateChangeListener() {
            @Override
            public void onStateChanged(String format) {
                if(awaitingLeftAlign && format.equals("JUSTIFYLEFT")){
                    photoButton.setEnabled(true);
                    awaitingLeftAlign = false;
                }
            }
        });
        customView.setVisibility(View.VISIBLE);
        // The title bar close button follows the same rule as back, except that it does not check
        // whether the save button is visible.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasUnsavedChanges) {
                    initIconView();
                } else {
                    initFavoriteMenu();
                    finish();
                }
            }
        });
        /*-----------------initToolBar---------------------------*/
        saveButton = (ImageView) findViewById(R.id.save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the editor's current image suffix along with the note. The unsaved state
                // is cleared at once; if the note's upload later reports state 64,
                // handleTaskStatus sets it again and re-enables save.
                editor.prepareEditorFile(currentFile, editor.getNextImageSuffix());
                EditFileInfo info = editFileFromFileEntity();
                ExceptionProgress(null, info, false);
                hasUnsavedChanges = false;
                saveButton.setEnabled(false);
            }
        });
        boldButton = (ImageView) findViewById(R.id.edit_bold);
        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses any open panel before applying bold, as every formatting action here
                // does.
                canPreview();
                editor.applyBold();
            }
        });
        textSizeButton = (ImageView) findViewById(R.id.editor_text_size);
        textSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is a horizontal offset in dp that showPopupAt subtracts when
                // placing the panel; the size and color panels use 75 and the list panel uses 108.
                togglePopup(textSizeButton, textSizePanel, R.id.editor_text_size, 75);
            }
        });
        textColorButton = (ImageView) findViewById(R.id.editor_text_color);
        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup(textColorButton, textColorPanel, R.id.editor_text_color, 75);
            }
        });
        listButton = (ImageView) findViewById(R.id.editor_list);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup(listButton, textFormatPanel, R.id.editor_list, 108);
            }
        });
        importPictureMenu = (NoteImportPictureMenu) findViewById(R.id.noteImportPictureMenu);
        // The menu's TaskListener callbacks are used as item clicks: onPrepare opens the share
        // space chooser, onSuccess opens the local image picker, and onFailure does nothing.
        importPictureMenu.setOnImportPictureItemClickListener(new TaskListener() {
            @Override
            public void onPrepare() {
                startNoteShareChoseSpaceActivity();
            }

            @Override
            public void onSuccess() {
                startMediaFileSelectActivity();
            }

            @Override
            public void onFailure() {
            }
        });
        photoButton = (ImageView) findViewById(R.id.editor_photo);
        // Stays disabled until the editor's first JUSTIFYLEFT state report, so no picture can be
        // started before that.
        photoButton.setEnabled(false);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canPreview();
                importPictureMenu.show();
            }
        });
        /*----------------------setBottomBar---------------------*/
        expandBarButton = (ImageView) findViewById(R.id.expand_note_bottombar);
        expandBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding: the round button shrinks, rotates and fades out, ending GONE, while
                // the bottom bar slides up and fades in, ending VISIBLE together with the close
                // button.
                expandBarButton.startAnimation(collapseBarAnimation);
                noteBottomBar.startAnimation(showBottomBarAnimation);
            }
        });
        noteBottomBar = findViewById(R.id.note_bottom_bar);
        noteBottomBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The popup is placed at absolute window coordinates, so whenever the bar's top
                // edge moves, an open panel is dismissed rather than left out of place.
                if (top != oldTop) {
                    canPreview();
                }
            }
        });
        closeEditorButton = (ImageView) findViewById(R.id.editor_close);
        closeEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canPreview();
                // Collapsing reverses expanding: the close button hides at once, the bar slides
                // down to GONE and the round button returns to VISIBLE.
                closeEditorButton.setVisibility(View.INVISIBLE);
                expandBarButton.startAnimation(expandBarAnimation);
                noteBottomBar.startAnimation(hideBottomBarAnimation);
            }
        });
        initTitleBar();
        // Callbacks from server file operations drive the picture-from-space flow; only folder
        // creation and copy success do any work, and the other callbacks are empty.
        fileOperator = new FileActionController(this, new FileOperationListener() {
            @Override
            public void onMoveFilesSucceeded(List<FileEntity> files) {
            }

            @Override
            public void onOfflineFileDeleted(FileEntity file) {
            }

            @Override
            public void onCreateFolderSucceeded(FileEntity folder) {
                // The new folder is saved locally and its parent updated, then matched by path.
                // The top images folder under the note's parent leads to creating the per-note
                // folder inside it, and the per-note folder leads to copying targetSpace into it.
                // This chain starts in onActivityResult when either folder is missing.
                folder.saveOrUpdate();
                folder.updateParent();
                if (folder.path.equals(getParentPathPrefix() + "/" + IMAGES_FOLDER_NAME)) {
                    fileOperator.createFolderOnServer(folder, noteName + " " + "images", false);
                } else if (folder.path.equals(getParentPathPrefix()+imagesDirPath)) {
                    ArrayList<FileEntity> list = new ArrayList<>();
                    list.add(targetSpace);
                    fileOperator.copyFiles(list, folder, true, false);
                }
            }

            @Override
            public void onCopyFilesSucceeded() {//复制完成后获取图片信息并插入笔记
                FileEntity oldFile = new FileEntity();
                // The copy is expected at the per-note folder plus the last segment of the source
                // path; for a source '/photos/cat.jpg' that is getParentPathPrefix() +
                // imagesDirPath + '/cat.jpg'. Its entry is fetched, and on HTTP 200 with a parsed
                // entity it fills the pending placeholder.
                oldFile.path = getParentPathPrefix()+imagesDirPath + showDownloadError(targetSpace.path);
                oldFile.pathType = currentFile.pathType;
                oldFile.from = currentFile.from;
                oldFile.prefixNeid = currentFile.prefixNeid;
                AsyncOperationEngine.execute(new ListEntriesTask(oldFile, new ListEntriesTask.ListCallback() {
                    @Override
                    public void onResult(int statusCode, JSONObject content) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            FileEntity fileEntity = FileEntity.fromJson(content);
                            if (fileEntity != null) {
                                loadNoteImage(fileEntity);
                            }
                        }
                    }
                }));
            }

            @Override
            public void onMoveFilesFinished() {
            }

            @Override
            public void onFileDeleted(List<FileEntity> deletedFiles) {
            }

            @Override
            public void onCopyFilesFinished() {
            }
        });
    }

    private void initDownloadDialog() {
        // One popup window is reused for all three panels, with showPopup swapping its content
        // view. The background is a ColorDrawable of color 0, which is fully transparent.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal resets the id to 0, so the next toolbar tap opens a panel instead
                // of treating the tap as a close.
                currentPopupId = 0;
            }
        });
        // Each panel is inflated once, without a parent, and kept for reuse; its buttons are
        // routed to this activity's onClick in initNetworkDialog.
        textSizePanel = View.inflate(this, R.layout.pupwindow_note_textsize, null);
        largeTextSizeButton = (ImageView) textSizePanel.findViewById(R.id.large_text_size);
        middleTextSizeButton = (ImageView) textSizePanel.findViewById(R.id.middle_text_size);
        smallTextSizeButton = (ImageView) textSizePanel.findViewById(R.id.small_text_size);
        textColorPanel = View.inflate(this, R.layout.pupwindow_note_textcolor, null);
        textColorBlackButton = (ImageView) textColorPanel.findViewById(R.id.text_color_black);
        textColorRedButton = (ImageView) textColorPanel.findViewById(R.id.text_color_red);
        textColorBlueButton = (ImageView) textColorPanel.findViewById(R.id.text_color_blue);
        textColorGreenButton = (ImageView) textColorPanel.findViewById(R.id.text_color_green);
        textFormatPanel = View.inflate(this, R.layout.pupwindow_note_textformat, null);
        numberFormatButton = (ImageView) textFormatPanel.findViewById(R.id.number_text_format);
        pointFormatButton = (ImageView) textFormatPanel.findViewById(R.id.point_text_format);
        leftFormatButton = (ImageView) textFormatPanel.findViewById(R.id.left_text_format);
        middleFormatButton = (ImageView) textFormatPanel.findViewById(R.id.middle_text_format);
        rightFormatButton = (ImageView) textFormatPanel.findViewById(R.id.right_text_format);
        initNetworkDialog();
    }

    private void initNetworkDialog() {
        // All twelve panel buttons share onClick, which tells them apart by view id.
        largeTextSizeButton.setOnClickListener(this);
        middleTextSizeButton.setOnClickListener(this);
        smallTextSizeButton.setOnClickListener(this);
        textColorBlackButton.setOnClickListener(this);
        textColorRedButton.setOnClickListener(this);
        textColorBlueButton.setOnClickListener(this);
        textColorGreenButton.setOnClickListener(this);
        numberFormatButton.setOnClickListener(this);
        pointFormatButton.setOnClickListener(this);
        leftFormatButton.setOnClickListener(this);
        middleFormatButton.setOnClickListener(this);
        rightFormatButton.setOnClickListener(this);
    }

    private void loadPreview() {
        // Every animation here lasts 200 ms, and the show and hide fades are shared by several of
        // the sets built below.
        AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
        show.setDuration(200);
        AlphaAnimation hide = new AlphaAnimation(1.0f, 0.0f);
        hide.setDuration(200);
        // Scales only vertically, from 0 to full height, around the view's bottom edge (pivot y
        // 1.0), so together with the fade-in a panel grows upward from the toolbar.
        ScaleAnimation expand = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        expand.setDuration(200);
        showPopupAnimation = new AnimationSet(false);
        showPopupAnimation.addAnimation(show);
        showPopupAnimation.addAnimation(expand);
        // slideUp moves the bar from one of its own heights below into place; slideDown does the
        // reverse.
        TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideUp.setDuration(200);
        TranslateAnimation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideDown.setDuration(200);
        // The round button turns between 315 and 360 degrees around a point at 73% of its width
        // and half its height, while scaling between 0.4 and full size around its centre.
        RotateAnimation rotateButton1 = new RotateAnimation(315.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.73f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateButton1.setDuration(200);
        RotateAnimation rotateButton2 = new RotateAnimation(360.0f, 315.0f, Animation.RELATIVE_TO_SELF, 0.73f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateButton2.setDuration(200);
        ScaleAnimation scaleButton1 = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleButton1.setDuration(200);
        ScaleAnimation scaleButton2 = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleButton2.setDuration(200);
        expandBarAnimation = new AnimationSet(false);
        expandBarAnimation.addAnimation(rotateButton1);
        expandBarAnimation.addAnimation(scaleButton1);
        expandBarAnimation.addAnimation(show);
        // Each listener applies the final visibility only when its animation ends, so the view
        // keeps that state once the animation is over.
        expandBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                expandBarButton.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        collapseBarAnimation = new AnimationSet(false);
        collapseBarAnimation.addAnimation(rotateButton2);
        collapseBarAnimation.addAnimation(scaleButton2);
        collapseBarAnimation.addAnimation(hide);
        collapseBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                expandBarButton.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        showBottomBarAnimation = new AnimationSet(false);
        showBottomBarAnimation.addAnimation(slideUp);
        showBottomBarAnimation.addAnimation(show);
        showBottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                noteBottomBar.setVisibility(View.VISIBLE);
                closeEditorButton.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        hideBottomBarAnimation = new AnimationSet(false);
        hideBottomBarAnimation.addAnimation(slideDown);
        hideBottomBarAnimation.addAnimation(hide);
        hideBottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                noteBottomBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private void togglePopup(View relatedView, View showingView, int id, int x) {
        // With no panel open, this one opens; tapping the same button again closes it; tapping
        // another button closes the current panel and opens the new one. showPopup sets
        // currentPopupId after the dismiss, so the new id is the one kept.
        if (currentPopupId == 0) {
            showPopup(relatedView, showingView, id, x);
        } else if (currentPopupId == id) {
            canPreview();
        } else {
            canPreview();
            showPopup(relatedView, showingView, id, x);
        }
    }

    private void showPopup(View relatedView, View showingView, int id, int x) {
        // The id is recorded before showing, and the button's position is read in window
        // coordinates for placement.
        currentPopupId = id;
        popupWindow.setContentView(showingView);
        int[] locate = new int[2];
        relatedView.getLocationInWindow(locate);
        showPopupAt(relatedView, showingView, locate[0], locate[1], x);
    }

    private void showPopupAt(View relatedView, View showingView, int x, int y, int dpX) {
        showingView.startAnimation(showPopupAnimation);
        // The popup's top-left corner goes to x = button left − dpX dp + half the button width and
        // y = button top − 48 dp. With the button at (300, 1000), width 60, and dpToPx giving 150
        // for 75 and 96 for 48, the panel lands at (180, 904).
        popupWindow.showAtLocation(relatedView, Gravity.TOP | Gravity.LEFT,
                x - FileUtils.dpToPx(this, (float) dpX) + relatedView.getWidth() / 2, y - FileUtils.dpToPx(this, 48.0F));
    }

    private void canPreview() {
        // Called before every formatting action and on bar movement; it does nothing when no panel
        // is showing.
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each panel button first closes the popup, then applies its setting. Sizes use the 1, 3
        // and 5 constants, black and red come from Color, and blue and green come from app color
        // resources.
        switch (v.getId()) {
            case R.id.large_text_size:
                canPreview();
                editor.setFontSize(textSizeLarge);
                break;
            case R.id.middle_text_size:
                canPreview();
                editor.setFontSize(textSizeMiddle);
                break;
            case R.id.small_text_size:
                canPreview();
                editor.setFontSize(textSizeSmall);
                break;
            case R.id.text_color_black:
                canPreview();
                editor.setTextColor(Color.BLACK);
                break;
            case R.id.text_color_red:
                canPreview();
                editor.setTextColor(Color.RED);
                break;
            case R.id.text_color_blue:
                canPreview();
                editor.setTextColor(getResources().getColor(R.color.note_text_blue));
                break;
            case R.id.text_color_green:
                canPreview();
                editor.setTextColor(getResources().getColor(R.color.note_text_green));
                break;
            case R.id.number_text_format:
                canPreview();
                editor.applyOrderedList();
                break;
            case R.id.point_text_format:
                canPreview();
                editor.applyUnorderedList();
                break;
            case R.id.left_text_format:
                canPreview();
                editor.alignLeft();
                break;
            case R.id.middle_text_format:
                canPreview();
                editor.alignCenter();
                break;
            case R.id.right_text_format:
                canPreview();
                editor.alignRight();
                break;
        }
    }

    private void startMediaFileSelectActivity() {
        // Opens the media picker for a single image; the result returns under requestPickImage
        // with the picked path in the 'path' extra.
        Intent intent = new Intent(this, MediaFileSelectActivity.class);
        intent.putExtra(MediaFileSelectActivity.TYPE_TO_SELECT, MediaFileSelectActivity.SELECT_TYPE_IMAGE);
        intent.putExtra(MediaFileSelectActivity.TYPE_OF_CHOICE, MediaGridAdapter.SINGLE_CHOICE);
        startActivityForResult(intent, requestPickImage);
    }

    private void startNoteShareChoseSpaceActivity() {
        // Opens the share space chooser asking for a note image; the choice returns under
        // requestPickSpace as a serializable FileEntity stored under selectedImageKey.
        Intent choseFileSpaceIntent = new Intent(this, ChoseShareFileSpaceActivity.class);
        choseFileSpaceIntent.putExtra(AppConstants.fileTypeToSelectKey, AppConstants.fileTypeNoteImage);
        startActivityForResult(choseFileSpaceIntent, requestPickSpace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recomputed for every result, cancelled ones included, because the folder and copy
        // callbacks read these fields later. currentFile.path must contain a slash (see
        // showDownloadError).
        noteName = showDownloadError(currentFile.path);
        imagesDirPath = "/" + IMAGES_FOLDER_NAME + noteName + " " + "images";
        if (requestCode == requestPickImage) {
            if (data == null) {
                return;
            }
            String path = data.getStringExtra("path");
            if (path == null || path.equals("")) {
                return;
            }
            // Disables the photo button and inserts a loading placeholder tagged with the next
            // image suffix. The suffix is not advanced here; that happens when loadNoteImage or
            // handleImageTask resolves the placeholder.
            photoButton.setEnabled(false);
            editor.insertImage("IMAGE_" + editor.getNextImageSuffix(), "./loading.gif", "", "exampledrive photo");
            editor.refreshAfterInsert();

            // The picked file is copied into the local download mirror at the path it will have on
            // the server, and the hash and upload use that copy. For a pick of
            // '/sdcard/DCIM/a.jpg' under a note in the root folder, the server path is
            // imagesDirPath + '/a.jpg'.
            String fileName = showDownloadError(path);
            String localPath = AppPreferences.getInstance().getDownloadPosition(
                    AppContext.userId) + "/" + currentFile.pathType + getParentPathPrefix()+imagesDirPath + fileName;
            FileUtils.copyFile(path, localPath);

            File newFile = new File(localPath);
            pendingImageFile = new FileEntity();
            pendingImageFile.path = getParentPathPrefix()+imagesDirPath + fileName;
            pendingImageFile.parentPath = getParentPathPrefix()+imagesDirPath;
            pendingImageFile.pathType = currentFile.pathType;
            pendingImageFile.from = currentFile.from;
            pendingImageFile.prefixNeid = currentFile.prefixNeid;
            pendingImageFile.hash = FileHasher.hashFile(newFile);

            // A missing images folder in the local database only sets a flag here; the upload is
            // started anyway, and the folder listing is requested after the upload reports state
            // 16.
            if (FileEntity.findByPath(pendingImageFile.parentPath, currentFile.pathType,
                    currentFile.from, currentFile.prefixNeid) == null) {// 检查文件夹是否存在
                imagesFolderMissing = true;
            }
            AppContext.getInstance().uploadFile(pendingImageFile);
        } else if (requestCode == requestPickSpace) {
            if (data == null)
                return;
            targetSpace = (FileEntity) data.getSerializableExtra(AppConstants.selectedImageKey);
            // Copying needs both folders on the server. With the top images folder and the
            // per-note folder both known locally, the file is copied at once; with only the top
            // folder, the per-note folder is created first; with neither, the top folder is
            // created under parentFolder. onCreateFolderSucceeded continues the chain.
            FileEntity imagesFolder = FileEntity.findByPath(getParentPathPrefix()+"/" + IMAGES_FOLDER_NAME,
                    currentFile.pathType, currentFile.from, currentFile.prefixNeid);
            if (imagesFolder != null) {// 检查文件夹是否存在，不存在就创建，存在就复制
                FileEntity oldInDb = FileEntity.findByPath(getParentPathPrefix()+imagesDirPath,
                        currentFile.pathType, currentFile.from, currentFile.prefixNeid);
                if (oldInDb != null) {
                    ArrayList<FileEntity> list = new ArrayList<>();
                    list.add(targetSpace);
                    fileOperator.copyFiles(list, oldInDb, true, false);
                } else {
                    fileOperator.createFolderOnServer(imagesFolder,
                            noteName + " " + "images", false);
                }
            } else {
                fileOperator.createFolderOnServer(parentFolder, IMAGES_FOLDER_NAME, false);
            }
            // The placeholder is inserted at once, before any folder or copy work finishes;
            // onCopyFilesSucceeded fills it later.
            photoButton.setEnabled(false);
            editor.insertImage("IMAGE_" + editor.getNextImageSuffix(), "./loading.gif", "", "exampledrive photo");
            editor.refreshAfterInsert();
        }
    }

    private String showDownloadError(String path) {
        // Returns the last path segment with its leading slash, so '/a/b/c.note' gives '/c.note'.
        // The path must contain a slash: with none, lastIndexOf gives -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int index=path.lastIndexOf("/");
        return path.substring(index);
    }

    @Override
    public void onStateChanged(TaskInfo ti) {
        super.onStateChanged(ti);
        // There is nothing to match until a local image upload has been started.
        if(pendingImageFile == null){
            return;
        }
        // Folder tasks are ignored here. Only the remaining types are matched against the
        // pending image and the note.
        if (ti.isFolderTask == 1){
            return;
        }
        String localDir = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
        // Task paths are compared after stripping the download root, against '/' + pathType +
        // path, which matches how local paths are built in this class. An upload of the pending
        // image goes to handleImageTask, an upload of the note itself goes to handleTaskStatus,
        // and anything else is ignored.
        String filePath = "/" + pendingImageFile.pathType+pendingImageFile.path;
        if (ti.localPath.substring(localDir.length()).equals(filePath)
                && ti.direction.equals(TaskInfo.Direction.U.toString())) {
            handleImageTask(ti);
        } else {
            filePath = "/" + currentFile.pathType+currentFile.path;
            if (ti.localPath.substring(localDir.length()).equals(filePath) 
                    && ti.direction.equals(TaskInfo.Direction.U.toString())) {
                handleTaskStatus(ti);
            }
        }
    }

    private void handleTaskStatus(TaskInfo ti) {
        // Only state 64 matters here: it marks the note as unsaved again and re-enables the save
        // button.
        if (ti.state == 64) {
            hasUnsavedChanges = true;
            saveButton.setEnabled(true);
        }
    }

    private void loadNoteImage(final FileEntity fileEntity) {
        // With a cached copy, the image is shown from the local file right away; otherwise a
        // thumbnail is loaded and the placeholder is filled in the callback. Either way, the
        // placeholder with the current suffix is updated, then the suffix is advanced and the
        // photo button is enabled again.
        String localDir = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
        String local = "";
        if (fileEntity != null) {
            local = localDir + "/" + fileEntity.pathType + fileEntity.path;
        }
        File cacheFile = new File(local);
        if (cacheFile.exists() && cacheFile.isFile()) {//查看本地缓存中是否存在该文件
            String src = "file://" + local;
            int tag = editor.getNextImageSuffix();
            // Metadata attached to the image element: '&'-joined key=value pairs with fixed type
            // and root, followed by the entity's path, path type, neid, from, prefix neid, hash
            // and rev.
            String arguments =
                    "type=pic&root=databox&path=" + fileEntity.path + "&path_type=" + fileEntity.pathType + "&neid=" + fileEntity.neid + "&from=" + fileEntity.from
                            + "&prefix_neid=" + fileEntity.prefixNeid + "&hash=" + fileEntity.hash + "&rev=" + fileEntity.rev;
            editor.updateImage("IMAGE_" + tag, src, arguments);
            // Pre-increment: the updated placeholder used tag, and the next insert uses tag + 1.
            // For example, IMAGE_3 is filled and the next placeholder becomes IMAGE_4.
            editor.setNextImageSuffix(++tag);
            photoButton.setEnabled(true);
        } else {
            // The callback receives a result code and a tag; on success the tag becomes the image
            // source, and the drawable itself is not used.
            ImageLoader.loadThumbnail(this, fileEntity, 4, editor, new ImageLoader.DrawableCallback() {
                @Override
                public void onDrawableLoaded(int rc, String tag, Drawable drawable) {
                    // Holding the editor's monitor keeps two callbacks in this block from
                    // interleaving the read and the increment of the suffix.
                    synchronized (editor) {
                        int tag1 = editor.getNextImageSuffix();
                        String arguments =
                                "type=pic&root=databox&path=" + fileEntity.path + "&path_type=" + fileEntity.pathType + "&neid=" + fileEntity.neid + "&from="
                                        + fileEntity.from + "&prefix_neid=" + fileEntity.prefixNeid + "&hash=" + fileEntity.hash + "&rev=" + fileEntity.rev;
                        if (rc == AppConstants.imageLoadSuccess) {
                            editor.updateImage("IMAGE_" + tag1, tag, arguments);
                        } else {
                            // On failure, the placeholder shows the failed-image picture but still
                            // gets the metadata, and the suffix still advances.
                            editor.updateImage("IMAGE_" + tag1, "./loading_image_failed.png", arguments);
                        }
                        editor.setNextImageSuffix(++tag1);
                        photoButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**处理笔记图片上传任务的状态*/
    private void handleImageTask(TaskInfo ti) {
        // State 64 on the image upload: the placeholder is swapped for the failed-image picture
        // with no metadata, the suffix advances and the photo button is enabled again, all posted
        // to the UI thread.
        if (ti.state == 64) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int tag = editor.getNextImageSuffix();
                    editor.updateImage("IMAGE_" + tag, "./loading_image_failed.png", "");
                    editor.setNextImageSuffix(++tag);
                    photoButton.setEnabled(true);
                }
            });
            return;
        }
        // Any state other than 64 or 16 leaves the placeholder pending.
        if (ti.state != 16) {
            return;
        }
        // After state 16, the uploaded file is listed and the first entry fills the placeholder. A
        // non-200 reply only re-enables the photo button and leaves the placeholder in place.
        AsyncOperationEngine.execute(new FileListTask(pendingImageFile, 0, 10, "", "", false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> file) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    FileEntity uploadedFile = file.get(0);
                    loadNoteImage(uploadedFile);
                } else {
                    photoButton.setEnabled(true);
                }
            }
        }));
        // The folder listing is requested only when the images folder was missing from the
        // database at upload time.
        if (imagesFolderMissing) {
            FileEntity file = new FileEntity();
            file.path = getParentPathPrefix()+"/" + IMAGES_FOLDER_NAME;
            file.pathType = currentFile.pathType;
            file.from = currentFile.from;
            file.prefixNeid = currentFile.prefixNeid;
            AsyncOperationEngine.execute(new FileListTask(file, -1, -1, "", "", false, new FileListTask.FileListCallback() {
                @Override
                public void onResult(int statusCode, List<FileEntity> file) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        imagesFolderMissing = false;
                    }
                }
            }));
        }
    }
//根目录返回空字符串，否则返回父目录路径
    private String getParentPathPrefix(){
        // Keeps joined paths free of a double slash: a parentPath of '/work' gives '/work/...',
        // while a note in the root gives '/...'.
        return currentFile.parentPath.equals("/")?"":currentFile.parentPath;
    }
    @Override
    public void progressException(final String message) {
        // Shows the error message in the inherited download dialog, posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDialog.showError(message);
            }
        });
    }

    @Override
    protected void onFileCovered() {
        // After the base handling, confirms the upload with a toast and a dialog update, then
        // closes the screen only if the exit dialog asked to save and leave.
        super.onFileCovered();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppContext.getInstance().showToast(R.string.save_file_upload_success, Toast.LENGTH_LONG);
                updateDownloadDialog(true);
                if(finishAfterSave){
                    finish();
                }
            }
        });
    }

}
