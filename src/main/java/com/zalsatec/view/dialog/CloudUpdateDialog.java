/*
 * Presents a dialog for one file with three actions, cloud, native and local, each passing its
 * click to a caller-supplied listener and then closing. Callers open it through showForFile, which
 * records the file's key and root, sets the header and decides which rows are enabled. Listeners
 * then read that recorded path back through getCurrentEntity, getCurrentEditFile or
 * getCurrentLocalFile. Every exit, whether a row tap or a cancel, runs resetAndDismiss, so the
 * cloud and native rows start enabled for the next showing.
 */
package com.zalsatec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;

public class CloudUpdateDialog extends Dialog{

  private TextView cloudText;
  private TextView nativeText;

  private TextView localText;
  private TextView updateText;

  private View.OnClickListener cloudListener;
  private View.OnClickListener nativeListener;
  private View.OnClickListener localListener;

  private String currentPath;

  /**
   * The clickable rows; enabling is applied to these layouts, while cloudText and nativeText only
   * carry the matching colour.
   */
  private LinearLayout cloudLayout;
  private LinearLayout nativeLayout;

  private String currentRoot;

  public Context context;
  public CloudUpdateDialog(Context paramContext, int style) {
    super(paramContext, style);
    this.context = paramContext;
    View cloundView = View.inflate(paramContext, R.layout.layout_clouds_native, null);
    updateText = (TextView) cloundView.findViewById(R.id.tv_showupdate);
    cloudLayout = (LinearLayout) cloundView.findViewById(R.id.updatecloud);
    cloudText = (TextView) cloundView.findViewById(R.id.updatecloud_upload);
    cloudLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramAnonymousView) {
        if(cloudListener != null){
          cloudListener.onClick(paramAnonymousView);
        }
        resetAndDismiss();
      }
    });

    nativeLayout = (LinearLayout) cloundView.findViewById(R.id.updatenative);
    nativeText = (TextView) cloundView.findViewById(R.id.updatenative_download);
    nativeLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramAnonymousView) {
        if(nativeListener != null){
          nativeListener.onClick(paramAnonymousView);
        }
        resetAndDismiss();
      }
    });

    localText = (TextView) cloundView.findViewById(R.id.openlocal);
    localText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramAnonymousView) {
        if(localListener != null){
          localListener.onClick(paramAnonymousView);
        }
        resetAndDismiss();
      }
    });
    // A back-key cancel also goes through resetAndDismiss, so the row states are restored however
    // the dialog closes.
    setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface paramAnonymousDialogInterface) {
        resetAndDismiss();
      }
    });
    addContentView(cloundView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setCanceledOnTouchOutside(false);
  }

  public void setCloudListener(View.OnClickListener paramOnClickListener) {
    cloudListener = paramOnClickListener;
  }

  public void setNativeListener(View.OnClickListener paramOnClickListener) {
    nativeListener = paramOnClickListener;
  }

  public void setLocalListener(View.OnClickListener paramOnClickListener) {
    localListener = paramOnClickListener;
  }

  public void setUpdateText(String paramString) {
    updateText.setText(paramString);
  }

  public void setCurrentPath(String path, String root) {
    this.currentPath = path;
    this.currentRoot = root;
  }

  /**
   * Returns null, after a verbose log, when the path is null or empty; otherwise builds a
   * FileEntity from the stored path and root.
   */
  public FileEntity getCurrentEntity() {
    if (!TextUtils.isEmpty(this.currentPath))
      return FileEntity.fromPath(currentPath, currentRoot);
    else
      Log.v("UpdateReplaceWidget", "getCurFileEntity mCurrentPath is null");
    return null;
  }

  /**
   * Same empty-path rule as getCurrentEntity, but the EditFileInfo is built from the path alone,
   * without the root.
   */
  public EditFileInfo getCurrentEditFile() {
    if (!TextUtils.isEmpty(this.currentPath))
      return EditFileInfo.fromPath(this.currentPath);
    else
      Log.v("UpdateReplaceWidget", "getCurEditFile mCurrentPath is null");
    return null;
  }

  /**
   * Resolves against the directory that AppPreferences gives by getDownloadPosition for
   * AppContext.userId, joining root and path with a slash: root "docs" and path "a/b.txt" give the
   * child "docs/a/b.txt". Returns null when no path is set.
   */
  public File getCurrentLocalFile() {
    if (!TextUtils.isEmpty(this.currentPath)) {
      File localFile = new File(AppPreferences.getInstance().getDownloadPosition(
          AppContext.userId), currentRoot + "/" + this.currentPath);
      Log.v("UpdateReplaceWidget", "getCurEditFile mCurrentPath file is null");
      return localFile;
    } else
      Log.v("UpdateReplaceWidget", "getCurEditFile mCurrentPath is null");
    return null;
  }

  /**
   * Enables or disables the cloud row and tints its label with text_enable or text_disenable;
   * setNativeEnabled mirrors this for the native row.
   */
  public void setCloudEnabled(boolean paramBoolean) {
    this.cloudLayout.setEnabled(paramBoolean);
    if (paramBoolean) {
      cloudText.setTextColor(this.context.getResources().getColor(
          R.color.text_enable));

    } else {
      cloudText.setTextColor(this.context.getResources().getColor(
          R.color.text_disenable));
    }
  }

  public void setNativeEnabled(boolean paramBoolean) {
    this.nativeLayout.setEnabled(paramBoolean);
    if (paramBoolean) {
      nativeText.setTextColor(this.context.getResources().getColor(
          R.color.text_enable));

    } else {
      nativeText.setTextColor(this.context.getResources().getColor(
          R.color.text_disenable));
    }
  }

  /**
   * Restores both rows to enabled before dismissing, so a row disabled for one file does not stay
   * disabled when the dialog is reused.
   */
  public void resetAndDismiss() {
    setCloudEnabled(true);
    setNativeEnabled(true);
    dismiss();
  }

  /**
   * uniqueKey and mRoot become the current path and root. fileEntity must not be null.
   */
  public void showForFile(boolean cloudEnabled, boolean nativeEnabled, String headerText, String uniqueKey, String mRoot, FileEntity fileEntity) {

    // a file locked by someone else cannot be updated in the cloud
    if(!fileEntity.isLocked() || fileEntity.isLockedByMe()){
      // Unlocked files, and files locked by the current user, keep whatever cloud state the caller
      // asked for.
      setCloudEnabled(cloudEnabled);
    }else{
      // A file locked by another user forces the cloud row off and shows a short toast, whatever
      // cloudEnabled says.
      Toast.makeText(this.context, R.string.remote_file_locked, Toast.LENGTH_SHORT).show();
      setCloudEnabled(false);
    }

    setUpdateText(headerText);
    // The path is stored before show(), so the listeners fired by a row tap can read it.
    setCurrentPath(uniqueKey,mRoot);
    setNativeEnabled(nativeEnabled);
    show();
  }

}
