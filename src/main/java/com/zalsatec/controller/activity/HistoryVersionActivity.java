/*
 * Shows the revision history of one file and lets the user preview, download, restore and mark
 * revisions as milestones. The file and its parent arrive as serializable extras. onStart triggers
 * loadHistory, whose network callback rebuilds two shared lists through parseVersions and
 * refreshes the HistoryAdapter. The adapter reads either the full list or the milestone-only list,
 * depending on showAllVersions, which the filter menu sets. Row taps open a revision through
 * openVersion, while each row's more button hands its entry to the more menu, whose actions run in
 * VersionActionHandler; the restore and milestone actions reload the history afterwards.
 */
package com.zalsatec.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchLimitedTask;
import com.zalsatec.network.request.SpaceQueryTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.model.BookmarkManager;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener.NoOpFileListener;
import com.zalsatec.model.listener2.FileBrowserListener;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.expandablelist.ExpandableBaseAdapter;
import com.zalsatec.view.menu.FileListMoreMenu;
import com.zalsatec.view.menu.HistoryFilterMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryVersionActivity extends BaseKickActivity {
    /**
     * Folder holding the file; it is passed on when a revision is opened, previewed or restored.
     */
    private FileEntity parentFile;
    /**
     * File whose history is shown; each revision that is opened or downloaded is a copy of it with
     * that revision's size, hash and rev swapped in.
     */
    private FileEntity currentFile;
    private AppPreferences permissionHelper;
    private AppContext appContext;
    private FileActionController fileController;
    private ImageView fileImage;
    /**
     * Every revision from the last successful load, with the newest at index 0; it is cleared and
     * refilled on each load.
     */
    private List<BookmarkManager> allVersions = new ArrayList<>();
    /**
     * Subset of allVersions flagged as milestones, kept in the same order; when it is empty the
     * filter button is disabled and the full list is forced.
     */
    private List<BookmarkManager> milestoneVersions = new ArrayList<>();
    private ListView listView;
    /**
     * Chooses which list HistoryAdapter reads; each change is followed by notifyDataSetChanged so
     * the ListView does not keep a count from the other list.
     */
    private boolean showAllVersions = true;
    private HistoryAdapter adapter;
    private ImageButton filterButton;
    /**
     * Overlay shown while the filter popup is open and hidden when the popup is dismissed.
     */
    private View floatingView;
    /**
     * Shared action menu; each row's more button points it at that row's entry before
     * VersionActionHandler acts on it.
     */
    private FileListMoreMenu moreMenu;
    private FileBrowserListener fileItemListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history_version);
        Intent intent = getIntent();
        // Both extras must be present, because initViews reads currentFile straight away to set
        // the header icon and name.
        parentFile = (FileEntity) intent.getSerializableExtra("parentFile");
        currentFile = (FileEntity) intent.getSerializableExtra("currentFile");
        fileController = new FileActionController(this, null);
        permissionHelper = AppPreferences.getInstance();
        appContext = AppContext.getInstance();
        initViews();
    }

    private void loadHistory() {
        // Requests the revision list for the current file by path and neid. The callback only acts
        // on status 200, so on any other status the lists and the screen keep their previous
        // contents.
        AsyncOperationEngine.execute(new FetchLimitedTask(currentFile.path, currentFile.neid, new FetchLimitedTask.InfoCallback() {
            @Override
            public void onResult(int status, JSONObject allres) {
                if (status == 200) {
                    JSONArray results = allres.optJSONArray("result");
                    parseVersions(results);
                    // With no milestones the marked-only view would be empty, so the full list is
                    // forced back on.
                    if (milestoneVersions.size() == 0) {
                        showAllVersions = true;
                    }
                    // Refreshes only after both lists are rebuilt; updateFilterButton then greys
                    // out the filter when there is nothing to filter.
                    adapter.notifyDataSetChanged();
                    updateFilterButton();
                }
            }
        }));
    }

    private void updateFilterButton() {
        if (milestoneVersions.size() == 0) {
            filterButton.setEnabled(false);
        } else {
            filterButton.setEnabled(true);
        }
    }

    private void initViews() {
        ImageButton backButton = (ImageButton) findViewById(R.id.back);
        filterButton = (ImageButton) findViewById(R.id.filter);
        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setText(R.string.oldversion);
        fileImage = (ImageView) findViewById(R.id.file_image);
        fileImage.setImageResource(currentFile.getIconResource());
        TextView filename = (TextView) findViewById(R.id.tv_file_name);
        filename.setText(currentFile.name);
        listView = (ListView) findViewById(R.id.lv_oldversion_list);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkManager bookmarkManager = (BookmarkManager) adapter.getItem(position);
                // Builds a copy of the current file that carries the tapped revision's size, hash
                // and rev, so the open path works on that revision without changing currentFile.
                FileEntity oldfile = FileEntity.copyOf(currentFile);
                oldfile.bytes = bookmarkManager.getBytes();
                oldfile.hash = bookmarkManager.getHash();
                oldfile.rev = bookmarkManager.getRev();
                // The version label was upper-cased during parsing; its first character is dropped
                // here and the rest is stored as the revision's version.
                oldfile.version = bookmarkManager.getVersion().substring(1);
                // Position is the row in whichever list is shown, and openVersion treats 0 as the
                // current version.
                openVersion(oldfile, position);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        floatingView = findViewById(R.id.floating);
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap. Both choices set the list mode, refresh at
                // once and then reload from the server.
                HistoryFilterMenu filterMenu = new HistoryFilterMenu(HistoryVersionActivity.this);
                filterMenu.setListener(new HistoryFilterMenu.HistoryFilterListener() {
                    @Override
                    public void onAllVersionSelected() {
                        showAllVersions = true;
                        adapter.notifyDataSetChanged();
                        loadHistory();
                    }

                    @Override
                    public void onMarkedVersionSelected() {
                        showAllVersions = false;
                        adapter.notifyDataSetChanged();
                        loadHistory();
                    }

                    @Override
                    public void onPopupDismissed() {
                        floatingView.setVisibility(View.GONE);
                    }
                });
                // toggle may open or close the popup, so the overlay is shown only when it ended
                // up open; closing goes through onPopupDismissed.
                filterMenu.toggle(v);
                if (filterMenu.isShowing()) {
                    floatingView.setVisibility(View.VISIBLE);
                }
            }
        });
        moreMenu = (FileListMoreMenu) findViewById(R.id.history_more_menu);
        // Menu actions for the entry set by a row's more button are routed to
        // VersionActionHandler.
        fileItemListener = new VersionActionHandler();
        moreMenu.setOnFileItemButtonOnclickListener(fileItemListener);
    }

    protected void openVersion(FileEntity file, int currentPosition) {
        // Two gates run in order: first the account-level preview setting, then the revision's own
        // preview or download right. Failing either one shows a toast and opens nothing.
        if (!this.permissionHelper.isPreviewSupport(AppContext.userId)) {
            appContext.showToast(R.string.preview_forbidden, Toast.LENGTH_SHORT);
            return;
        }
        if (!file.canPreview() && !file.canDownload()) {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
            return;
        }
        // Images go to the photo viewer, which reads its file list from FileSelectionHolder, so a
        // one-item list with index 0 is set before that activity starts.
        if (FileTypeUtils.isImage(file.path)) {
            ArrayList<FileEntity> entities = new ArrayList<FileEntity>();
            entities.add(file);

            FileSelectionHolder.setSelection(entities, 0);

            Intent previewIntent = new Intent(this, PreviewPhotoActivity.class);
            previewIntent.putExtra("is_pastverion_preview", true);
            // Row 0 is flagged as the current version so the viewer can tell it apart from past
            // ones.
            if (currentPosition == 0) {
                previewIntent.putExtra("is_current_version", true);
            }
            previewIntent.putExtra("filentity_parentfile", this.parentFile);
            startActivity(previewIntent);
        } else {
            // The last argument differs only by whether row 0 was tapped, matching the
            // current-version flag of the image branch.
            if (currentPosition == 0) {
                FileActionHelper.openFileChecked(this, parentFile, file, false, false, true, true);
            } else {
                FileActionHelper.openFileChecked(this, parentFile, file, false, false, true, false);
            }
        }
    }

    /**
     * Fills the version lists from the server result, newest version first.
     */
    private void parseVersions(JSONArray results) {
        // Both lists are cleared first so a reload replaces the old entries instead of appending
        // to them; an empty array leaves both lists empty.
        allVersions.clear();
        milestoneVersions.clear();
        ArrayList<BookmarkManager> histories = new ArrayList<>();
        JSONObject result;
        int size = results.length();
        // Walks the server array from its last element back to its first.
        for (int i = size - 1; i >= 0; i--) {
            result = results.optJSONObject(i);
            BookmarkManager oldVersion = new BookmarkManager();
            oldVersion.setBytes(result.optLong("bytes"));
            oldVersion.setHash(result.optString("hash"));
            oldVersion.setDeleted(result.optBoolean("is_deleted"));
            oldVersion.setHashed(result.optBoolean("hash"));
            oldVersion.setModified(result.optString("modified"));
            oldVersion.setOp(translateOp(result.optString("op")));
            oldVersion.setPath(result.optString("path"));
            oldVersion.setRev(result.optString("rev"));
            oldVersion.setRoot(result.optString("root"));
            oldVersion.setUser(result.optString("user"));
            // Stored upper-cased; rows show it as is, and the open and download paths drop its
            // first character.
            oldVersion.setVersion(result.optString("version").toUpperCase());
            // Any nonzero milestone value counts as marked, and a missing key reads as 0.
            oldVersion.setMilestone((result.optInt("milestone")) != 0 ? true : false);
            oldVersion.setMilestoneDesc(result.optString("milestone_desc"));
            // The index counts from the front of the reversed list: with 3 results, i = 2 gives
            // index 0 and i = 0 gives index 2.
            oldVersion.setIndex(size - i - 1);
            // Edit and download rights are copied from the current file and not read per revision.
            oldVersion.setCanEdit(currentFile.canEdit());
            oldVersion.setCanDownload(currentFile.canDownload());
            oldVersion.setVirus(result.optBoolean("isvirus"));

            allVersions.add(oldVersion);
            // Milestones are collected in the same pass, so milestoneVersions keeps the
            // newest-first order of allVersions.
            if (oldVersion.isMilestone()) {
                milestoneVersions.add(oldVersion);
            }
        }
    }

    /**
     * Maps the server's operation code to a localized label. Several codes share the update label,
     * and any code not listed is returned unchanged.
     */
    private String translateOp(String op) {
        if (op.equals("update")) {
            op = getResources().getString(R.string.op_update);
        } else if (op.equals("delete")) {
            op = getResources().getString(R.string.op_update);
        } else if (op.equals("create")) {
            op = getResources().getString(R.string.op_create);
        } else if (op.equals("restore")) {
            op = getResources().getString(R.string.op_restore);
        } else if (op.equals("move")) {
            op = getResources().getString(R.string.op_update);
        } else if (op.equals("rename")) {
            op = getResources().getString(R.string.op_update);
        }
        return op;
    }

    private void saveMilestone(final BookmarkManager oldfile) {
        // Sends the current file's neid together with the revision's rev and milestone
        // description. The history is reloaded whatever the status; on failure the server's
        // message is also shown as a toast when a body came back.
        AsyncOperationEngine.execute(new SpaceQueryTask(currentFile.neid, oldfile.getRev(), oldfile.getMilestoneDesc(), new SpaceQueryTask.SpaceQueryCallback() {
            @Override
            public void onResult(int status, JSONObject spaces) {
                if (status == 200) {
                    loadHistory();
                } else {
                    loadHistory();
                    if (spaces != null) {
                        String msg = spaces.optString("message");
                        Toast.makeText(HistoryVersionActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));
    }

    /**
     * Reads from allVersions or milestoneVersions according to showAllVersions, so getCount and
     * getItem always use the same list.
     */
    class HistoryAdapter extends ExpandableBaseAdapter {
        @Override
        public int getCount() {
            if (showAllVersions) {
                return allVersions.size();
            } else {
                return milestoneVersions.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (showAllVersions) {
                return allVersions.get(position);
            } else {
                return milestoneVersions.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookmarkManager entry = (BookmarkManager) getItem(position);
            ViewHolder vh;
            // Rows are recycled through a ViewHolder kept in the view tag, so each visibility
            // below is set in both branches; otherwise a recycled row would keep labels from an
            // earlier row.
            View view = convertView;
            if (view == null) {
                view = View.inflate(HistoryVersionActivity.this, R.layout.layout_oldversion_item, null);
                vh = new ViewHolder();
                vh.icon = (TextView) view.findViewById(R.id.icon);
                vh.modified = (TextView) view.findViewById(R.id.modified);
                vh.username = (TextView) view.findViewById(R.id.username);
                vh.userOp = (TextView) view.findViewById(R.id.userop);
                vh.milestone = (TextView) view.findViewById(R.id.milestone);
                vh.currentTag = (TextView) view.findViewById(R.id.tv_current);
                vh.moreButton = (ImageView) view.findViewById(R.id.iv_item_more);
                vh.virusWarning = (TextView) view.findViewById(R.id.tv_warning_virus);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            vh.icon.setText(entry.getVersion());
            if (FileTypeUtils.isImage(currentFile.path)) {
                FileEntity oldfile = FileEntity.copyOf(currentFile);
                oldfile.bytes = entry.getBytes();
                oldfile.hash = entry.getHash();
                oldfile.rev = entry.getRev();
            }
            vh.modified.setText(entry.getModified());
            vh.username.setText(entry.getUser());
            vh.userOp.setText(entry.getOp());

            if (entry.isMilestone()) {
                vh.milestone.setVisibility(View.VISIBLE);
                vh.milestone.setText(entry.getMilestoneDesc());
            } else {
                vh.milestone.setVisibility(View.GONE);
            }

            // In the marked-only view the first row is only the current version if it is also the newest one
            if (position == 0) {
                vh.currentTag.setVisibility(View.VISIBLE);
                // Example: if the newest revision is unmarked and an older one is the newest
                // milestone, row 0 of the marked list is that older one. Its version differs from
                // the first entry of allVersions, so the tag is hidden.
                if (!showAllVersions && !milestoneVersions.get(position).getVersion().equals(allVersions.get(position).getVersion())) {
                    vh.currentTag.setVisibility(View.GONE);
                }
            } else {
                // Other rows use INVISIBLE rather than GONE, so they keep the tag's space and line
                // up with row 0.
                vh.currentTag.setVisibility(View.INVISIBLE);
            }

            vh.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is bound at click time, so the row whose button was pressed last
                    // decides what the menu's actions apply to.
                    moreMenu.toggleMenu();
                    moreMenu.setHistoryVersion(entry);
                }
            });
            if (entry.isVirus()) {
                vh.virusWarning.setVisibility(View.VISIBLE);
            } else {
                vh.virusWarning.setVisibility(View.GONE);
            }

            return view;
        }
    }

    public class VersionActionHandler extends NoOpFileListener {
        @Override
        public void onFolderSelected(BookmarkManager bookmarkManager) {
            // Downloads the chosen revision as a copy of the current file with that revision's
            // size, hash, rev and version, built the same way as for a row tap.
            FileEntity oldfile = FileEntity.copyOf(currentFile);
            oldfile.bytes = bookmarkManager.getBytes();
            oldfile.hash = bookmarkManager.getHash();
            oldfile.rev = bookmarkManager.getRev();
            oldfile.version = bookmarkManager.getVersion().substring(1);
            fileController.downloadVersion(oldfile);
        }

        @Override
        public void onFolderOpened(BookmarkManager bookmarkManager) {
            // Makes the chosen revision the current one through the file controller, using the
            // entry's path and rev with the current file's neid, and reloads the list once that
            // completes.
            fileController.setCurrentVersion(parentFile, bookmarkManager.getPath(), currentFile.neid, bookmarkManager.getRev(), new FileActionController.RestoreListener() {
                @Override
                public void onComplete() {
                    loadHistory();
                }
            });
        }

        @Override
        public void onFolderRenamed(final BookmarkManager entry) {
            // Reuses a single-text-field dialog layout to enter the milestone description,
            // prefilled when the entry is already marked.
            View view = View.inflate(HistoryVersionActivity.this, R.layout.disk_create_folder_dialog, null);
            final EditText editText = (EditText) view.findViewById(R.id.folder_name);
            editText.setHint(R.string.mark_milestone_hint);
            editText.setTextColor(getResources().getColor(R.color.dialog_blue_pressed));
            if (entry.isMilestone()) {
                editText.setText(entry.getMilestoneDesc());
            }
            // The input filter caps descriptions at 10 characters.
            InputFilter[] filters = {new InputFilter.LengthFilter(10)};
            editText.setFilters(filters);
            ResDialog.Builder builder = new ResDialog.Builder(HistoryVersionActivity.this);
            builder.setTitle(R.string.mark_milestone);
            if (entry.isMilestone()) {
                builder.setTitle(R.string.edit_mark_milestone);
            }
            builder.setContentView(view);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString();
                    // Blank or whitespace-only input closes the dialog without saving; otherwise
                    // the untrimmed text is stored on the entry before it is sent.
                    if (StringUtils.isEmpty(name.trim())) {
                        return;
                    }
                    entry.setMilestoneDesc(name);
                    saveMilestone(entry);
                }
            });
            final ResDialog dialog = builder.create();
            // Keeps the soft keyboard up so the user can type right away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }

        @Override
        public void onFolderDownloaded(BookmarkManager entry) {
            // Unmarks by clearing the flag and the description locally and sending the empty
            // description through the same save call; the reload that follows replaces the local
            // entry in any case.
            entry.setMilestone(false);
            entry.setMilestoneDesc("");
            saveMilestone(entry);
        }
    }

    class ViewHolder {
        public TextView icon;
        public TextView modified;
        public TextView username;
        public TextView userOp;
        public TextView milestone;
        public TextView currentTag;
        public ImageView moreButton;
        public TextView virusWarning;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here instead of in onCreate refreshes the list each time the screen comes back
        // to the front, for example after returning from a preview.
        loadHistory();
    }
}
