/*
 * Shows a name-entry screen used either to create a folder (setNew) or to rename a file or folder
 * (setRename, which pre-fills the old name). One of those two must be called first, because they
 * set the mode fields that the OK handler reads. OK checks the name with checkRegular, returns
 * without a request when a rename leaves the name unchanged, asks for confirmation when a file's
 * extension would change, and then doModify calls the activity. doBack hides the keyboard and
 * returns to the disk screen.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public class EditWidget {

    private static final String TAG = "EditWidget";
    private static final boolean mDebug = false ;
    private Params mParams = null;
    private MainActivity mActivity = null;
    private Button mBackBtn = null;
    private String mParentId = null;
    private View mView = null;
    private View mTopView = null;
    private Button mOKBtn = null;
    private EditText mEditName = null;
    private boolean mIsRename = false;
    private boolean mIsDir = false;
    private String mRenameId = null;
    private TextView mDescEdit = null;
    private String mBaseName = null;

    public EditWidget( MainActivity activity , Params param )
    {
        mActivity = activity ;
        mParams = param ;
        mView = mActivity.getLayoutInflater().inflate(R.layout.edit, null);
        loadTop();
        mDescEdit = (TextView) mView.findViewById( R.id.txt_edit_desc );
        mEditName = (EditText) mView.findViewById( R.id.edit_name );
        mTopView = mView.findViewById( R.id.layout_edit_top );
        if( Tools.isPad( mActivity ) ) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
    }

    /**
     * Returns true only for a non-empty name free of / \ : * ? " < > |; otherwise it shows a
     * folder- or file-specific message and returns false.
     */
    private boolean checkRegular()
    {
        boolean res = false;
        String name = mEditName.getText().toString();
        if( name == null || name.equals("")) {
            if( mIsDir ) {
                Tools.showDialog( mActivity , mActivity.getString( R.string.info ) , mActivity.getString( R.string.edit_dir_null) );
            } else {
                Tools.showDialog(mActivity, mActivity.getString(R.string.info), mActivity.getString(R.string.edit_file_null));
            }
        } else {
            if( name.indexOf("/") == -1 && name.indexOf("\\") == -1 && name.indexOf(":") == -1 && name.indexOf("*") == -1 &&
                    name.indexOf("?") == -1 && name.indexOf("\"") == -1 && name.indexOf("<") == -1 && name.indexOf(">") == -1 &&
                    name.indexOf("|") == -1 ) {
                res = true;
            } else {
                if( mIsDir ) {
                    Tools.showDialog( mActivity , mActivity.getString( R.string.info ) , mActivity.getString( R.string.edit_dir_error) );
                } else {
                    Tools.showDialog(mActivity, mActivity.getString(R.string.info), mActivity.getString(R.string.edit_file_error));
                }
            }
        }
        return res;
    }

    private void loadTop()
    {
        mBackBtn = (Button) mView.findViewById(R.id.edit_btn_return);
        if( Tools.isPad( mActivity ) ) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mOKBtn = (Button) mView.findViewById( R.id.edit_btn_ok );
        if( Tools.isPad( mActivity ) ) {
            mOKBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
        mOKBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( checkRegular() ) {
                    String name = mEditName.getText().toString();
                    if( mIsRename && name != null && name.equals(mBaseName) ) {
                        // name was not modified
                        doBack();
                    } else {
                        // The extension warning applies only to files being renamed; folders and
                        // new folders go straight to doModify.
                        if( mIsRename && extDiff(name, mBaseName) && !mIsDir) {
                            // ext was different
                            showConfirmDlg();
                        } else {
                            doModify();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true if either name is null, if getExt gives null for exactly one name, or if both
     * extensions are non-null and unequal. Two null extensions count as equal.
     */
    private boolean extDiff( String name1, String name2 )
    {
        boolean res = false;
        if( name1 != null && name2 != null ) {
            String ext1 = Tools.getExt(name1);
            String ext2 = Tools.getExt(name2);
            if (ext1 != null || ext2 != null) {
                if (ext1 == null || ext2 == null) {
                    res = true;
                } else if( ext1 != null && !ext1.equals(ext2) ){
                    res = true;
                }
            }
        } else {
            res = true;
        }
        return res;
    }

    /**
     * When not renaming, this always creates a folder under mParentId and passes the sub-account
     * flag. When renaming, mIsDir chooses between the folder and file calls. In both cases it then
     * leaves the screen.
     */
    private void doModify()
    {
        String name = mEditName.getText().toString();
        if( !mIsRename ) {
            mActivity.createDir(mParentId, name, mParams.getRealSubAccount());
        } else {
            if( mIsDir ) {
                mActivity.renameDir(mRenameId, name);
            } else {
                mActivity.renameFile(mRenameId, name);
            }
        }
        doBack();
    }

    public View getView()
    {
        return mView;
    }

    public void setRename( boolean isdir , String fileid , String filename )
    {
        mIsDir = isdir;
        mIsRename = true;
        mDescEdit.setText( mActivity.getString( R.string.disk_title_rename) );
        mRenameId = fileid;
        mEditName.setText( filename );
        // mBaseName is kept for the unchanged-name check and the extension comparison on OK.
        mBaseName = filename;
    }

    /**
     * Focus is cleared and the soft keyboard hidden before switching back, so the keyboard does
     * not stay over the disk screen. It always reports back as handled.
     */
    public boolean doBack()
    {
        mEditName.clearFocus();
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if( imm != null ) {
            imm.hideSoftInputFromWindow(mEditName.getWindowToken(),0);
        }
        mActivity.returnDisk();
        return true;
    }

    /**
     * mBaseName is not reset here, but it is only read when mIsRename is true, which this method
     * turns off.
     */
    public void setNew(String parentid)
    {
        mParentId = parentid;
        mIsDir = true;
        mIsRename = false;
        mEditName.setText("");
        mDescEdit.setText( mActivity.getString( R.string.disk_title_new) );
    }

    /**
     * doModify runs only when OK is pressed; Cancel leaves the edit screen open with the typed
     * name.
     */
    private void showConfirmDlg( )
    {
        AlertDialog.Builder build = new AlertDialog.Builder( mActivity );
        build.setTitle( mActivity.getString( R.string.info) );
        build.setMessage( mActivity.getString( R.string.rename_ext_or_not ) );
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doModify();
            }
        });
        build.setNegativeButton( R.string.cancel , null);
        build.show();
    }
}
