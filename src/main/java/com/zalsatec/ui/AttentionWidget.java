/*
 * Shows a list of followed files taken from an Attention model and lets the user open folders,
 * step back, and in manage mode select entries to drop. The constructor inflates the layout, wires
 * the header buttons and the list, then calls refreshPage to set the header text and button
 * states. mListFile holds the entries currently shown, and mListPath holds the stack of folders
 * opened from the top list. The adapter reads both fields and mIsManage on every redraw, so each
 * change to them is followed by notifyDataSetChanged. Many public methods pass straight through to
 * the Attention model, and selection counts go to the activity through setAttentionBottom.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class AttentionWidget {
    private static final String TAG = "AttentionWidget";
    private static final boolean mDebug = false;

    private ListView mList = null;
    private MyAdapter mAdapter = null;
    private MainActivity mActivity = null;
    private View mView = null;
    private Params mParams = null;
    private Button mBackBtn = null;
    private Attention mAttention = null;
    private List<FileInfo> mListFile = null;

    /**
     * Breadcrumb stack of opened folders. When it is empty, the top attention list is shown;
     * otherwise the last element is the folder whose sub-list is in mListFile.
     */
    private List<FileInfo> mListPath = new ArrayList<FileInfo>();
    /**
     * Manage mode shows checkboxes, hides the per-row remove icon, and makes a row click toggle
     * selection instead of opening the entry.
     */
    private boolean mIsManage = false;
    private Button mManageBtn = null;
    private TextView mTitleDesc = null;
    private TextView mDescTxt1 = null;
    private TextView mDescTxt2 = null;
    private FileInfo mFileInfo = null;
    private View mTopView = null;
    private OptMenu mMenu = null;

    public AttentionWidget(MainActivity aty, Params params) {
        mActivity = aty;
        mParams = params;
        mAttention = new Attention(mActivity, mParams);
        // Runs before the layout is inflated, so mAdapter is still null and redrawList skips the
        // notify. The adapter created later in loadList reads the mListFile set here.
        setList(mAttention.getList(), true);
        mView = mActivity.getLayoutInflater().inflate(R.layout.attention, null);
        loadTop();
        loadList();
        // loadTop and loadList must run first, because refreshPage touches the header views,
        // mManageBtn and mAdapter.
        refreshPage();
        mTopView = mView.findViewById(R.id.layout_attention_top);
        if (Tools.isPad(mActivity)) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
        mMenu = new OptMenu(mActivity, mParams);
    }


    private void loadList() {
        mList = (ListView) mView.findViewById(R.id.attention_list_data);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the size of the current list are ignored.
                if (position < mListFile.size()) {
                    FileInfo fileInfo = mListFile.get(position);
                    if (!mIsManage) {
                        // A folder is pushed onto the path and its sub-list replaces the shown
                        // list; on a pad the detail panel is also shown. A file only opens the
                        // detail panel.
                        if (fileInfo.isDir()) {
                            if (Tools.isPad(mActivity)) {
                                mActivity.showDescWidget(fileInfo);
                            }
                            mListPath.add(fileInfo);
                            setList(fileInfo.getSubList(), false);
                            mAdapter.notifyDataSetChanged();
                            refreshPage();
                        } else {
                            mActivity.showDescWidget(fileInfo);
                        }
                    } else {
                        // In manage mode the click flips the entry's flag, redraws the checkbox
                        // and reports the new count to the bottom bar.
                        fileInfo.setSelected(!fileInfo.isSelected());
                        mAdapter.notifyDataSetChanged();
                        setSelectStatus();
                    }
                }
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The edit menu opens only outside manage mode. Returning true consumes the long
                // press in every case, so no item click follows it.
                if (!mIsManage) {
                    if (position < mListFile.size()) {
                        mMenu.showEditMenu(mListFile.get(position));
                    }
                }
                return true;
            }
        });
        mAdapter = new MyAdapter(mActivity);
        mList.setAdapter(mAdapter);
    }

    /**
     * Collects the selected entries of the current list and passes them to the model in one call,
     * then redraws whatever mListFile now holds.
     */
    public void doDisattention() {
        List<FileInfo> listDis = new ArrayList<FileInfo>();
        for (int i = 0; i < mListFile.size(); i++) {
            FileInfo fileInfo = mListFile.get(i);
            if (fileInfo.isSelected()) {
                listDis.add(fileInfo);
            }
        }
        mAttention.removeAttentionList(listDis);
        mAdapter.notifyDataSetChanged();
    }

    public View getView() {
        return mView;
    }

    private void loadTop() {
        mDescTxt1 = (TextView) mView.findViewById(R.id.attention_txt_desc_1);
        mDescTxt2 = (TextView) mView.findViewById(R.id.attention_txt_desc_2);
        mBackBtn = (Button) mView.findViewById(R.id.attention_btn_return);
        if (Tools.isPad(mActivity)) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        mManageBtn = (Button) mView.findViewById(R.id.attention_btn_manage);
        if (Tools.isPad(mActivity)) {
            mManageBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
        }
        mManageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manage mode can be entered only while connected. Old flags are cleared first, so
                // the mode starts with nothing checked.
                if (mActivity.isConnected()) {
                    setSelectNone();
                    mIsManage = true;
                    refreshPage();
                }
            }
        });

        mTitleDesc = (TextView) mView.findViewById(R.id.attention_txt_desc);

    }

    /**
     * Sets the header from path depth, mode, connection and device type. Example: path [A, B, C]
     * puts "title>A>B" in the first text and "C" in the second, because the loop stops before the
     * last element.
     */
    private void refreshPage() {
        String index = "";
        String nameLast = "";
        //路径非空
        if (mListPath.size() > 0) {
            index = mActivity.getString(R.string.attention_title);
            nameLast = mListPath.get(mListPath.size() - 1).getName();
            for (int i = 0; i < mListPath.size() - 1; i++) {
                index += (">" + mListPath.get(i).getName());
            }
            Tools.setText(mDescTxt1, index, false);
            Tools.setText(mDescTxt2, nameLast, true);

            mManageBtn.setText("");
            mManageBtn.setBackgroundResource(R.drawable.img_none);
            mManageBtn.setEnabled(false);

            mTitleDesc.setText("");
        } else {
            // At top level in manage mode, the manage button is hidden and disabled. The back
            // button, labelled return below, is then the way out of the mode.
            if (mIsManage) {
                mDescTxt1.setText("");
                mDescTxt2.setText("");
                mManageBtn.setText("");
                mManageBtn.setBackgroundResource(R.drawable.img_none);
                mManageBtn.setEnabled(false);
            } else {
                mDescTxt1.setText("");
                mDescTxt2.setText("");
                mManageBtn.setEnabled(true);
                mManageBtn.setText(R.string.main_btn_manage);
                if (Tools.isPad(mActivity)) {
                    mManageBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
                } else {
                    mManageBtn.setBackgroundResource(R.drawable.btn4_bg);
                }
                if (!mActivity.isConnected()) {
                    mTitleDesc.setText(R.string.attention_title_offline);
                } else {
                    mTitleDesc.setText(R.string.attention_title);
                }
            }
        }
        // Back label: return in manage mode. Outside it, a pad always shows the disk label, and a
        // phone shows return inside a folder and disk at top level.
        if (mIsManage) {
            mBackBtn.setText(R.string.main_btn_return);
        } else {
            if (Tools.isPad(mActivity)) {
                mBackBtn.setText(R.string.main_btn_disk);
            } else {
                if (mListPath.size() > 0) {
                    mBackBtn.setText(R.string.main_btn_return);
                } else {
                    mBackBtn.setText(R.string.main_btn_disk);
                }
            }
        }
        // The offline branch overrides the earlier button setup. The manage button is always
        // hidden, and at top level the back button is blanked too; inside a folder it keeps its
        // background.
        if (!mActivity.isConnected()) {
            mManageBtn.setText("");
            mManageBtn.setBackgroundResource(R.drawable.img_none);
            mManageBtn.setEnabled(false);
            if (mListPath.size() > 0) {
                if (Tools.isPad(mActivity)) {
                    mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
                } else {
                    mBackBtn.setBackgroundResource(R.drawable.btn3_bg);
                }
            } else {
                mBackBtn.setText("");
                mBackBtn.setBackgroundResource(R.drawable.img_none);
            }
        } else {
            if (Tools.isPad(mActivity)) {
                mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
            } else {
                mBackBtn.setBackgroundResource(R.drawable.btn3_bg);
            }
        }

        // Rows are redrawn because their layout depends on mIsManage and path depth; the activity
        // then updates its menu.
        mAdapter.notifyDataSetChanged();
        mActivity.setMenu();
    }

    public boolean isManageMode() {
        return mIsManage;
    }

    /**
     * Order matters: leaving manage mode comes first, then popping one folder level. Example: path
     * [A, B] drops B and shows A's sub-list; a single level returns to the top list, and at top
     * level control passes to the activity. Always returns true.
     */
    public boolean doBack() {
        if (mIsManage) {
            mIsManage = false;
            refreshPage();
        } else {
            if (mListPath.size() > 1) {
                mListPath.remove(mListPath.size() - 1);
                FileInfo parent = mListPath.get(mListPath.size() - 1);
                setList(parent.getSubList(), false);
                mAdapter.notifyDataSetChanged();
                refreshPage();
            } else if (mListPath.size() == 1) {
                mListPath.clear();
                setList(mAttention.getList(), true);
                mAdapter.notifyDataSetChanged();
                refreshPage();
            } else {
                mActivity.returnDisk();
            }
        }
        return true;
    }

    private void setList(List<FileInfo> list, boolean top) {
        // Keeps the given list reference itself and redraws if the adapter exists.
        mListFile = list;
        redrawList();
    }

    public void reloadList() {
        // Re-applies the current list to force a redraw.
        setList(mListFile, mListPath.size() == 0);
    }

    public void redrawList() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 for none, 1 for some and 2 for all selected. Example: 3 of 3 gives 2 and 1 of 3
     * gives 1. An empty list gives 0, because the all case needs a nonzero size.
     */
    public int getSelectStatus() {
        int nselect = 0;
        for (int i = 0; i < mListFile.size(); i++) {
            FileInfo fileinfo = mListFile.get(i);
            if (fileinfo.isSelected()) {
                nselect++;
            }
        }

        if (nselect == mListFile.size() && mListFile.size() != 0) {
            return 2;
        } else {
            if (nselect == 0) {
                return 0;
            }
            return 1;
        }
    }

    public void setSelectStatus() {
        int status = getSelectStatus();
        mActivity.setAttentionBottom(status);
    }

    /**
     * Toggles select-all. Example: if all 3 are selected, all are cleared; if 1 of 3 is selected,
     * all 3 become selected.
     */
    public void doSelect() {
        boolean allTo = false;
        //全选
        if (getSelectStatus() == 2) {
            allTo = false;
        } else {
            allTo = true;
        }
        //设置是否选中
        for (int i = 0; i < mListFile.size(); i++) {
            FileInfo fileinfo = mListFile.get(i);
            fileinfo.setSelected(allTo);
        }
        mAdapter.notifyDataSetChanged();
        setSelectStatus();
    }

    /**
     * Clears the flags without redrawing, so the caller must refresh; the manage button does this
     * through refreshPage.
     */
    public void setSelectNone() {
        for (int i = 0; i < mListFile.size(); i++) {
            FileInfo fileinfo = mListFile.get(i);
            fileinfo.setSelected(false);
        }
    }

    public void reloadPage() {
        refreshPage();
        mAdapter.notifyDataSetChanged();
    }

    public void addAttentionFile(FileInfo fileinfo) {
        mAttention.addAttentionFile(fileinfo);
    }

    public void addAttentionList(List<FileInfo> list) {
        mAttention.addAttentionList(list);
    }

    public void removeAttentionFile(FileInfo fileinfo) {
        mAttention.removeAttentionFile(fileinfo);
    }

    public void removeAttentionList(List<FileInfo> list) {
        mAttention.removeAttentionList(list);
    }

    public void setAttentionStatus(String id, List<FileInfo> list) {
        mAttention.setAttentionStatus(id, list);
    }

    public void resetSync() {
        mAttention.resetSync();
    }

    public void setDirList(String dirlist) {
        mAttention.setDirList(dirlist);
    }

    public void setSyncStatus(String dirlist, int status) {
        mAttention.setSyncStatus(dirlist, status);
    }

    public void reloadAttention() {
        mAttention.reload();
    }

    public void returnRoot() {
        // Does nothing when already at top level.
        if (mListPath.size() != 0) {
            mListPath.clear();
            setList(mAttention.getList(), true);
            mAdapter.notifyDataSetChanged();
            refreshPage();
        }
    }

    public void cancelAttention() {
        mAttention.cancelAttention();
    }

    public void save() {
        mAttention.save();
    }

    public void resetName(String idd, String name) {
        mAttention.resetName(idd, name);
    }

    /**
     * Carries the row position for the anonymous subclasses in getView; the base onClick does
     * nothing.
     */
    public class CustomOnClickListener implements View.OnClickListener {
        public int mPosition;

        public CustomOnClickListener(int pos) {
            mPosition = pos;
        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public final class ViewHolder {
        public CheckBox select;
        public ImageView type;
        public TextView name;
        public TextView info;
        public ImageView status;
        public ImageView dis;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Reads mListFile live, so setList must come before each notify.
            return mListFile.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            FileInfo fileinfo = mListFile.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.attention_item, null);

                holder.select = (CheckBox) convertView.findViewById(R.id.radio);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.type = (ImageView) convertView.findViewById(R.id.type);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                holder.dis = (ImageView) convertView.findViewById(R.id.img_dis_attention);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(fileinfo.getName());

            Tools.calcFileStatus(fileinfo, holder.type, holder.status, holder.info, mActivity);

            // Outside manage mode, the remove icon appears only on top-level rows, and the
            // checkbox is hidden and unchecked. In manage mode the checkbox mirrors the entry's
            // flag.
            if (!mIsManage) {
                if (mListPath.size() == 0) {
                    holder.dis.setVisibility(View.VISIBLE);
                } else {
                    holder.dis.setVisibility(View.GONE);
                }
                holder.select.setVisibility(View.GONE);
                holder.select.setChecked(false);
            } else {
                holder.dis.setVisibility(View.GONE);
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setChecked(fileinfo.isSelected());
            }
            // A new listener is set on each bind, so a recycled row always uses its current
            // position. The flag is copied from the checkbox state.
            holder.select.setOnClickListener(new CustomOnClickListener(position) {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    FileInfo fileinfo = mListFile.get(mPosition);
                    fileinfo.setSelected(cb.isChecked());
                    setSelectStatus();
                }
            });
            holder.dis.setOnClickListener(new CustomOnClickListener(position) {
                @Override
                public void onClick(View v) {
                    // Removes the entry from the attention model; any exception is printed and the
                    // click otherwise ignored.
                    try {
                        FileInfo fileinfo = mListFile.get(mPosition);
                        mAttention.removeAttentionFile(fileinfo);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            return convertView;
        }
    }
}
