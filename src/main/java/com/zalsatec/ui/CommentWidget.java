/*
 * Shows a file's comments and a form to add one, switching between list mode and add mode through
 * mAddComment. The caller sets the file id with setFileId and asks the activity for comments
 * through listComment. The response text comes back to setList, which parses it into mListComment
 * and redraws. The add button opens the form on its first press; on the second press it validates
 * the text and hands it to the activity. setPage switches the title, the button label and which
 * views are visible.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.CommentInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentWidget {
    private static final String TAG = "CommentWidget";
    /**
     * Largest comment length in characters that checkRegular accepts.
     */
    private static final int MAX_LENGTH = 255;
    private static final boolean mDebug = false;

    private MainActivity mActivity = null;
    private Params mParams = null;
    private View mView = null;
    private View mTopView = null;
    private Button mBackBtn = null;
    private Button mAddBtn = null;
    private TextView mTitleDesc = null;
    private boolean mAddComment = false;
    private String mFileId = null;
    private EditText mEditComment = null;
    private ListView mList = null;
    private MyAdapter mAdapter = null;
    private List<Map<String, Object>> mData = null;
    private View mAddLayout = null;
    private List<CommentInfo> mListComment = new ArrayList<CommentInfo>();
    private TextView mCommentNull = null;

    public CommentWidget(MainActivity aty, Params params) {
        mActivity = aty;
        mParams = params;
        mView = mActivity.getLayoutInflater().inflate(R.layout.comment, null);
        mEditComment = (EditText) mView.findViewById(R.id.edit_comment);
        mAddLayout = mView.findViewById(R.id.comment_add_layout);
        // loadTop and loadList must run before setPage, because it uses mTitleDesc, mAddBtn and
        // mList.
        loadTop();
        loadList();
        mTopView = mView.findViewById(R.id.layout_comment_top);
        if (Tools.isPad(mActivity)) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
        mCommentNull = (TextView) mView.findViewById(R.id.comment_null);
        mCommentNull.setVisibility(View.GONE);
        // mCommentNull is fetched above, since setPage also sets its visibility.
        setPage();
    }

    /**
     * In add mode the empty-list label is always hidden; in list mode it shows only when there are
     * no comments.
     */
    private void setPage() {
        if (mAddComment) {
            mTitleDesc.setText(R.string.comment_add_title);
            mAddBtn.setText(R.string.comment_add_commit);
            mAddLayout.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mCommentNull.setVisibility(View.GONE);
        } else {
            mTitleDesc.setText(R.string.comment_title);
            mAddBtn.setText(R.string.comment_add_publish);
            mAddLayout.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            if (mListComment.size() == 0) {
                mCommentNull.setVisibility(View.VISIBLE);
            } else {
                mCommentNull.setVisibility(View.GONE);
            }
        }
    }

    public View getView() {
        return mView;
    }

    private void loadTop() {
        mBackBtn = (Button) mView.findViewById(R.id.comment_btn_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mTitleDesc = (TextView) mView.findViewById(R.id.txt_comment_desc);

        mAddBtn = (Button) mView.findViewById(R.id.comment_btn_add);
        if (Tools.isPad(mActivity)) {
            mAddBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press clears the editor and enters add mode. The second press submits
                // and returns to the list only if validation passes; otherwise it stays in add
                // mode with the error dialog shown.
                if (!mAddComment) {
                    mEditComment.setText("");
                    mAddComment = true;
                    setPage();
                } else {
                    if (checkRegular()) {
                        addComment();
                        mAddComment = false;
                        setPage();
                    }
                }
            }
        });
    }

    /**
     * In add mode, hides the keyboard and returns to the list without submitting. Otherwise,
     * clears the comments and hands back to the activity. Always returns true.
     */
    public boolean doBack() {
        if (mAddComment) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
            }
            mAddComment = false;
            setPage();
        } else {
            mListComment.clear();
            mActivity.returnDisk();
        }
        return true;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public void listComment() {
        mActivity.listComment(mFileId);
    }

    /**
     * Empty text and text over MAX_LENGTH each show their own error dialog. Example: 255
     * characters pass and 256 are rejected.
     */
    private boolean checkRegular() {
        boolean legal = false;
        String str = mEditComment.getText().toString();
        if (str == null || str.equals("")) {
            Tools.showDialog(mActivity, mActivity.getString(R.string.error),
                    mActivity.getString(R.string.comment_add_null));
        } else if (str.length() > MAX_LENGTH) {
            Tools.showDialog(mActivity, mActivity.getString(R.string.error),
                    mActivity.getString(R.string.comment_add_error));
        } else {
            legal = true;
        }
        return legal;
    }

    /**
     * Sends the current editor text with mFileId; mListComment is not changed here.
     */
    private void addComment() {
        String description = mEditComment.getText().toString();
        mActivity.addComment(mFileId, description);
    }

    /**
     * Builds two fixed maps for mData. mData is read only by the item click size check, while rows
     * come from mListComment.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("desc", "abcd");
        map.put("timestr", "abcd");
        list.add(map);
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("desc", "222");
        map1.put("timestr", "2222");
        list.add(map1);
        return list;
    }

    private void loadList() {
        mList = (ListView) mView.findViewById(R.id.comment_list_data);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (position < mData.size()) {
                }
            }
        });

        mData = getData();
        mAdapter = new MyAdapter(mActivity);
        mList.setAdapter(mAdapter);
    }

    public void setList(String buf) {
        // The cleared list is passed to parseComment, and its return value becomes the shown list.
        mListComment.clear();
        mListComment = ParseJson.parseComment(buf, mListComment);
        mAdapter.notifyDataSetChanged();

        // The empty label is shown only in list mode, matching setPage.
        if (mListComment.size() == 0) {
            if (!mAddComment) {
                mCommentNull.setVisibility(View.VISIBLE);
            } else {
                mCommentNull.setVisibility(View.GONE);
            }
        } else {
            mCommentNull.setVisibility(View.GONE);
        }
    }

    /**
     * Cached row views, stored in each row's tag.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView time;
        public TextView content;
        public ImageView type;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mListComment.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Binds the name, time and content of the comment at this position into the row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            CommentInfo commentInfo = mListComment.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.comment_item, null);

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(commentInfo.mName);
            holder.time.setText(commentInfo.mPostTime);
            holder.content.setText(commentInfo.mContent);
            return convertView;
        }
    }
}
