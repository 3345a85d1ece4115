/*
 * Shows the folders inside one remote folder so the user can pick a target for a move or copy,
 * inside a MoveOrCopyPositionActivity host. onAttach reads the folder, or the path "/" and a path
 * type, from the arguments. onCreate then calls loadFileList, which runs a FileListTask through
 * AsyncOperationEngine and refills folderList, the list the adapter renders by reference. Tapping
 * a folder resets the host's confirm and create-folder buttons for that folder and asks the
 * listener to push a fragment for it. noticeFragmentCreateFolder picks between a name dialog and
 * CreateDirActivity; createFolder sends the request and reloads the list on success.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.CreateFolderTask2;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.network.request.ListEntriesTask;
import com.zalsatec.controller.activity.CreateDirActivity;
import com.zalsatec.controller.activity.MoveOrCopyPositionActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.view.dialog.ResDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MoveOrCopyFragment extends com.zalsatec.controller.BaseFragment {
    /**
     * Path to list when folderInfo is null; otherwise onAttach copies it from folderInfo.path.
     */
    private String parentPath = null;
    private String pathType = null;
    /**
     * Folder being listed; null means loadFileList builds its request from parentPath and pathType
     * instead. noticeFragmentCreateFolder can fill it later from a server response, which also
     * switches later reloads to the folderInfo branch.
     */
    private FileEntity folderInfo = null;
    private Dialog loadingDialog;
    private ListView listView = null;
    private RelativeLayout emptyView = null;
    /**
     * Holds folderList itself, not a copy, so any change to folderList shows in the list after
     * notifyDataSetChanged.
     */
    public MoveOrCopyAdapter adapter = null;
    /**
     * Shared with the adapter, so reloads clear and refill this same instance; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private List<FileEntity> folderList = new ArrayList<FileEntity>();
    private AppPreferences settings = AppPreferences.getInstance();
    private LayoutInflater inflater = null;

    /**
     * Stores the arguments under the keys "num", "pathType" and "folderinfo"; onAttach reads back
     * only the last two.
     */
    public static MoveOrCopyFragment newInstance(int num, String pathType, FileEntity folderEntity) {
        MoveOrCopyFragment fragment = new MoveOrCopyFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("pathType", pathType);
        args.putSerializable("folderinfo", folderEntity);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (getArguments() == null) {
            Log.e("ZalsaTec:MoveOrCopyFragment", "No Arguments to init Move or Copy fragment!");
        }
        // A null folder entity falls back to the root path "/" in the else branch below.
        folderInfo = (FileEntity) getArguments().getSerializable("folderinfo");
        if (folderInfo == null) {
            parentPath = "/";
        } else {
            parentPath = folderInfo.path;
        }
        pathType = getArguments().getString("pathType");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // network type 3 means no connection
        if (CommonUtils.getNetworkType(context) != 3) {
            loadFileList(true);
        } else {
            CommonUtils.showErrorDialog(context, getString(R.string.info), getString(R.string.error_catch));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so showCreateFolderDialog can inflate its dialog content with it later.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.chose_move_or_copy_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.chose_position_listview);
        emptyView = (RelativeLayout) view.findViewById(R.id.current_folder_null);
        // initList uses listView, so it must run after the findViewById calls above.
        initList();
        // The loading dialog exists only from here on; showLoading and hideLoading check for null,
        // so the call made from onCreate does nothing before this point.
        loadingDialog = new Dialog(getActivity(), R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Outside touches are off, so cancel comes from the back key; the empty listener only lets
        // the dialog close and does not stop the running request, whose callback still calls
        // hideLoading.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        return view;
    }

    private void initList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast means this fragment only works inside a MoveOrCopyPositionActivity; any
                // other host throws ClassCastException on the first tap.
                MoveOrCopyPositionActivity act = ((MoveOrCopyPositionActivity) getActivity());
                // Every tap first resets the buttons to enabled, black and visible, then the
                // checks below narrow them, so a disabled state from an earlier tap does not carry
                // over.
                act.sure.setEnabled(true);
                act.sure.setTextColor(Color.BLACK);
                act.sure.setVisibility(View.VISIBLE);
                act.mCreateFolder.setVisibility(View.VISIBLE);
                final FileEntity entry = folderList.get(position);
                if (entry.isFolder) {
                    // Confirm is disabled when the folder lacks write authority or sits in a
                    // different data center than the file being moved, and both toasts can show at
                    // once. Example: write authority true but data centers differ, so only the
                    // data-center toast shows.
                    if (!entry.hasWriteAuth() || entry.dataCenter != act.getmOperationFile().dataCenter) {
                        act.sure.setEnabled(false);
                        act.sure.setTextColor(Color.GRAY);
                        if (!entry.hasWriteAuth()) {
                            Toast.makeText(context, R.string.cannot_move_copy_to_no_authority, Toast.LENGTH_SHORT).show();
                        }
                        if (entry.dataCenter != act.getmOperationFile().dataCenter) {
                            Toast.makeText(context, R.string.cannot_move_copy_to_different_data_center, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if(!entry.canCreateFolder()) {
                        act.mCreateFolder.setVisibility(View.INVISIBLE);
                    }
                    // Opening the folder still happens when confirm was disabled, so the user can
                    // go on to a subfolder; only network type 3 blocks it.
                    if (CommonUtils.getNetworkType(context) != 3) {
                        listener.addFragmentToStack(entry);
                    } else {
                        Toast.makeText(context, R.string.error_catch, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // The adapter gets folderList itself, which is what lets loadFileList update the list in
        // place.
        adapter = new MoveOrCopyAdapter(context, folderList);
        listView.setAdapter(adapter);
    }


    /**
     * Asks for a folder name. On OK, a name that passes checkName is created under folderInfo, or,
     * when folderInfo is null, under an entity built from parentPath and pathType. If
     * FileEntity.create returns null, nothing is created. Cancel does nothing.
     */
    protected void showCreateFolderDialog() {

        View dlgView = inflater.inflate(R.layout.disk_create_folder_dialog, null, false);
        final EditText folderNameInput = (EditText) dlgView.findViewById(R.id.folder_name);

        ResDialog dialog = new ResDialog.Builder(this.context).setTitle(R.string.disk_title_new)
                .setContentView(dlgView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The name is trimmed before validation, so "  docs " is checked and sent
                        // as "docs".
                        String folderName = folderNameInput.getText().toString().trim();

                        if (checkName(folderName, true)) {
                            if (folderInfo != null) {
                                createFolder(folderInfo, folderName);
                            } else {
                                FileEntity curFragFolderInfo =
                                        FileEntity.create(parentPath, pathType);
                                if (curFragFolderInfo != null) {
                                    createFolder(curFragFolderInfo, folderName);
                                }
                            }
                        }

                    }
                })
                .create();

        // Asks for the soft keyboard to show with the dialog so the name field can be typed into
        // at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    /**
     * Shows the loading dialog and runs CreateFolderTask2 in the background. On 200 the parsed
     * folder is appended for immediate display, then loadFileList(true) clears and refills
     * folderList. On other codes with data, the server message is toasted, and for the code
     * "target name exists" a fresh name dialog opens with an empty field. With null data, only the
     * loading dialog is hidden.
     */
    public void createFolder(FileEntity parent, String folderName) {
        CreateFolderTask2 api = new CreateFolderTask2(parent, folderName, new CreateFolderTask2.CreateFolderCallback() {

            @Override
            public void onResult(int httpStatusCode, JSONObject data) {
                hideLoading();
                if (httpStatusCode == 200) {
                    FileEntity fileItem = FileEntity.parse(data);
                    fileItem.initMeta();
                    fileItem.initAttrs();
                    // addItem writes into folderList through the shared reference, so the new
                    // folder appears before the reload returns.
                    adapter.addItem(fileItem);
                    adapter.notifyDataSetChanged();

                    loadFileList(true);

                } else if (data != null) {
                    String code = data.optString("code");
                    String reason = data.optString("message");
                    Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                    if (code.equals("target name exists")) {
                        showCreateFolderDialog();
                    }
                }
            }

        });
        showLoading();
        AsyncOperationEngine.execute(api);
    }

    /**
     * 加载子文件列表
     *
     * @param isReload 是否需要重新加载
     */
    final void loadFileList(final boolean isReload) {
        showLoading();
        // Sort and order are read per user on every call, so a changed preference applies on the
        // next reload.
        String sortType = settings.getSort(AppContext.userId);
        String orderBy = settings.getOrderBy(AppContext.userId);

        FileListTask.FileListCallback callback = new FileListTask.FileListCallback() {
            @Override
            public void onResult(int httpStatusCode, List<FileEntity> files) {
                // The first entry returned is skipped, so the list shows only the entries after
                // it; a null or empty result only hides the loading dialog.
                if (files == null || files.isEmpty()) {
                    hideLoading();
                    return;
                }
                List<FileEntity> folderlist = files.subList(1, files.size());
                List<FileEntity> folderRoot = new ArrayList<>();
                // Keeps only entries with kind 0 after the first is dropped. Example: a result [X,
                // A(kind 0), B(kind 1)] leaves [A].
                for (FileEntity afile : folderlist) {
                    if (afile.kind == 0) {
                        folderRoot.add(afile);
                    }
                }
                // A reload replaces the contents; otherwise the entries are appended, so two
                // non-reload calls for the same folder list its entries twice.
                if (isReload) {
                    folderList.clear();
                    folderList.addAll(folderRoot);
                } else {
                    folderList.addAll(folderRoot);
                }

                adapter.notifyDataSetChanged();

                hideLoading();
                // The empty view is attached only here, after a non-empty response; null or empty
                // responses return earlier without attaching it.
                listView.setEmptyView(emptyView);
            }

        };

        FileListTask api;
        // Without a folder entity, the request is built from the path and path type read in
        // onAttach.
        if (folderInfo == null) {
            api = new FileListTask(parentPath, pathType, -1, -1, sortType, orderBy, true, callback);
        } else {
            api = new FileListTask(folderInfo, -1, -1, sortType, orderBy, true, callback);
        }
        AsyncOperationEngine.execute(api);
    }

    public void showLoading() {
        // The isShowing check avoids showing twice; the null check covers calls made before
        // onCreateView.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void refreshFileList() {
        loadFileList(true);
    }

    @Override
    public void noticeFragmentCreateFolder() {
        super.noticeFragmentCreateFolder();

        if (settings.isPrivateDc()) {
            if (folderInfo == null) {
                FileEntity file = new FileEntity();
                file.path = parentPath;
                file.pathType = pathType;

                ListEntriesTask api = new ListEntriesTask(file, new ListEntriesTask.ListCallback() {
                    @Override
                    public void onResult(int httpStatusCode, JSONObject result) {
                        if (httpStatusCode == 200) {
                            folderInfo = FileEntity.parse(result);
                            folderInfo.initMeta();
                            folderInfo.initAttrs();
                            if (!folderInfo.isRestricted() && !(folderInfo.type == 4)) {
                                showCreateFolderDialog();
                            } else {
                                Intent intent = new Intent(context, CreateDirActivity.class);
                                intent.putExtra("box_intent_fileentity", folderInfo);
                                startActivity(intent);
                            }
                        }
                    }
                });
                AsyncOperationEngine.execute(api);

            } else {
                if (!folderInfo.isRestricted() && !(folderInfo.type == 4)) {
                    showCreateFolderDialog();
                } else {
                    Intent intent = new Intent(context, CreateDirActivity.class);
                    intent.putExtra("box_intent_fileentity", folderInfo);
                    startActivity(intent);
                }
            }
        } else {
            showCreateFolderDialog();
        }
    }

    /**
     * Renders the shared folder list. getItem returns null and getItemId returns 0, so callers
     * read entries from folderList by position, as the click handler does.
     */
    public class MoveOrCopyAdapter extends BaseAdapter {
        private List<FileEntity> items = null;
        private LayoutInflater inflater;

        public MoveOrCopyAdapter(Context context, List<FileEntity> files) {
            inflater = LayoutInflater.from(context);
            items = files;
        }

        /**
         * Adds to the shared list, so folderList grows too; the caller must call
         * notifyDataSetChanged, as createFolder does.
         */
        public void addItem(FileEntity fileentity) {
            items.add(fileentity);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileEntity file = items.get(position);
            ViewHolder holder = null;
            // A row is inflated and its views looked up only when there is no recycled view; a
            // recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_movecopylist_item, null);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.infoView = (TextView) convertView.findViewById(R.id.info);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.icon_lock);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.linkIcon = (ImageView) convertView.findViewById(R.id.link);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setImageResource(file.getIconRes());
            // Link, lock and info views are set in both branches, so a recycled row never keeps an
            // icon or text from its previous entry.
            if (file.isLink()) {
                holder.linkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.linkIcon.setVisibility(View.GONE);
            }
            if (file.isLocked()) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }
            holder.nameView.setText(file.name);
            // Folders hide the info line; other entries show getInfo().
            if (file.isFolder) {
                holder.infoView.setVisibility(View.GONE);
            } else {
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(file.getInfo());
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView icon;
            public ImageView linkIcon;
            public TextView nameView;
            public TextView infoView;
            public ImageView lockIcon;
            public CheckBox checkBox;
        }
    }

    /**
     * These lifecycle overrides only call through to the superclass.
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
