/*
 * The bottom bar of the upload pickers, showing the target folder and an upload button. A tap on
 * the path starts the folder chooser for a result. A tap on the button needs a folder set with
 * setDestFile. In picture mode the bar builds the upload tasks from the checked entries given to
 * setDates, queues them, reports the count, and closes the screen. Otherwise it hands the folder
 * to the listener.
 */
package com.zalsatec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.ChoseUploadPathActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bar under the upload pickers: the target folder (a tap opens the folder chooser, whose
 * answer comes back to the screen's onActivityResult as "box_intent_fileentity") and the upload
 * button. In picture mode the bar queues the checked pictures itself.
 */
public class ChoseUploadPathBar extends LinearLayout implements View.OnClickListener {
    private final TextView pathText;
    private final Button uploadButton;
    private FileEntity destFile;
    private UploadOperationListener listener;
    private boolean picUpload;
    /**
     * Only checked entries are used; the list is the caller's object, not a copy.
     */
    private List<? extends SelectableFile> dates = new ArrayList<SelectableFile>();

    public ChoseUploadPathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_chose_upload_path_bar, this);
        pathText = (TextView) findViewById(R.id.tv_upload_path);
        uploadButton = (Button) findViewById(R.id.btn_upload);
        pathText.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
    }

    public void setDestFile(FileEntity dest) {
        this.destFile = dest;
        // The folder's name is shown, or its path when the name is empty, and "" for null;
        // dest.name must not be null.
        String name = dest == null ? "" : (dest.name.length() > 0 ? dest.name : dest.path);
        pathText.setText(getContext().getString(R.string.upload_path_to, name));
    }

    public void setButtonEnable(boolean enable) {
        uploadButton.setEnabled(enable);
    }

    public void setUploadOperationListenr(UploadOperationListener l) {
        this.listener = l;
    }

    public void setIsPicUpload(boolean picUpload) {
        this.picUpload = picUpload;
    }

    public void setDates(List<? extends SelectableFile> files) {
        this.dates = files;
    }

    @Override
    public void onClick(View v) {
        // The bar must sit in an Activity, or this cast throws.
        Activity activity = (Activity) getContext();
        if (v == pathText) {
            Intent intent = new Intent(activity, ChoseUploadPathActivity.class);
            intent.putExtra("box_intent_chose_new_position", true);
            // The request code is 0; the hosting screen reads the chosen folder in its
            // onActivityResult.
            activity.startActivityForResult(intent, 0);
        } else if (destFile == null) {
            Toast.makeText(activity, R.string.chose_upload_position, Toast.LENGTH_SHORT).show();
        } else if (picUpload) {
            uploadPictures(activity);
        } else if (listener != null) {
            // Upload is called before UploadFinish, both with no check of whether anything was
            // selected.
            listener.Upload(destFile);
            listener.UploadFinish();
        }
    }

    /**
     * Builds one TaskInfo per checked entry, each pointing at the chosen folder. When none is
     * checked it shows a toast and leaves the screen open. Otherwise it queues all tasks at once,
     * reports the count, and finishes with result 1.
     */
    private void uploadPictures(Activity activity) {
        ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
        String prefix = AppPreferences.getInstance().getUploadingPicturePrefix();
        for (SelectableFile f : dates) {
            if (!f.isChecked()) continue;
            TaskInfo task = new TaskInfo();
            // The local path doubles as the task id.
            task.id = f.path;
            task.direction = TaskInfo.Direction.UPLOAD.toString();
            task.localPath = f.path;
            task.remoteUrl = destFile.path;
            task.state = 1;
            task.time = System.currentTimeMillis();
            task.uid = AppContext.userId;
            task.pathType = destFile.pathType;
            task.from = destFile.from;
            task.prefixNeid = destFile.prefixNeid;
            task.neid = destFile.neid;
            String name = new File(f.path).getName();
            // The extension is dropped and the prefix added: with prefix "p_", "IMG_1.jpg" becomes
            // "p_IMG_1". ".nomedia" has its dot at 0, so it keeps the whole name.
            task.uploadName = prefix + (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            tasks.add(task);
        }
        if (tasks.isEmpty()) {
            Toast.makeText(activity, R.string.please_select_an_file, Toast.LENGTH_SHORT).show();
            return;
        }
        TransmissionManager.getInstance().addTasks(tasks);
        // The record type comes from a string resource, and the count is the number of tasks
        // queued.
        MessageUtil.show(activity.getString(R.string.avatar_upload_click_complete_type_pic_video), tasks.size());
        activity.setResult(1);
        activity.finish();
    }

    /** Told when the user asks to upload into the chosen folder. */
    public interface UploadOperationListener {
        void Upload(FileEntity dest);

        void UploadFinish();
    }

    public interface UploadListener extends UploadOperationListener {
    }
}
