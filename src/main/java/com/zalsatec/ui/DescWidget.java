/*
 * Builds and drives a details panel for one selected file or folder inside MainActivity. It
 * inflates a tablet or phone layout and wires its buttons to activity operations: open, download,
 * rename, delete, share, comment and attention. The current item is kept in mFileInfo, which
 * setInfo sets and which every click handler and redraw reads. setInfo defers drawing through a
 * Handler that waits until the name view has a width. drawInfo then fills texts and icons, shows
 * either the folder or the file button group, and calls setAttention and resetStatus, which set
 * labels and enabled states from the item's permissions, sync status and the activity's connection
 * state.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

/**
 * Until setInfo stores an item, every click handler finds mFileInfo null and does nothing, except
 * delete, which still opens a confirmation whose OK then does nothing.
 */
public class DescWidget {

    private static final String TAG = "DescActivity";

    private static final boolean mDebug = false;

    private TextView mFileNameTxt = null;

    private TextView mFileInfoTxt = null;

    private Button mBackBtn = null;

    private Params mParams = null;

    /**
     * Owning activity; supplies the inflater, strings, connection state and every file operation
     * the buttons trigger.
     */
    private MainActivity mActivity = null;

    private View mView = null;

    private View mTopView = null;

    /**
     * Folder-only button group; drawInfo makes exactly one of mDirView and mFileView visible.
     */
    private View mDirView = null;

    private View mFileView = null;

    private TextView mDescTxt = null;

    private Button mOpenFileBtn = null;
    private Button mRenameFileBtn = null;
    private Button mDeleteFileBtn = null;
    private Button mShareFileBtn = null;
    private Button mAttentionFileBtn = null;
    private Button mCommentFileBtn = null;
    private ImageView mFileImg = null;

    private ImageView mAttentionImg = null;
    private ImageView mStatusImg = null;

    private Button mDeleteDirBtn = null;
    private Button mRenameDirBtn = null;
    private Button mAttentionDirBtn = null;

    /**
     * Item currently shown; replaced by setInfo, renamed in place by resetName, and read by the
     * handler when its message runs rather than when it was posted.
     */
    private FileInfo mFileInfo = null;

    public DescWidget(MainActivity activity, Params params) {
        mActivity = activity;
        mParams = params;

        // The same tablet check picks the layout here, hides the back button below, and changes
        // how setInfo and doBack behave.
        LayoutInflater mInflater = mActivity.getLayoutInflater();

        if (Tools.isPad(mActivity)) {
            mView = mInflater.inflate(R.layout.desc_pad, null);
        } else {
            mView = mInflater.inflate(R.layout.desc, null);
        }

        mDirView = mView.findViewById(R.id.layout_dir);
        mFileView = mView.findViewById(R.id.layout_file);
        mDescTxt = (TextView) mView.findViewById(R.id.txt_desc);
        mFileNameTxt = (TextView) mView.findViewById(R.id.file_name);
        // Asks for a layout pass so the name view gets a measured width, which the handler waits
        // for before drawing.
        mFileNameTxt.requestLayout();
        mFileInfoTxt = (TextView) mView.findViewById(R.id.file_info);

        // Both loaders look buttons up by id in mView, so they must run after inflation.
        loadDirBtn();
        loadFileBtn();

        mBackBtn = (Button) mView.findViewById(R.id.btn_desc_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setVisibility(View.GONE);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mFileImg = (ImageView) mView.findViewById(R.id.file_img);
        mStatusImg = (ImageView) mView.findViewById(R.id.file_status);
        mAttentionImg = (ImageView) mView.findViewById(R.id.attention_status);
        mAttentionImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doAttention();
            }
        });

    }

    /**
     * Binds the file-group buttons; each handler reads mFileInfo at click time, so it acts on
     * whatever item setInfo last stored.
     */
    private void loadFileBtn() {
        mOpenFileBtn = (Button) mView.findViewById(R.id.btn_open_file);
        mOpenFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileInfo != null) {
                    // When the activity returns a task for this item, no download is started here:
                    // type 2 only shows a waiting message, and any other type opens the local copy
                    // only at sync status 3.
                    Task task = mActivity.getTransportTask(mFileInfo);
                    if (task != null) {
                        if (task.getType() == 2) {
                            // If transportDlgShow returns true, no extra info dialog is shown.
                            if (!mActivity.transportDlgShow()) {
                                Tools.showDialog(mActivity, mActivity.getString(R.string.info),
                                        mActivity.getString(R.string.open_tmp_wait));
                            }
                        } else {
                            if (mFileInfo.getSyncStatus() == 3) {
                                // The local path is the user directory, then the item id, a slash
                                // and the name, concatenated; id 42 and name a.txt give userDir +
                                // "42/a.txt". showSelectDlg and the branch below build the same
                                // path.
                                String filePath = Tools.getUserDir(mParams) + mFileInfo.getId()
                                        + "/" + mFileInfo.getName();
                                mActivity.openFile(filePath);
                            } else {
                                Tools.showDialog(mActivity, mActivity.getString(R.string.info),
                                        mActivity.getString(R.string.open_attention_wait));
                            }
                        }
                    } else {
                        // With no task, status 4 or 3 opens the local copy, 2 asks whether to
                        // refresh or open locally, 1 downloads with a first flag of false, and any
                        // other status, including 0, downloads with true.
                        if (mFileInfo.getSyncStatus() == 4
                                || mFileInfo.getSyncStatus() == 3) {
                            String filePath = Tools.getUserDir(mParams) + mFileInfo.getId() + "/"
                                    + mFileInfo.getName();
                            mActivity.openFile(filePath);
                        } else if (mFileInfo.getSyncStatus() == 2) {
                            showSelectDlg();
                        } else if (mFileInfo.getSyncStatus() == 1) {
                            mActivity.downloadFile(mFileInfo, false, true,
                                    true, true);
                        } else {
                            mActivity.downloadFile(mFileInfo, true, true,
                                    true, true);
                        }
                    }
                }
            }
        });

        mAttentionFileBtn = (Button) mView.findViewById(R.id.btn_attention_file);
        mAttentionFileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doAttention();
            }
        });

        mRenameFileBtn = (Button) mView.findViewById(R.id.btn_rename_file);
        mRenameFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileInfo != null) {
                    // Passes isDir so one rename dialog serves files and folders; the folder
                    // rename button makes the identical call.
                    mActivity.showRename(mFileInfo.isDir(), mFileInfo.getId(), mFileInfo.getName());
                }
            }
        });

        mDeleteFileBtn = (Button) mView.findViewById(R.id.btn_delete_file);
        mDeleteFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation appears even when mFileInfo is null; its OK handler does the
                // null check.
                showConfirmDlg();
            }
        });

        mShareFileBtn = (Button) mView.findViewById(R.id.btn_share_file);
        mShareFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileInfo != null) {
                    mActivity.showShare(mFileInfo.getId(), mFileInfo.getName());
                }
            }
        });

        mCommentFileBtn = (Button) mView.findViewById(R.id.btn_comment_file);
        mCommentFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileInfo != null) {
                    mActivity.showComment(mFileInfo.getId());
                }
            }
        });
    }

    /**
     * Binds the folder-group buttons; attention, rename and delete behave the same as their file
     * counterparts.
     */
    private void loadDirBtn() {
        mAttentionDirBtn = (Button) mView.findViewById(R.id.btn_attention_dir);
        mAttentionDirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doAttention();
            }
        });

        mRenameDirBtn = (Button) mView.findViewById(R.id.btn_rename_dir);
        mRenameDirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFileInfo != null) {
                    mActivity.showRename(mFileInfo.isDir(), mFileInfo.getId(), mFileInfo.getName());
                }
            }
        });

        mDeleteDirBtn = (Button) mView.findViewById(R.id.btn_delete_dir);
        mDeleteDirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDlg();
            }
        });
    }

    public View getView() {
        return mView;
    }

    /**
     * Stores the item and schedules drawing; passing null clears mFileInfo, so later clicks do
     * nothing, but leaves the old texts and icons on screen.
     */
    public void setInfo(FileInfo fileInfo) {
        // On a tablet, the first non-null item after an empty state is drawn at once, and the
        // handler draws it again once the name view has a width.
        if (mFileInfo == null) {
            if (Tools.isPad(mActivity)) {
                if (fileInfo != null) {
                    drawInfo(fileInfo);
                }
            }
        }

        mFileInfo = fileInfo;
        if (mFileInfo != null) {

            // Phones blank the name, description and icons first, so the previous item is not
            // visible while the handler waits for layout.
            if (!Tools.isPad(mActivity)) {
                mFileNameTxt.setText("");
                mDescTxt.setText("");
                mStatusImg.setImageResource(R.drawable.img_none);
                mFileImg.setImageResource(R.drawable.img_none);
            }
            // Drawing is deferred to the handler, which checks the name view's width before
            // calling drawInfo.
            mHandler.sendMessage(mHandler.obtainMessage(0));
        }
    }

    // Waits until the name view has been laid out before drawing the info
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Zero width means the view is not laid out yet, so the handler re-posts itself every
            // 100 ms with no retry limit until a width appears.
            if (mFileNameTxt.getWidth() == 0) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 100);
            } else {
                // Draws mFileInfo as it is when the message runs, so several quick setInfo calls
                // end with the latest item drawn, possibly more than once.
                drawInfo(mFileInfo);
            }
        }
    };

    /**
     * Null input draws nothing. Transfer status outranks sync status for the status icon: transfer
     * 2 or 5 gives the prepare icon and 3 the running icon; only otherwise does sync status choose
     * new for 3, old for 1 or 2 (a different icon when disconnected), deleted for 4, or none.
     */
    private void drawInfo(FileInfo fileInfo) {
        if (fileInfo != null) {

            if (fileInfo.getTransStatus() == 2
                    || fileInfo.getTransStatus() == 5) {
                mStatusImg.setImageResource(R.drawable.status_prepare);
            } else if (fileInfo.getTransStatus() == 3) {
                mStatusImg.setImageResource(R.drawable.status_running);
            } else {
                if (fileInfo.getSyncStatus() == 3) {
                    mStatusImg.setImageResource(R.drawable.status_new);
                } else if (fileInfo.getSyncStatus() == 1
                        || fileInfo.getSyncStatus() == 2) {
                    if (mActivity.isConnected()) {
                        mStatusImg.setImageResource(R.drawable.status_old);
                    } else {
                        mStatusImg.setImageResource(R.drawable.status_old_dis);
                    }
                } else if (fileInfo.getSyncStatus() == 4) {
                    mStatusImg.setImageResource(R.drawable.status_deleted);
                } else {
                    mStatusImg.setImageResource(R.drawable.img_none);
                }
            }

            // The name goes through Tools.setText, while the description view gets the raw name.
            Tools.setText(mFileNameTxt, fileInfo.getName(), false);
            mDescTxt.setText(fileInfo.getName());

            // Folders get an empty info line and the folder group; files get the deleted message
            // at status 4 or the item's description, the file group, and an icon chosen from the
            // file name.
            if (fileInfo.isDir()) {
                mFileInfoTxt.setText("");
                mFileView.setVisibility(View.GONE);
                mDirView.setVisibility(View.VISIBLE);
                mFileImg.setImageResource(R.drawable.img_folder);
            } else {
                if (fileInfo.getSyncStatus() == 4) {
                    mFileInfoTxt.setText(mActivity.getString(R.string.status_file_deleted));
                } else {
                    mFileInfoTxt.setText(fileInfo.getDesc(mActivity));
                }

                mFileView.setVisibility(View.VISIBLE);
                mDirView.setVisibility(View.GONE);
                mFileImg.setImageResource(Tools.getRes(fileInfo.getName(), false));

            }
            // Both calls read mFileInfo, not the parameter; in the tablet first draw from setInfo,
            // mFileInfo is still null, so they change nothing until the handler's later draw.
            setAttention();
            resetStatus();
        }
    }

    /**
     * Any non-zero sync status labels both attention buttons for removal with the attention icon;
     * status 0 labels them for adding and picks the icon by canDownload.
     */
    private void setAttention() {
        if (mFileInfo != null) {
            if (mFileInfo.getSyncStatus() != 0) {
                mAttentionFileBtn.setText(R.string.file_dis_attention);
                mAttentionDirBtn.setText(R.string.file_dis_attention);
                mAttentionImg.setImageResource(R.drawable.img_attention);
            } else {
                mAttentionFileBtn.setText(R.string.file_attention);
                mAttentionDirBtn.setText(R.string.file_attention);
                if (mFileInfo.canDownload()) {
                    mAttentionImg.setImageResource(R.drawable.img_dis_attention);
                } else {
                    mAttentionImg.setImageResource(R.drawable.img_attention_disable);
                }
            }
        }
    }

    /**
     * Returns true in every case; phones call returnDisk and tablets call showHelpWidget.
     */
    public boolean doBack() {

        if (!Tools.isPad(mActivity)) {
            mActivity.returnDisk();
        } else {
            mActivity.showHelpWidget();
        }
        return true;
    }

    /**
     * Builds a new dialog on each call; OK reads mFileInfo when pressed, so it deletes whatever
     * item is current then, using deleteDir or deleteFile by isDir.
     */
    public void showConfirmDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.info));
        builder.setMessage(mActivity.getString(R.string.file_delete_or_not));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mFileInfo != null) {
                    if (mFileInfo.isDir()) {
                        mActivity.deleteDir(mFileInfo);
                    } else {
                        mActivity.deleteFile(mFileInfo);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Redraws the current item immediately, without the layout wait setInfo uses.
     */
    public void redrawInfo() {
        drawInfo(mFileInfo);
    }

    /**
     * Toggles attention by sync status: 0 adds the item, any other value removes it.
     */
    private void doAttention() {
        if (mFileInfo != null) {
            if (mFileInfo.getSyncStatus() == 0) {
                mActivity.addAttentionFile(mFileInfo);
            } else {
                mActivity.removeAttentionFile(mFileInfo);
                // After a removal, the panel leaves through doBack when offline or when the
                // activity reports the attention page; on a tablet on that page,
                // returnAttentionRoot runs first.
                if (!mActivity.isConnected()) {
                    doBack();
                } else {
                    if (Tools.isPad(mActivity) && mActivity.isAttentionPage()) {
                        mActivity.returnAttentionRoot();
                    }

                    if (mActivity.isAttentionPage()) {
                        doBack();
                    }
                }
            }
            Log.d(TAG, "DescWidget doAttention()");
            // Labels and enabled states are refreshed from mFileInfo, whose status is whatever the
            // activity call has left in it.
            setAttention();
            resetStatus();
        }
    }

    /**
     * Only reached from the open button at sync status 2 with no task. The positive choice
     * downloads with the same flags as the status-1 case; the negative choice opens the local copy
     * at the usual path.
     */
    private void showSelectDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.info));
        builder.setMessage(mActivity.getString(R.string.file_update_or_not));
        builder.setPositiveButton(R.string.file_update_from_server,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.downloadFile(mFileInfo, false, true,
                                true, true);
                    }
                });
        builder.setNegativeButton(R.string.file_open_local, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filePath = Tools.getUserDir(mParams) + mFileInfo.getId() + "/"
                        + mFileInfo.getName();
                mActivity.openFile(filePath);
            }
        });
        builder.show();
    }

    /**
     * Leaves every button unchanged when no item is set.
     */
    public void resetStatus() {
        if (mFileInfo != null) {
            // Online, each button follows the matching FileInfo permission; canDownload controls
            // open, both attention buttons and share.
            if (mActivity.isConnected()) {
                if (mFileInfo.canDownload()) {
                    mOpenFileBtn.setEnabled(true);
                    mAttentionFileBtn.setEnabled(true);
                    mAttentionDirBtn.setEnabled(true);
                    mShareFileBtn.setEnabled(true);
                } else {
                    mOpenFileBtn.setEnabled(false);
                    mAttentionFileBtn.setEnabled(false);
                    mAttentionDirBtn.setEnabled(false);
                    mShareFileBtn.setEnabled(false);
                }
                if (mFileInfo.canRename()) {
                    mRenameFileBtn.setEnabled(true);
                } else {
                    mRenameFileBtn.setEnabled(false);
                }
                // Share was already set from canDownload; this second setting means canLink
                // decides its final state.
                if (mFileInfo.canLink()) {
                    mShareFileBtn.setEnabled(true);
                } else {
                    mShareFileBtn.setEnabled(false);
                }
                if (mFileInfo.canDelete()) {
                    mDeleteFileBtn.setEnabled(true);
                } else {
                    mDeleteFileBtn.setEnabled(false);
                }
                if (mFileInfo.canComment()) {
                    mCommentFileBtn.setEnabled(true);
                } else {
                    mCommentFileBtn.setEnabled(false);
                }
                if (mFileInfo.canRename()) {
                    mRenameDirBtn.setEnabled(true);
                } else {
                    mRenameDirBtn.setEnabled(false);
                }
                if (mFileInfo.canDelete()) {
                    mDeleteDirBtn.setEnabled(true);
                } else {
                    mDeleteDirBtn.setEnabled(false);
                }
                // Sync status 4 then overrides the permissions and disables rename, delete,
                // comment and share in both groups, while open and attention keep their earlier
                // state.
                if (mFileInfo.getSyncStatus() == 4) {
                    mRenameDirBtn.setEnabled(false);
                    mDeleteDirBtn.setEnabled(false);
                    mRenameFileBtn.setEnabled(false);
                    mDeleteFileBtn.setEnabled(false);
                    mCommentFileBtn.setEnabled(false);
                    mShareFileBtn.setEnabled(false);
                }
            } else {
                // Offline, open is enabled only at sync status 3, the edit, share and comment
                // buttons are disabled, and the attention buttons keep their last state.
                if (mFileInfo != null && mFileInfo.getSyncStatus() == 3) {
                    mOpenFileBtn.setEnabled(true);
                } else {
                    mOpenFileBtn.setEnabled(false);
                }
                mRenameFileBtn.setEnabled(false);
                mDeleteFileBtn.setEnabled(false);
                mShareFileBtn.setEnabled(false);
                mCommentFileBtn.setEnabled(false);
                mRenameDirBtn.setEnabled(false);
                mDeleteDirBtn.setEnabled(false);
            }
        }
    }

    public FileInfo getInfo() {
        return mFileInfo;
    }

    /**
     * Applies a rename only when fileId matches the shown item; null arguments or another id are
     * ignored. It changes the shared FileInfo object in place and redraws immediately.
     */
    public void resetName(String fileId, String newName) {
        if (fileId != null && newName != null) {
            Log.d(TAG, "resetName " + fileId + ", " + newName);
            if (mFileInfo != null && fileId.equals(mFileInfo.getId())) {
                mFileInfo.setName(newName);
                drawInfo(mFileInfo);
            }

        }

    }

}
