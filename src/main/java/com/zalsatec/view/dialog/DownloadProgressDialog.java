/*
 * Shows download progress for a TaskInfo as a bar and a percentage, with cancel and retry actions.
 * The caller sets the task, calls updateProgress to refresh the display, and calls showError to
 * reveal an error message along with the retry control. Retry and cancel both forward to the
 * caller's listener and then reset the view to 0% with the error controls hidden; cancel also
 * dismisses.
 */
package com.zalsatec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.trans.TaskInfo;

public class DownloadProgressDialog extends Dialog {

  private View.OnClickListener cancelListener;
  private View.OnClickListener retryListener;

  private TaskInfo taskInfo;

  private ProgressBar progressBar;
  private TextView percentText;
  private TextView networkErrorText;
  private TextView redownloadText;
  private TextView cancelText;
  private View verticalLine;

  public DownloadProgressDialog(Context context, int theme) {
    super(context, theme);
    View downloadlayout = View.inflate(context, R.layout.layout_download_progress, null);

    progressBar = (ProgressBar) downloadlayout.findViewById(R.id.progress_download);
    progressBar.setMax(100);
    percentText = (TextView) downloadlayout.findViewById(R.id.progre_procent);
    networkErrorText = (TextView) downloadlayout.findViewById(R.id.tv_net_exception);
    redownloadText = (TextView) downloadlayout.findViewById(R.id.tv_redownload);
    cancelText = (TextView) downloadlayout.findViewById(R.id.tv_cancel_download);
    verticalLine = downloadlayout.findViewById(R.id.line_vertical);

    redownloadText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (retryListener != null) {
          retryListener.onClick(v);
        }
        reset();
      }
    });

    cancelText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (cancelListener != null) {
          cancelListener.onClick(v);
        }
        reset();
        dismiss();
      }
    });

    this.addContentView(downloadlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    //屏幕外不可取
    setCanceledOnTouchOutside(false);
    // A back-key cancel is routed through the cancel control, so it runs the same listener, reset
    // and dismiss.
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        cancelText.performClick();
      }
    });

  }

  public void setCancelListener(View.OnClickListener cancel) {
    this.cancelListener = cancel;
  }

  public void setRetryListener(View.OnClickListener retry) {
    this.retryListener = retry;
  }

  public void setTaskInfo(TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  /**
   * With no task set the dialog just closes. Otherwise the bar shows position/length scaled to 100
   * plus one, multiplied in long arithmetic: position 50 of 200 gives 25 + 1 = 26%, and position 0
   * shows 1%. A position equal to the length shows exactly 100%.
   */
  public void updateProgress() {
    if (taskInfo == null) {
      dismiss();
      return;
    }
    if (taskInfo.position != taskInfo.length) {
      int progress = (int) (taskInfo.position * 100L / taskInfo.length) + 1;
      progressBar.setProgress(progress);
      percentText.setText(progress + "%");
    } else {
      progressBar.setProgress(100);
      percentText.setText("100%");
    }
  }

  /**
   * Returns to the starting state: zero progress, retry and its divider removed, and the error
   * text hidden but still taking space.
   */
  public void reset() {
    progressBar.setProgress(0);
    percentText.setText("0%");
    redownloadText.setVisibility(View.GONE);
    verticalLine.setVisibility(View.GONE);
    networkErrorText.setVisibility(View.INVISIBLE);
  }

  public void showError(String message) {
    redownloadText.setVisibility(View.VISIBLE);
    verticalLine.setVisibility(View.VISIBLE);
    networkErrorText.setVisibility(View.VISIBLE);
    networkErrorText.setText(message);
  }
}
