/*
 * Binds one transfer TaskInfo to the views of a transfer list row: title, file-type or folder
 * icon, direction label, size progress text, a round progress bar and a selection check box. The
 * constructor looks the child views up once and sets the initialized flag only when it is given a
 * view. bind and every show method do nothing without that flag. bind fills the shared fields,
 * then calls at most one show method, chosen by the task's state code. That method sets the status
 * text, info layout and progress bar look for the state.
 */
package com.zalsatec.view.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.RoundProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskViewHolder {

    public ImageView typeIcon = null;
    public LinearLayout infoLayout = null;
    public TextView titleText;
    public TextView directionText = null;
    public TextView statusText = null;
    public TextView processText = null;
    public RoundProgressBar progressBar;
    public CheckBox selectBox = null;
    /**
     * Stays false when the constructor receives a null view, which turns every later call into a
     * no-op.
     */
    private boolean initialized = false;
    /**
     * Fixed at construction. bind uses it to show the check box in place of the progress bar.
     */
    private boolean selectionMode = false;

    public TaskViewHolder(View view, boolean selectionMode) {
        if (view != null) {
            this.selectionMode = selectionMode;
            titleText = (TextView) view.findViewById(R.id.title);
            progressBar = (RoundProgressBar) view
                    .findViewById(R.id.progress_bar);
            typeIcon = (ImageView) view.findViewById(R.id.type);
            infoLayout = (LinearLayout) view
                    .findViewById(R.id.taskinfo_info_layout);
            directionText = (TextView) view.findViewById(R.id.taskinfo_direction);
            statusText = (TextView) view.findViewById(R.id.taskinfo_status);
            processText = (TextView) view.findViewById(R.id.taskinfo_process);
            selectBox = (CheckBox) view.findViewById(R.id.item_select);
            initialized = true;
        }
    }

    public void bind(TaskInfo task) {
        if (initialized) {
            titleText.setText(task.getDisplayName());
            String extention = FileTypeUtils.getExtension(task.id);

            // The pattern has to cover the whole extension. It matches digit-only extensions with
            // no leading zero, such as "123", and fails for "pdf", "0" or "012". For a match, the
            // icon is looked up from "/" plus the encoded task id instead of from the extension.
            Pattern pattern = Pattern.compile("^[1-9]\\d*");
            Matcher matcher = pattern.matcher(extention);
            int icon;
            if (matcher.matches()) {
                icon = FileUtils.getIconByExtension("/"
                        .concat(StringUtils.encodePath(task.id)));
            } else {
                icon = FileUtils.getIconByExtension(extention);
            }
            // Any non-zero isFolderTask shows the folder icon in place of the extension icon.
            if (task.isFolderTask == 0) {
                typeIcon.setImageResource(icon);
            } else {
                typeIcon.setImageResource(R.drawable.img_folder);
            }
            // 显示上传或下载的状态
            if (task.direction.equals(TaskInfo.Direction.D.toString()))
                directionText.setText(R.string.transport_downloading);
            else
                directionText.setText(R.string.transport_uploading);
            long progress = task.position;
            long max = task.length;
            // 16: completed
            if (task.state == 16) {
                processText.setText(StorageUtil.formatSize(task.length));
            } else {
                processText.setText(StorageUtil.formatSize(task.position) + "/"
                        + StorageUtil.formatSize(task.length));
            }
            progressBar.setMax(100);
            // The multiplication is done in long before dividing, so large sizes do not overflow
            // int. For position 512 and length 2048, the bar gets 512 * 100 / 2048 = 25 of 100. A
            // length of 0 or less shows 0 and avoids dividing by zero.
            if (max > 0) {
                progressBar.setProgress((int) (progress * 100 / max));

            } else {
                progressBar.setProgress(0);
            }
            // 8: paused, 2: waiting, 16: completed, 64: error, 4: in progress
            if (task.state == 8) {
                // A state code that none of these branches lists calls no show method. The status
                // text and info layout then keep whatever an earlier bind of the same view set.
                showPaused();
            } else if (task.state == 2) {
                showWaiting(task);
            } else if (task.state == 16) {
                showCompleted(task);
            } else if (task.state == 64) {
                showError(task);
            } else if (task.state == 4) {
                showRunning();
            }
            // Outside selection mode, completed tasks hide the bar and all others show it. In
            // selection mode the bar is always hidden and the check box shown.
            if (!selectionMode) {
                if (task.state == 16) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

                selectBox.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                selectBox.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showPaused(){
        if (initialized) {
            // The colour is reset here because showError turns this same text view red.
            statusText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.list_txt_color_2));
            statusText.setText(R.string.transport_paused);

            statusText.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);

            progressBar.setStatePaused();
        }
    }

    public void showWaiting(TaskInfo task) {
        if (initialized) {
            statusText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.list_txt_color_2));
            if (task.direction.equals(TaskInfo.Direction.D.toString())) {
                statusText.setText(R.string.transport_download_waiting);
            } else {
                statusText.setText(R.string.transport_upload_waiting);
            }
            infoLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            progressBar.setStateWaiting();
        }
    }

    public void showCompleted(TaskInfo task) {
        if (initialized) {
            String completedTime;
            // When the task has no completion time, it is read from the task stored under this id
            // and uid. If none is found, an empty string is shown.
            if (StringUtils.isEmpty(task.completedTime)) {
                TaskInfo temp = TaskInfo.findById(task.id, task.uid);
                if (temp != null)
                    completedTime = temp.completedTime;
                else
                    completedTime = "";
            } else
                completedTime = task.completedTime;
            // Overwrites the direction label that bind set a moment earlier, so a completed row
            // shows its completion time in that place.
            directionText.setText(completedTime);
            infoLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);

            progressBar.setStateComplete();
        }
    }

    /**
     * Shows the task's own error text in red and hides the size info.
     */
    public void showError(TaskInfo task) {
        if (initialized) {
            statusText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.red));
            statusText.setText(task.error);

            infoLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            progressBar.setStateError();
        }
    }

    /**
     * Leaves the status text colour unchanged, since the status text is hidden in this state.
     */
    public void showRunning() {
        if (initialized) {
            infoLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);

            progressBar.setStateRunning();
        }
    }

}
