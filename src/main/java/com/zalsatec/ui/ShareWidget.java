/*
 * Shows a share form for one file: the share link, the recipient addresses and a message.
 * setFileId shows the file name and asks the activity to create a share. setShareId then fills in
 * the link, clears both inputs and keeps the share id. Later, the OK button passes that id with
 * the addresses and message to sendShare, but only after checkRegular accepts the addresses. Back
 * hides the keyboard and returns to the disk view.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public class ShareWidget {
    private static final String TAG = "ShareActivity";
    private static final boolean mDebug = false;

    private MainActivity mActivity = null;
    private Params mParams = null;

    private View mView = null;
    private Button mBackBtn = null;
    private Button mShareBtn = null;

    private TextView mTitleDesc = null;
    private EditText mEditAddr = null;
    private EditText mEditMail = null;
    private EditText mEditDesc = null;

    private String mShareId = null;
    private View mTopView = null;

    public ShareWidget(MainActivity activity, Params params) {
        mActivity = activity;
        mParams = params;
        mView = mActivity.getLayoutInflater().inflate(R.layout.share, null);

        mEditMail = (EditText) mView.findViewById(R.id.share_edit_mail);

        mEditAddr = (EditText) mView.findViewById(R.id.share_edit_addr);
        mEditDesc = (EditText) mView.findViewById(R.id.share_edit_desc);

        loadTop();

        mTopView = mView.findViewById(R.id.layout_share_top);
        if (Tools.isPad(mActivity)) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
    }

    public View getView() {
        return mView;
    }

    private boolean checkRegular() {
        String email = mEditMail.getText().toString();
        if (email == null || email.equals("")) {
            Tools.showDialog(mActivity,
                    mActivity.getString(R.string.error),
                    mActivity.getString(R.string.share_email_null));
            return false;
        } else if (email.indexOf("@") == -1) {
            Tools.showDialog(mActivity,
                    mActivity.getString(R.string.error),
                    mActivity.getString(R.string.share_email_error));
            return false;
        } else {
            // Each comma-separated address must contain exactly one "@"
            String[] mail = email.split(",");
            for (int i = 0; i < mail.length; i++) {
                if (mail[i].indexOf("@") == -1) {
                    Tools.showDialog(mActivity,
                            mActivity.getString(R.string.error),
                            mActivity.getString(R.string.share_email_error));
                    return false;
                }

                if (mail[i].substring(mail[i].indexOf("@") + 1).indexOf("@") != -1) {
                    Tools.showDialog(mActivity,
                            mActivity.getString(R.string.error),
                            mActivity.getString(R.string.share_email_error));
                    return false;
                }
            }
        }

        return true;
    }

    private void loadTop() {
        mBackBtn = (Button) mView.findViewById(R.id.share_btn_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mTitleDesc = (TextView) mView.findViewById(R.id.txt_share_desc);

        mShareBtn = (Button) mView.findViewById(R.id.share_btn_ok);
        if (Tools.isPad(mActivity)) {
            mShareBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered text is read again after validation and sent unchanged, commas
                // included.
                if (checkRegular()) {
                    String email = mEditMail.getText().toString();
                    String desc = mEditDesc.getText().toString();
                    mActivity.sendShare(mShareId, email, desc);
                }
            }
        });
    }

    public boolean doBack() {
        // Hides the keyboard for both editable fields before leaving. getSystemService may return
        // null, so that step is then skipped.
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditMail.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mEditDesc.getWindowToken(), 0);
        }

        mActivity.returnDisk();
        return true;
    }

    /**
     * This should be called before setShareId: it only requests the share, and the id used by the
     * OK button arrives later through setShareId.
     */
    public void setFileId(String fileid, String filename) {
        mTitleDesc.setText(filename);
        mActivity.createShare(fileid);
    }

    /**
     * Resets the mail and message fields, so text from an earlier share does not carry over to
     * this one.
     */
    public void setShareId(String urls, String shareid) {
        mEditAddr.setText(urls);
        mEditMail.setText("");
        mEditDesc.setText("");
        mShareId = shareid;
    }
}
