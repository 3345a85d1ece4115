/*
 * Manages favorite groups for one folder: it loads the groups from the server into a
 * FavoriteGroupAdapter, creates groups, and adds the folder to or removes it from favorites. It
 * acts as the listener of a bottom popup menu, whose add entry opens a name dialog and whose item
 * taps add the folder to the chosen group. setFolder must be called before those menu events,
 * since they act on currentFolder. Each server call runs through AsyncOperationEngine and reports
 * the outcome by toast; bookmark changes are written to the folder and saved, and the change
 * listener hears of removals and of the menu closing.
 */
package com.zalsatec.controller.favorite;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FavoriteGroup;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileDetailTask;
import com.zalsatec.net.task.info.DetailTask;
import com.zalsatec.net.task.info.NameLookupTask;
import com.zalsatec.net.task.info.RootInfoTask;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.adapter.FavoriteGroupAdapter;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.menu.BottomPopupListMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteGroupController implements BottomPopupListMenu.PopupListListener {

    private Context context;
    private FavoriteGroupAdapter adapter;
    /**
     * Folder being favorited; its bookmark fields are updated and saved after an add or remove
     * succeeds.
     */
    private FileEntity currentFolder;
    /**
     * Reused across loads: cleared and refilled on each successful load, then handed to the
     * adapter.
     */
    private ArrayList<FavoriteGroup> groups;
    /**
     * Optional; told when the folder is removed from favorites and when the menu closes.
     */
    private FavoriteChangeListener listener;

    public FavoriteGroupController(Context context, FavoriteGroupAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        this.groups = new ArrayList<>();
    }

    public void setFolder(FileEntity folder) {
        this.currentFolder = folder;
    }

    /**
     * Sends the new name with a NameLookupTask; on status 200 the group list is reloaded so the
     * new group can appear.
     */
    public void createGroup(String groupName) {
        NameLookupTask task = new NameLookupTask(groupName, new NameLookupTask.NameLookupCallback() {
            @Override
            public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    loadFavoriteGroups();
                    Toast.makeText(context, R.string.create_group_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.create_group_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }

    public void addFolderToGroup(int folderId, int groupId) {
        // On status 200 the reply's id becomes the folder's bookmarkId, the folder is marked
        // bookmarked and saved, and the groups are reloaded.
        FileDetailTask task = new FileDetailTask(folderId, groupId, new FileDetailTask.FileDetailCallback() {
            @Override
            public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    if (currentFolder != null) {
                        currentFolder.bookmarkId = json.optInt("id");
                        currentFolder.isBookmarked = true;
                        currentFolder.saveOrUpdate();
                    }

                    loadFavoriteGroups();
                    Toast.makeText(context, R.string.add_to_favorite_group_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.add_to_favorite_group_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }

    public void loadFavoriteGroups() {
        RootInfoTask task = new RootInfoTask(new RootInfoTask.RootInfoCallback() {
            @Override
            public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    // The old list is cleared only once a 200 reply has arrived, so a failed load
                    // leaves groups untouched.
                    groups.clear();
                    try {
                        // Each result item gives a name, amount and favorite_id; a JSONException
                        // stops parsing and skips the adapter update, leaving groups partly
                        // filled.
                        JSONArray result = json.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            FavoriteGroup group = new FavoriteGroup();
                            JSONObject item = (JSONObject) result.get(i);
                            String name = item.optString("name");
                            int amount = item.optInt("amount");
                            int id = item.optInt("favorite_id");
                            group.setName(name);
                            group.setId(id);
                            group.setAmount(amount);
                            groups.add(group);
                        }
                        adapter.setGroups(groups);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }

    public void confirmRemoveFavorite() {
        ResDialog.Builder builder = new ResDialog.Builder(context);
        builder.setTitle(R.string.warm_tip);
        builder.setMessage(R.string.sure_to_remove_from_favorites);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is sent when no folder has been set.
                if (currentFolder != null) {
                    removeFromFavorite(currentFolder.neid);
                }
            }
        });
        builder.create().show();
    }

    public void removeFromFavorite(int id) {
        // On status 200 the folder's bookmark id is reset to 0 and its flag cleared before saving,
        // and the listener is told even when currentFolder is null.
        DetailTask task = new DetailTask(id, new DetailTask.DetailCallback() {
            @Override
            public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    if (currentFolder != null) {
                        currentFolder.bookmarkId = 0;
                        currentFolder.isBookmarked = false;
                        currentFolder.saveOrUpdate();
                    }
                    if (listener != null) {
                        listener.onFolderChanged(currentFolder);
                    }

                    Toast.makeText(context, R.string.remove_from_favorite_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.remove_from_favorite_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        AsyncOperationEngine.execute(task);
    }

    private void showCreateGroupDialog() {
        View inputView = View.inflate(context, R.layout.disk_create_folder_dialog, null);
        final EditText editText = (EditText) inputView.findViewById(R.id.folder_name);
        editText.setHint(R.string.input_group_name);
        editText.setTextColor(context.getResources().getColor(R.color.dialog_blue_pressed));
        // Group names are capped at 10 characters by this input filter.
        editText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(10)
        });
        ResDialog.Builder builder = new ResDialog.Builder(context);
        builder.setTitle(R.string.input_group_name);
        builder.setContentView(inputView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String groupName = editText.getText().toString();
                // A blank or spaces-only name is refused, but a name that passes is sent
                // untrimmed.
                if (StringUtils.isEmpty(groupName.trim())) {
                    AppContext.getInstance().showToastShort(R.string.text_name_not_null);
                    return;
                }
                createGroup(groupName);
            }
        });
        ResDialog dialog = builder.create();
        // Brings the keyboard up as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    public void setListener(FavoriteChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAddGroupClick() {
        showCreateGroupDialog();
    }

    @Override
    public void onItemSelected(int position) {
        // The instanceof test only filters out a null group; currentFolder must already be set, as
        // its neid is read without a null check.
        FavoriteGroup item = adapter.getGroup(position);
        if (item instanceof FavoriteGroup) {
            addFolderToGroup(currentFolder.neid, item.getId());
        }
    }

    @Override
    public void onMenuHidden() {
        // Closing the menu notifies the listener, if one is set, whether or not anything changed.
        if (listener != null) {
            listener.onFolderChanged(currentFolder);
        }
    }

    public interface FavoriteChangeListener{
        void onFolderChanged(FileEntity folder);
    }
}
