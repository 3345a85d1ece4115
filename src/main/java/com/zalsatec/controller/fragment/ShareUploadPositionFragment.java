/*
 * Lets the user browse a folder tree inside ShareUploadPositionActivity to pick a destination, and
 * create new folders along the way. newInstance stores the starting folder; onAttach turns it into
 * parentPath and pathType. onCreate starts the first FileListTask load, which fills the shared
 * folderList that PositionAdapter shows. Tapping a directory updates the host's confirm and
 * create-folder buttons and asks the inherited listener to push a fragment for that folder.
 * Creating a folder either opens a name dialog that ends in createFolder (CreateFolderTask2, then
 * a full reload) or hands off to CreateDirActivity.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragment;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.CreateFolderTask2;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.network.request.ListEntriesTask;
import com.zalsatec.controller.activity.CreateDirActivity;
import com.zalsatec.controller.activity.ShareUploadPositionActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.view.dialog.ResDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择位置的fragment
 */
public class ShareUploadPositionFragment extends BaseFragment {

    /**
     * Set to "/" when no folder entity was passed, otherwise to that entity's path; used with
     * pathType only while folderInfo is null.
     */
    private String parentPath = null;
    private String pathType = null;
    /**
     * Null means the listing is addressed by parentPath and pathType; noticeFragmentCreateFolder
     * may fill it later from a ListEntriesTask result.
     */
    private FileEntity folderInfo = null;
    private ListView listView = null;
    private RelativeLayout emptyView = null;

    public PositionAdapter adapter = null;
    /**
     * The same list object is handed to PositionAdapter, so clearing or adding here changes the
     * rows after notifyDataSetChanged; reassigning the field would detach it from the adapter.
     */
    private List<FileEntity> folderList = new ArrayList<FileEntity>();
    /**
     * Stays null until onCreateView, so showLoading and hideLoading do nothing for a load started
     * in onCreate.
     */
    private Dialog loadingDialog;
    private AppPreferences settings = AppPreferences.getInstance();

    private LayoutInflater inflater = null;

    /**
     * The "pathType" and "folderinfo" keys written here are the ones onAttach reads back.
     */
    public static ShareUploadPositionFragment newInstance(int num, String path, FileEntity info) {
        ShareUploadPositionFragment fragment = new ShareUploadPositionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("num", num);
        bundle.putString("pathType", path);
        bundle.putSerializable("folderinfo", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for the network check, toasts, dialogs and intents used in later callbacks.
        this.context = activity;

        if (getArguments() == null) {
            Log.e("ZalsaTec:MoveOrCopyFragment",
                    "No Arguments to init Move or Copy fragment!");
        }

        // Example: with no "folderinfo" argument, folderInfo is null and parentPath becomes "/".
        folderInfo = (FileEntity) getArguments().getSerializable("folderinfo");
        if (folderInfo == null){
            parentPath = "/";
        }else{
            parentPath = folderInfo.path;
        }
        pathType = getArguments().getString("pathType");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is loaded only when getNetworkType returns something other than 3; for 3 an
        // error dialog is shown and no request is made.
        if (CommonUtils.getNetworkType(context) != 3) {
            loadFileList(true);
        } else {
            CommonUtils.showErrorDialog(context,
                    getString(R.string.info), getString(R.string.error_catch));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.chose_move_or_copy_fragment,
                container, false);
        listView = (ListView) view.findViewById(R.id.chose_position_listview);
        emptyView = (RelativeLayout) view
                .findViewById(R.id.current_folder_null);
        initList();
        // Back can cancel the dialog but an outside touch cannot; the cancel listener is empty, so
        // cancelling only hides the dialog and the running task's callback still updates the list.
        loadingDialog = new Dialog(getActivity(), R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        return view;
    }

    @Override
    public void refreshFileList() {
        loadFileList(true);
    }

    @Override
    public void noticeFragmentCreateFolder() {
        super.noticeFragmentCreateFolder();
        if (settings.isPrivateDc()){
            if (folderInfo == null){
                FileEntity info = new FileEntity();
                info.path = parentPath;
                info.pathType = pathType;
                AsyncOperationEngine.execute(new ListEntriesTask(info, new ListEntriesTask.ListCallback() {
                    @Override
                    public void onResult(int result, JSONObject json) {
                        // Any result other than 200 does nothing: no dialog opens and folderInfo
                        // stays null.
                        if (result == 200) {
                            // initPath and initAccess run right after parsing, as they do for a
                            // created folder in createFolder.
                            folderInfo = FileEntity.fromJson(json);
                            folderInfo.initPath();
                            folderInfo.initAccess();
                            if (!folderInfo.isTeamSpace() && folderInfo.type != 4){
                                showCreateFolderDialog();
                            }else {
                                Intent intent = new Intent(context, CreateDirActivity.class);
                                intent.putExtra("box_intent_fileentity", folderInfo);
                                startActivity(intent);
                            }
                        }
                    }
                }));
            }else {
                if (!folderInfo.isTeamSpace() && folderInfo.type != 4) {
                    showCreateFolderDialog();
                }else{
                    Intent intent = new Intent(context, CreateDirActivity.class);
                    intent.putExtra("box_intent_fileentity", folderInfo);
                    startActivity(intent);
                }
            }
        }else{
            showCreateFolderDialog();
        }
    }

    private void initList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cast requires the host to be ShareUploadPositionActivity. Both buttons are
                // reset to enabled or visible on every tap and then turned off only by a
                // directory's missing permissions; tapping a non-directory leaves both on.
                ShareUploadPositionActivity currentActivity = (ShareUploadPositionActivity) getActivity();
                currentActivity.sure.setEnabled(true);
                currentActivity.mCreateFolder.setVisibility(View.VISIBLE);
                FileEntity entity = folderList.get(position);

                if (entity.isDir) {
                    if (!entity.canUpload()){
                        currentActivity.sure.setEnabled(false);
                    }
                    if (!entity.canCreateFolder()){
                        currentActivity.mCreateFolder.setVisibility(View.GONE);
                    }
                    if (CommonUtils.getNetworkType(context) != 3) {
                        // With the same network check as onCreate, navigation goes through the
                        // inherited listener, which receives the tapped entity.
                        listener.addFragmentToStack(entity);
                    } else {
                        Toast.makeText(context,
                                R.string.error_catch, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }

        });

        // The adapter wraps folderList itself, so loadFileList only needs notifyDataSetChanged
        // after changing that list.
        adapter = new PositionAdapter(context, folderList);
        listView.setAdapter(adapter);
    }

    /**
     * Uses the inflater saved in onCreateView, so it must not run before the view exists. The
     * keyboard is forced visible so the name field can be typed into at once.
     */
    protected void showCreateFolderDialog() {
        View dialogView = inflater.inflate(R.layout.disk_create_folder_dialog,null,false);
        final EditText input = (EditText)dialogView.findViewById(R.id.folder_name);

        ResDialog dialog = new ResDialog.Builder(context)
                .setTitle(R.string.disk_title_new)
                .setContentView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = input.getText().toString().trim();
                        // The name is trimmed before checkName. The parent is folderInfo when
                        // known, otherwise an entity built from parentPath and pathType; if
                        // fromPath returns null, the dialog closes without a request.
                        if(checkName(folderName, true)) {
                            if (folderInfo != null){
                                createFolder(folderInfo, folderName);
                            }else{
                                FileEntity fileInfo = FileEntity.fromPath(parentPath,pathType);
                                if (fileInfo != null) {
                                    createFolder(fileInfo, folderName);
                                }
                            }
                        }
                    }
                })
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Shows the loading dialog and runs CreateFolderTask2; every result hides it again. On 200 the
     * new entity is appended and shown right away, then a full reload with reset replaces the list
     * with server data.
     */
    public void createFolder(FileEntity info,String folderName) {

        CreateFolderTask2 task = new CreateFolderTask2(info, folderName,
                new CreateFolderTask2.CreateFolderCallback() {
                    @Override
                    public void onResult(int result, JSONObject json) {
                        hideLoading();

                        if (result == 200) {
                            FileEntity entity = FileEntity.fromJson(json);
                            entity.initPath();
                            entity.initAccess();
                            adapter.add(entity);
                            adapter.notifyDataSetChanged();
                            loadFileList(true);

                        } else {

                            // With a null body only the loading dialog is closed. Otherwise the
                            // server message is shown, and the code "target name exists" reopens
                            // the name dialog so another name can be tried.
                            if(json != null){
                                String error_code = json.optString("code");
                                String message = json.optString("message");
                                Toast.makeText(context, message,
                                        Toast.LENGTH_SHORT).show();
                                if (error_code.equals("target name exists")) {
                                    showCreateFolderDialog();
                                }
                            }
                        }
                    }
                });
        this.showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * 加载文件列表
     *
     * @param reset
     */
    final void loadFileList(final boolean reset) {
        showLoading();

        String sort = settings.getSort(AppContext.userId);
        String orderBy = settings.getOrderBy(AppContext.userId);

        FileListTask.FileListCallback callback = new FileListTask.FileListCallback() {
            @Override
            public void onResult(int result, List<FileEntity> entries) {
                // The first element returned by the task is skipped, so only entries from index 1
                // onward become rows; a missing or empty result list only closes the loading
                // dialog.
                if (entries == null || entries.isEmpty()) {
                    hideLoading();
                    return;
                }
                List<FileEntity> data = entries.subList(1, entries.size());
                List<FileEntity> data2 = new ArrayList<>();
                for (FileEntity entry : data) {
                    // Only entries with status 0 become rows. Example: returned [P, A(status 0),
                    // B(status 2)] gives one row, A.
                    if (entry.status == 0) data2.add(entry);
                }

                if (reset) {
                    folderList.clear();
                    folderList.addAll(data2);
                } else {
                    folderList.addAll(data2);
                }

                adapter.notifyDataSetChanged();
                hideLoading();
                // Set only after a load finishes, so the empty placeholder is not shown before the
                // first result arrives.
                listView.setEmptyView(emptyView);
            }
        };

        // The path-based constructor is used only while no folder entity is known; both requests
        // pass -1, -1 and true unchanged.
        AsyncOperationEngine.execute(folderInfo == null ? new FileListTask(parentPath, pathType, -1, -1, sort, orderBy, true, callback)
                : new FileListTask(folderInfo, -1, -1, sort, orderBy, true, callback));
    }
    public void showLoading() {
        // The isShowing check keeps repeated calls from showing the dialog twice.
        if ((loadingDialog != null) && (!loadingDialog.isShowing())) {
            loadingDialog.show();
        }
    }
    public void hideLoading(){
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 移动复制专用适配器
     */
    public class PositionAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<FileEntity> items = null;

        public PositionAdapter(Context context, List<FileEntity> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * 添加一项
         *
         * @param object
         */
        public void add(FileEntity object) {
            items.add(object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view's tag. The link and lock
         * icons are set in both branches because a recycled row keeps the previous item's
         * visibility. Directories hide the info line; files show getDescription.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            FileEntity entity = items.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.layout_movecopylist_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.infoText = (TextView) convertView.findViewById(R.id.info);
                holder.lockIcon = (ImageView) convertView
                        .findViewById(R.id.icon_lock);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.linkIcon = (ImageView) convertView.findViewById(R.id.link);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setImageResource(entity.getIconResource());
            if (entity.isLinked()) {
                holder.linkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.linkIcon.setVisibility(View.GONE);
            }
            if (entity.isLocked()) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }
            holder.nameText.setText(entity.name);

            if (entity.isDir) {
                holder.infoText.setVisibility(View.GONE);
            } else {
                holder.infoText.setVisibility(View.VISIBLE);
                holder.infoText.setText(entity.getDescription());
            }

            return convertView;
        }

        /**
         * The Class ViewHolder.
         */
        class ViewHolder {
            public TextView nameText;
            public TextView infoText;
            public ImageView lockIcon;
            public ImageView icon;
            public ImageView linkIcon;
            public CheckBox checkBox;
        }
    }
    /**
     * These lifecycle overrides only call the superclass and release nothing themselves.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
