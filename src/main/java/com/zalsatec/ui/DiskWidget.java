/*
 * Builds the cloud-disk browsing screen: a pull-to-refresh list of the entries in the current
 * folder, a stack of opened folders, and a manage mode where entries can be selected for batch
 * actions. Tapping a folder or pressing back updates mCurrentDirId and mCurrentVisit, then
 * listCurrentDir asks the activity for that folder's contents. setList parses the returned text
 * into mListFile, which the adapter reads directly, and updates the bottom bar. refreshPage and
 * setDesc redraw the top bar and description from mIsManage and mCurrentVisit. The permission
 * checks read the deepest opened folder or, at the root, the sub-account flag.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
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
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class DiskWidget {

    private static final String TAG = "DiskWidget";
    private static final boolean mDebug = false ;
    /**
     * Wraps mList; its pull-to-refresh gesture relists the current folder, and setList ends the
     * refresh animation.
     */
    private RefreshListView mRefreshList = null;
    private ListView mList = null;
    private MyAdapter mAdapter = null;
    /**
     * Id of the folder being shown; it starts at the root id and must stay non-null, because
     * refreshPage compares it with equals.
     */
    private String mCurrentDirId = null;
    private String mRootDirId = null;
    /**
     * Entries of the shown folder, shared with MyAdapter and the click listeners by position;
     * setList may replace the whole list object.
     */
    private List<FileInfo> mListFile = new ArrayList<FileInfo>();
    private Params mParams = null;
    /**
     * Folders opened below the root, in order; the last one is the current folder, and an empty
     * list means the root is shown.
     */
    private List<FileInfo> mCurrentVisit = new ArrayList<FileInfo>();
    private Button mBackBtn = null;
    private Button mManageBtn = null;
    private Button mReturnListBtn = null;
    private MainActivity mActivity = null;
    private boolean mIsManage = false;
    private View mView = null;
    private View mTopView = null;
    private TextView mDescTxt1 = null;
    private TextView mDescTxt2 = null;
    private TextView mDescTxt3 = null;
    private ImageView mDiskImg = null;
    private OptMenu mMenu = null;
    /**
     * Becomes true on the first setList; until then syncAttention does nothing.
     */
    private boolean mInit = false;
    private int mFirstItem = 0;

    public DiskWidget( MainActivity activity , Params param )
    {
        mActivity = activity ;
        mParams = param ;
        mView = mActivity.getLayoutInflater().inflate( R.layout.disk, null);
        mRootDirId = mParams.getRootDirId();
        mCurrentDirId = mRootDirId ;
        loadTop();
        loadList();
        mDescTxt1 = (TextView)mView.findViewById( R.id.disk_txt_desc_1 );
        mDescTxt2 = (TextView)mView.findViewById( R.id.disk_txt_desc_2 );
        mDescTxt3 = (TextView)mView.findViewById( R.id.disk_txt_desc_3 );
        mDiskImg = (ImageView)mView.findViewById( R.id.img_lenovo_disk );
        // These two calls need the buttons, adapter and description views set up above, because
        // both read them.
        refreshPage();
        setDesc();
        mMenu = new OptMenu( mActivity, mParams );
    }

    private void loadTop()
    {
        mBackBtn = (Button) mView.findViewById(R.id.btn_return);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        mManageBtn = (Button) mView.findViewById(R.id.btn_manage);
        // Entering manage mode clears any earlier selection, so every item starts unchecked.
        mManageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsManage = true;
                setSelectNone();
                refreshPage();
                setDesc();
            }
        });
        mTopView = mView.findViewById( R.id.layout_disk_top );
        if( Tools.isPad( mActivity ) ) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
        }
    }

    private void loadList()
    {
        mRefreshList = (RefreshListView) mView.findViewById(R.id.disk_list_data);
        mList = mRefreshList.getRefreshableView();
        mRefreshList.setOnRefreshListener(new RefreshListViewBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                listCurrentDir();
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView parent , View v , int position , long id )
            {
                // Positions past the end of mListFile are ignored rather than indexed.
                if( position < mListFile.size() ) {
                    FileInfo fileinfo = mListFile.get(position);
                    if (!mIsManage) {
                        // Opening a folder pushes it onto mCurrentVisit and stores its id in
                        // mParams before relisting, so back navigation can pop it again.
                        if (fileinfo.isDir()) {
                            if( Tools.isPad( mActivity ) ) {
                                mActivity.showDescWidget(fileinfo);
                            }
                            mCurrentDirId = fileinfo.getId();
                            mParams.setCurrentDirId(mCurrentDirId);
                            mCurrentVisit.add(fileinfo);
                            setDesc();
                            listCurrentDir();
                        } else {
                            mActivity.showDescWidget(fileinfo);
                        }
                    } else {
                        // In manage mode a tap only toggles selection and then recomputes the
                        // bottom-bar state.
                        fileinfo.setSelected(!fileinfo.isSelected());
                        mAdapter.notifyDataSetChanged();
                        setSelectStatus();
                    }
                }
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (!mIsManage && position < mListFile.size()) {
                    mMenu.showEditMenu(mListFile.get(position));
                }
                // return false以后继续执行onItemClick，这里要返回true，只执行自己的OnItemLongClickListener。
                return true;
            }
        });

        mAdapter = new MyAdapter(mActivity);
        mList.setAdapter(mAdapter);
    }

    /**
     * Returns 2 when the list is non-empty and every entry is selected, 0 when none are, and 1
     * otherwise. With 3 entries: 3 selected gives 2, 1 selected gives 1. An empty list gives 0.
     */
    public int getSelectStatus()
    {
        int count = 0;
        for( int i=0;i<mListFile.size();i++) {
            FileInfo fileinfo = mListFile.get(i);
            if( fileinfo.isSelected() )
                count ++;
        }
        return count==mListFile.size() && mListFile.size()!=0?2:(count==0?0:1);
    }

    public void setSelectStatus()
    {
        mActivity.setDiskBottom(getSelectStatus());
    }

    /**
     * Toggles select-all: if all entries are already selected they are all cleared, otherwise all
     * are selected. For example, 1 of 3 selected becomes 3 of 3.
     */
    public void doSelect()
    {
        boolean val = getSelectStatus()==2?false:true;
        for( int i=0;i<mListFile.size();i++) {
            FileInfo fileinfo = mListFile.get(i);
            fileinfo.setSelected(val);
        }
        mAdapter.notifyDataSetChanged();
        setSelectStatus();
    }

    public void doAttention() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for( int i=0;i<mListFile.size();i++) {
            FileInfo file = mListFile.get(i);
            // Only selected entries whose sync status is 0 are handed to the activity.
            if( file.isSelected() && file.getSyncStatus()==0) {
                list.add(file);
            }
        }
        mActivity.addAttentionList(list);
    }

    public void listCurrentDir()
    {
        refreshPage();
        mActivity.listDir(mCurrentDirId);
    }

    public void setList(String msg , boolean isList , boolean refresh)
    {
        mInit = true;
        // At the root the privilege defaults to 65535; below it, the deepest opened folder's
        // privilege is used. Only the parseListFile branch uses this value.
        int privilege = 65535;
        if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get( mCurrentVisit.size() - 1 );
            privilege = fileinfo.getPrivilege();
        }
        if( isList ) {
            // A directory listing replaces the entries completely; the other branch hands the
            // current list to parseListFile along with the text.
            mListFile.clear();
            mListFile = ParseJson.parseListDir(msg, mListFile, mCurrentDirId);
        } else {
            mListFile = ParseJson.parseListFile(msg, mListFile, mCurrentDirId, privilege);
            Log.d( TAG , "DiskWidget setList ???" );
        }
        // Without refresh the adapter is not notified here, so the list on screen may lag until
        // something else redraws it.
        if (refresh) {
            mAdapter.notifyDataSetChanged();
            syncAttention(true);
        }
        if( Tools.isPad( mActivity ) ) {
            if (mCurrentVisit.size() > 0) {
                mActivity.showDescWidget(mCurrentVisit.get(mCurrentVisit.size() - 1));
            } else {
                mActivity.showDescWidget(null);
            }
        }
        mActivity.setDiskBottom(getSelectStatus());
        mRefreshList.onRefreshComplete();
    }

    public String getCurrentDirId()
    {
        return mCurrentDirId;
    }

    public View getView()
    {
        return mView;
    }

    public void reloadList()
    {
        listCurrentDir();
        refreshPage();
    }

    /**
     * Below the root, or in manage mode, the back button shows the return label. At the root a
     * phone hides it, while a pad keeps an empty, imageless button in place. The manage button
     * goes blank while manage mode is on.
     */
    private void refreshPage()
    {
        if( !mCurrentDirId.equals( mRootDirId) || mIsManage ) {
            mBackBtn.setText( R.string.main_btn_return );
            mBackBtn.setVisibility(View.VISIBLE);
            if( Tools.isPad( mActivity ) ) {
                mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
            } else {
                mBackBtn.setBackgroundResource(R.drawable.btn3_bg);
            }
        } else {
            if( Tools.isPad( mActivity ) ) {
                mBackBtn.setText("");
                mBackBtn.setBackgroundResource(R.drawable.img_none);
                mBackBtn.setVisibility(View.VISIBLE);
            } else {
                mBackBtn.setVisibility(View.GONE);
            }
        }
        if( mIsManage ) {
            mManageBtn.setText("");
            mManageBtn.setBackgroundResource(R.drawable.img_none);
        } else {
            mManageBtn.setText(R.string.main_btn_manage);
            if( Tools.isPad( mActivity ) ) {
                mManageBtn.setBackgroundResource(R.drawable.btn_pad_manage_bg);
            } else {
                mManageBtn.setBackgroundResource(R.drawable.btn4_bg);
            }
        }
        mAdapter.notifyDataSetChanged();
        mActivity.setMenu();
    }

    public boolean isManageMode()
    {
        return mIsManage;
    }

    /**
     * Returns true when back was handled. Leaving manage mode comes first; otherwise one folder is
     * popped. For example, with [A, B] open, B is popped and A becomes current; with only [A], the
     * root becomes current. At the root outside manage mode it returns false and changes nothing.
     */
    public boolean doBack()
    {
        boolean res = false;
        if( mIsManage ) {
            mIsManage = false;
            refreshPage();
            setDesc();
            res = true;
        } else if( mCurrentVisit.size() > 0 ) {
            mCurrentVisit.remove( mCurrentVisit.size() - 1 );
            if( mCurrentVisit.size() > 0 ) {
                mCurrentDirId = mCurrentVisit.get( mCurrentVisit.size() - 1 ).getId();
                if( Tools.isPad( mActivity ) ) {
                    mActivity.showDescWidget(mCurrentVisit.get(mCurrentVisit.size() - 1));
                }
            } else {
                mCurrentDirId = mRootDirId ;
                if( Tools.isPad( mActivity ) ) {
                    mActivity.showDescWidget((FileInfo)null);
                }
            }
            mParams.setCurrentDirId(mCurrentDirId);
            setDesc();
            listCurrentDir();
            res = true;
        }
        return res;
    }

    /**
     * The manage label, the breadcrumb, or the root banner is shown. For [A, B] open, txt1 shows B
     * and txt2 shows the disk title followed by ">A"; the last folder is left out of the path
     * because txt1 already names it.
     */
    private void setDesc()
    {
        if( mIsManage ) {
            mDescTxt3.setText(R.string.main_btn_manage);
            mDescTxt1.setText("");
            mDescTxt2.setText("");
            mDiskImg.setVisibility(View.GONE);
        } else if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get( mCurrentVisit.size() - 1 );
            Tools.setText( mDescTxt1 , fileinfo.getName() , false );
            String path = mActivity.getString( R.string.disk_title );
            for( int i=0;i<mCurrentVisit.size()-1;i++) {
                fileinfo = mCurrentVisit.get( i );
                path += ">" + fileinfo.getName() ;
            }
            Tools.setText( mDescTxt2 , path , true );
            mDescTxt3.setText("");
            mDiskImg.setVisibility(View.GONE);
        } else if( Tools.isPad( mActivity ) ){
            mDiskImg.setVisibility(View.GONE);
            mDescTxt3.setText(R.string.disk_title);
            mDescTxt1.setText( "" );
            mDescTxt2.setText( "" );
        } else {
            mDiskImg.setVisibility(View.VISIBLE);
            mDescTxt3.setText("");
            mDescTxt1.setText( "" );
            mDescTxt2.setText( "" );
        }
    }

    /**
     * Only clears the flags; callers must redraw the list themselves, as the manage button does
     * through refreshPage.
     */
    public void setSelectNone()
    {
        for (int i = 0; i < mListFile.size(); i++) {
            FileInfo fileinfo = mListFile.get(i);
            fileinfo.setSelected(false);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public final class ViewHolder
    {
        public CheckBox select;
        public TextView name;
        public TextView info;
        public ImageView type;
        public ImageView status;
    }

    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyAdapter( Context context )
        {
            this.mInflater = LayoutInflater.from( context );
        }

        public int getCount()
        {
            return mListFile.size();
        }

        /**
         * getItem returns null and getItemId returns 0, so listeners must read entries from
         * mListFile by position, as the ones above do.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            FileInfo fileinfo = mListFile.get(position);
            // A row is inflated only when there is no recycled view to reuse; recycled rows get
            // their holder back from the tag.
            if( convertView == null ) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.disk_item, null);
                holder.select = (CheckBox) convertView.findViewById(R.id.radio);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.type = (ImageView) convertView.findViewById(R.id.type);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.name.setText(fileinfo.getName());
            Tools.calcFileStatus(fileinfo, holder.type, holder.status, holder.info, mActivity);
            // Outside manage mode the checkbox is hidden and unchecked, so a recycled row never
            // shows a stale check.
            if (!mIsManage) {
                holder.select.setVisibility(View.GONE);
                holder.select.setChecked(false);
            } else {
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setChecked(fileinfo.isSelected());
            }
            // A new listener is bound each time because a recycled checkbox may now stand for a
            // different position. Its click updates the entry's flag and the bottom bar but not
            // the adapter, since the checkbox already shows the new state.
            holder.select.setOnClickListener(new CustomOnClickListener(position) {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    FileInfo info = mListFile.get(mPosition);
                    info.setSelected(cb.isChecked());
                    setSelectStatus();
                }
            });
            return convertView;
        }
    }

    /**
     * Carries the row position into an anonymous click listener; its own onClick does nothing and
     * is meant to be overridden.
     */
    public class CustomOnClickListener implements View.OnClickListener
    {
        public int mPosition;
        public CustomOnClickListener(int pos)
        {
            mPosition = pos ;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * When isForDirSync is true, the current folder's status is set first, and the per-file pass
     * with a null id follows in both cases.
     */
    public void syncAttention( boolean isForDirSync )
    {
        if( mInit ) {
            Log.d( TAG , "DiskWidget syncAttention()" );
            if( isForDirSync ) {
                // set dir sync status
                mActivity.setAttentionStatus(mCurrentDirId, mListFile);
            }
            // set file sync status
            mActivity.setAttentionStatus(null, mListFile);
        }
    }

    public void redrawList()
    {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * At the root download is always allowed; below it the current folder decides.
     */
    public boolean canDownload()
    {
        boolean res = true;
        if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get(mCurrentVisit.size() - 1);
            res = fileinfo.canDownload();
        }
        return res;
    }

    /**
     * Below the root the current folder decides; at the root it is refused for a real sub-account.
     * canUpload and canCreateDir follow the same rule.
     */
    public boolean canDelete()
    {
        boolean res = true;
        if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get(mCurrentVisit.size() - 1);
            res = fileinfo.canDelete();
        } else {
            res = !mParams.getRealSubAccount();
        }
        return res;
    }

    public boolean canUpload()
    {
        boolean res = true;
        if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get(mCurrentVisit.size() - 1);
            res = fileinfo.canUpload();
        } else {
            res = !mParams.getRealSubAccount();
        }
        return res;
    }

    public boolean canCreateDir()
    {
        boolean res = true;
        if( mCurrentVisit.size() > 0 ) {
            FileInfo fileinfo = mCurrentVisit.get(mCurrentVisit.size() - 1);
            res = fileinfo.canCreateDir();
        } else {
            res = !mParams.getRealSubAccount();
        }
        return res;
    }

    // delete file
    public void deleteList()
    {
        // Selected folders are deleted one call each, while selected files are collected and sent
        // in a single deleteFiles call, made only if at least one file was selected.
        List<FileInfo> list = new ArrayList<FileInfo>();
        for( int i=0;i<mListFile.size();i++) {
            FileInfo fileinfo = mListFile.get(i);
            if( fileinfo.isSelected() ) {
                if( fileinfo.isDir() ) {
                    mActivity.deleteDir(fileinfo);
                } else {
                    list.add(fileinfo);
                }
            }
        }
        if( list.size() > 0 ) {
            mActivity.deleteFiles( list );
        }
    }

    /**
     * Deletion runs only if OK is pressed; Cancel just closes the dialog.
     */
    public void showConfirmDlg()
    {
        AlertDialog.Builder build = new AlertDialog.Builder( mActivity );
        build.setTitle( mActivity.getString( R.string.info ) );
        build.setMessage(mActivity.getString(R.string.file_delete_or_not));
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteList();
            }
        });
        build.setNegativeButton(R.string.cancel, null);
        build.show();
    }
}
