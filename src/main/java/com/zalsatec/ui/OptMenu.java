/*
 * Builds a pop-up action menu for one file or folder entry and sends the chosen action back to
 * MainActivity. Which actions appear depends on whether the entry is a directory, its permission
 * flags, its sync status and whether the activity reports a connection. The entry is kept in
 * mFileInfo and shared by every click handler, so each handler acts on the entry from the latest
 * showEditMenu call. Opening can show a wait message, start a download with different flags, ask
 * whether to update or use the local copy, or open the local copy directly. Deleting always goes
 * through a confirmation dialog first.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public class OptMenu {
	private static final boolean mDebug = false;
	private static final String TAG = "OptMenu";
	/**
	 * Label buffer reused across calls. Its six slots match the most labels the file branch can
	 * add (open, attention, share, rename, delete, comment). Entries past opt may remain from
	 * earlier calls, but only the first opt are used.
	 */
	private CharSequence[] mMenuItem = new CharSequence[6];
	private FileInfo mFileInfo = null;
	private MainActivity mActivity = null;
	private Params mParams = null;
	
	public OptMenu(MainActivity activity, Params params) {
		mActivity = activity;
		mParams = params;
	}
	
	public void showEditMenu(FileInfo fileInfo) {
		// The click handlers run after this method returns, so they read the entry from this
		// field.
		mFileInfo = fileInfo;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mFileInfo.getName());
		builder.setNegativeButton(R.string.cancel,null);
		int opt = 0;
		
		if (mFileInfo.isDir()) {
			if (mFileInfo.canDownload()) {
				// A nonzero sync status shows the remove-attention label and 0 shows the add
				// label. doMenuAttention tests the same status, so the label and the action always
				// agree.
				if (mFileInfo.getSyncStatus() != 0)
					mMenuItem[opt++] = mActivity.getString(R.string.file_dis_attention);
				else
					mMenuItem[opt++] = mActivity.getString(R.string.file_attention);
			}
			
			// Rename and delete are offered only when the status is not 4 and a connection exists.
			// Otherwise only the download-based entries can appear.
			if (mFileInfo.getSyncStatus() != 4 && mActivity.isConnected()) {
				if (mFileInfo.canRename())
					mMenuItem[opt++] = mActivity.getString(R.string.file_rename);
				
				if (mFileInfo.canDelete())
					mMenuItem[opt++] = mActivity.getString(R.string.file_delete);
			}
		} else {
			if (mFileInfo.canDownload()) {
				mMenuItem[opt++] = mActivity.getString(R.string.file_open);
				if (mFileInfo.getSyncStatus() != 0)
					mMenuItem[opt++] = mActivity.getString(R.string.file_dis_attention);
				else
					mMenuItem[opt++] = mActivity.getString(R.string.file_attention);
			}
			
			if (mFileInfo.getSyncStatus() != 4 && mActivity.isConnected()) {
				if (mFileInfo.canLink())
					mMenuItem[opt++] = mActivity.getString(R.string.file_share);
				
				if (mFileInfo.canRename()) 
					mMenuItem[opt++] = mActivity.getString(R.string.file_rename);
				
				if (mFileInfo.canDelete()) 
					mMenuItem[opt++] = mActivity.getString(R.string.file_delete);
				
				if (mFileInfo.canComment()) 
					mMenuItem[opt++] = mActivity.getString(R.string.file_comment);
			}
		}
		
		// With no entries, no dialog is shown at all.
		if (opt != 0) {
			// Exact-length copy, because setItems shows every element of the array it is given.
			CharSequence[] menuItem = new CharSequence[opt];
			for (int i=0; i<opt; i++) {
				menuItem[i] = mMenuItem[i];
			}
			
			builder.setItems(menuItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					// Dispatch compares label text rather than index, because positions shift with
					// the conditions above. For example, a file without download rights starts at
					// share. The listener reads mMenuItem, whose first opt entries equal menuItem.
					if (mActivity.getString(R.string.file_delete).equals(mMenuItem[which]))
						doMenuDelete();
					else if (mActivity.getString(R.string.file_rename).equals(mMenuItem[which]))
						doMenuRename();
					else if (mActivity.getString(R.string.file_open).equals(mMenuItem[which]))
						doMenuOpen();
					else if (mActivity.getString(R.string.file_comment).equals(mMenuItem[which]))
						doMenuComment();
					else if (mActivity.getString(R.string.file_share).equals(mMenuItem[which]))
						doMenuShare();
					else if (mActivity.getString(R.string.file_attention).equals(mMenuItem[which]))
						doMenuAttention();
					else if (mActivity.getString(R.string.file_dis_attention).equals(mMenuItem[which]))
						doMenuAttention();
				}	
			});
			builder.show();
		}
	}
	
	private void doMenuShare() {
		mActivity.showShare(mFileInfo.getId(), mFileInfo.getName());
	}
	
	private void doMenuOpen() {
		Task task = null;
		// A transfer task already running for this entry blocks opening. Type 2 gets one wait
		// message, and any other type gets another.
		task = mActivity.getTransportTask(mFileInfo);
		if (task != null) {
			if (task.getType() == 2) {
				Tools.showDialog(mActivity, mActivity.getString(R.string.info), mActivity.getString(R.string.open_tmp_wait));
			} else {
				Tools.showDialog(mActivity, mActivity.getString(R.string.info), mActivity.getString(R.string.open_attention_wait));
			}
		} else {
			// Status 3 or 4 opens the local copy directly, and 2 asks the user. Status 1 calls
			// downloadFile(f, false, …), while 0 and any other value call downloadFile(f, true,
			// …).
			if ((mFileInfo.getSyncStatus() != 4) && (mFileInfo.getSyncStatus() != 3)) {
				if (mFileInfo.getSyncStatus() == 2) {
					showSelectDlg();
				} else if (mFileInfo.getSyncStatus() == 1) {
					mActivity.downloadFile(mFileInfo, false, true, true, true);
				} else {
					mActivity.downloadFile(mFileInfo, true, true, true, true);
				}
			} else {
				// The path is user dir + id + "/" + name, so id 42 and name a.txt give
				// <userdir>42/a.txt. showSelectDlg builds the same path, so the two must change
				// together.
				String path = Tools.getUserDir(mParams) + mFileInfo.getId() + "/" + mFileInfo.getName();
				mActivity.openFile(path);
			}
		}
	}
	
	private void doMenuDelete() {
		showConfirmDlg();
	}
	
	private void doMenuAttention() {
		if (mFileInfo.getSyncStatus() == 0)
			mActivity.addAttentionFile(mFileInfo);
		else
			mActivity.removeAttentionFile(mFileInfo);
	}
	
	private void doMenuRename() {
		mActivity.showRename(mFileInfo.isDir(), mFileInfo.getId(), mFileInfo.getName());
	}
	
	private void doMenuComment() {
		mActivity.showComment(mFileInfo.getId());
	}
	
	public void showConfirmDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.info));		
		builder.setMessage(mActivity.getString(R.string.file_delete_or_not));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete method is chosen when OK is pressed, from the entry held at that
				// moment.
				if (mFileInfo.isDir())
					mActivity.deleteDir(mFileInfo);
				else
					mActivity.deleteFile(mFileInfo);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();  
	}
	
	/**
	 * "Update from server" downloads with the same flags as status 1, and "open local" opens the
	 * same path as doMenuOpen.
	 */
	private void showSelectDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.info));		
		builder.setMessage(mActivity.getString(R.string.file_update_or_not));
		builder.setPositiveButton(R.string.file_update_from_server, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mActivity.downloadFile(mFileInfo, false, true, true, true);
			}
		});
		builder.setNegativeButton(R.string.file_open_local, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String path = Tools.getUserDir(mParams) + mFileInfo.getId() + "/" + mFileInfo.getName();
				mActivity.openFile(path);
			}
		});
		builder.show();
	}
}
