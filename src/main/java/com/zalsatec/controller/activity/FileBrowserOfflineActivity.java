/*
 * Browses a local download folder whose root is built from the user's download position plus the
 * pathType and path extras. Navigation is kept in pathStack: the bottom entry is the root and the
 * top is the current folder; enterFolder pushes, goUp pops, and back or the close button pop until
 * only the root remains, then finish. Each listing becomes a list of maps with name, path, type,
 * time, icon and, for files, size, which FileListAdapter draws as expandable rows with open and
 * cancel actions. Files open by type: an unsupported format shows a toast, text goes to the cached
 * viewer, and anything else goes to an external app.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.expandablelist.ActionSlideExpandableListView;
import com.zalsatec.view.expandablelist.ExpandableBaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FileBrowserOfflineActivity extends LDFragmentActivity {

    private ImageView closeButton;
    private TextView documentName;
    private ActionSlideExpandableListView filesList;
    private FileListAdapter adapter;
    /**
     * A size of 1 means the current folder is the root.
     */
    private Stack<File> pathStack = new Stack<File>();
    private List<Map<String, Object>> fileEntries = new ArrayList<Map<String, Object>>();
    private String rootPath;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_files_offline);
        Intent intent = getIntent();
        // For example, download position "/sdcard/dl", pathType "docs" and path "/a" give
        // "/sdcard/dl/docs/a"; no separator is added between pathType and path, and an absent
        // extra is concatenated as "null".
        rootPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" +
                intent.getStringExtra("pathType") + intent.getStringExtra("path");
        initViews();
        // With an empty stack, enterFolder ignores the name and opens rootPath.
        enterFolder("");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lists the current folder again each time the activity becomes visible, including right
        // after onCreate.
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // Finishing at size 1 instead of popping keeps the root on the stack, which every peek
        // here relies on.
        if (pathStack.size() <= 1) {
            finish();
        } else {
            goUp();
        }
    }

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_preview);
        documentName = (TextView) findViewById(R.id.document_name);

        filesList = (ActionSlideExpandableListView) findViewById(R.id.files_list);
        adapter = new FileListAdapter(this);
        filesList.setAdapter(adapter);
        emptyView = findViewById(R.id.empty_view);
        filesList.setEmptyView(emptyView);
        filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pathStack.size() <= 1) {
                    finish();
                } else {
                    goUp();
                }
            }
        });
    }

    private void openItem(int position) {
        // The name comes from the adapter's map at this position and is resolved against the
        // folder on top of the stack.
        String fileName = ((String) ((Map<String, Object>) adapter.getItem(position)).get("name"));
        File file = new File(pathStack.peek(), fileName);
        if (file.isDirectory()) {
            enterFolder(fileName);
        } else {
            openFile(fileName);
        }
    }

    private void deleteItem(int position) {
        String fileName = ((String) ((Map<String, Object>) adapter.getItem(position)).get("name"));
        File file = new File(pathStack.peek(), fileName);
        // The row is removed right away; no result of the delete is checked here.
        FileActionController.deleteFileAsync(file);
        adapter.removeItem(position);
        adapter.notifyDataSetChanged();
        filesList.expandableAdapter.collapseLastOpen();
    }

    private void updateTitle() {
        // Calls peek on the stack, which always holds the root once enterFolder has run.
        String current = pathStack.peek().getName();
        documentName.setText(current);
    }

    private void refreshList() {
        File current = pathStack.peek();
        // If the folder is gone, the adapter keeps its current items.
        if (current.exists() && current.isDirectory()) {
            adapter.setItems(listFiles(current));
            adapter.notifyDataSetChanged();
        }
    }

    private void enterFolder(String name) {
        File folder;
        // Names resolve against the current top; an empty stack means this call opens the root.
        if (pathStack.size() > 0) {
            folder = new File(pathStack.peek(), name);
        } else {
            folder = new File(rootPath);
        }
        // A name that is not an existing directory leaves the stack and list as they were; a
        // missing root is still pushed so the stack always holds the root.
        if (folder.isDirectory() && folder.exists()) {
            adapter.setItems(listFiles(folder));
            adapter.notifyDataSetChanged();
            // The folder is pushed only after it has been listed. For example, at /r, entering "a"
            // pushes /r/a if it is a directory; otherwise only the title is refreshed.
            pathStack.push(folder);
        } else if (pathStack.isEmpty()) {
            pathStack.push(folder);
        }
        updateTitle();
    }

    private void goUp() {
        // Callers reach this only when the stack holds at least two entries; popping at the root
        // would make peek throw EmptyStackException.
        pathStack.pop();
        File current = pathStack.peek();
        // If the parent folder no longer exists, the list keeps the child's items and only the
        // title changes.
        if (current.exists() && current.isDirectory()) {
            adapter.setItems(listFiles(current));
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    private void openFile(String name) {
        File file = new File(pathStack.peek(), name);
        if (file.exists() && file.isFile()) {
            // Format support is checked first; only supported files are split into text and
            // non-text.
            if (!FileTypeUtils.isFormatSupported(this, file.getPath())) {
                Toast.makeText(this, R.string.file_format_not_support, Toast.LENGTH_SHORT)
                        .show();
            } else if (FileTypeUtils.isTextFile(name)) {
                FileActionHelper.openCachedFile(this, file);
            } else {
                FileActionHelper.openWithExternalApp(this, file);
            }
        }
    }

    private List<Map<String, Object>> listFiles(File folder) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        File[] files = folder.listFiles();
        // File.listFiles returns null when the path is not a readable directory, which yields an
        // empty listing.
        if (files == null) {
            return result;
        }
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", files[i].getName());
            map.put("path", files[i].getPath());
            // Anything that is not a regular file is labelled a folder.
            map.put("type", files[i].isFile() ? "file" : "folder");
            // Stored as a boxed Long, which getView casts back.
            map.put("modified", files[i].lastModified());
            map.put("isSelected", false);
            // size 只对于文件记录
            if (files[i].isDirectory()) {
                map.put("img", R.drawable.img_folder);
            } else {
                map.put("img", FileUtils.getFileIconRes(files[i].getName()));
                map.put("size", StorageUtil.formatSize(files[i].length()));
                fileEntries.add(map);
            }
            result.add(map);
        }
        return result;
    }


    public class FileListAdapter extends ExpandableBaseAdapter {
        private List<Map<String, Object>> items;
        private LayoutInflater inflater;

        /**
         * Keeps the given list itself, so removeItem edits the same list returned by listFiles.
         */
        public void setItems(List<Map<String, Object>> items) {
            this.items = items;
        }

        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Before setItems runs, the adapter reports zero rows.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void removeItem(int position) {
            items.remove(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FileItemHolder holder = null;
            if (convertView == null) {
                holder = new FileItemHolder();
                convertView = inflater.inflate(R.layout.layout_offline_browse_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.type);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_or_folder_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.file_info);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
                holder.openButton = (RadioButton) convertView.findViewById(R.id.folder_show_bottom_open);
                holder.updateButton = (RadioButton) convertView.findViewById(R.id.folder_show_bottom_updateoffline);
                holder.cancelButton = (RadioButton) convertView.findViewById(R.id.folder_show_bottom_canceloffline);
                convertView.setTag(holder);
            } else {
                holder = (FileItemHolder) convertView.getTag();
            }

            String name = (String) items.get(position).get("name");
            holder.nameView.setText(name);
            holder.icon.setImageResource((Integer) items.get(position).get("img"));

            String type = (String) items.get(position).get("type");
            long lastModifyTime = (Long) items.get(position).get("modified");
            String fileInfo = "";

            holder.checkBox.setVisibility(View.VISIBLE);
            // Folders have no "size" entry, so their info line shows only the time, and only files
            // get the open button.
            if (type.equals("file")) {
                fileInfo = (String) items.get(position).get("size");
                holder.openButton.setVisibility(View.VISIBLE);
            } else {
                holder.openButton.setVisibility(View.GONE);
            }
            holder.infoView.setVisibility(View.VISIBLE);
            // A file shows the formatted time, four spaces, then its size; a folder shows the time
            // followed by the spaces.
            holder.infoView.setText(StringUtils.formatTimestamp(lastModifyTime) + "    " + fileInfo);


            // Leaves the check box hidden on every row of this screen.
            holder.checkBox.setVisibility(View.GONE);
            // Image files have their type icon replaced by the local image at the current folder's
            // path.
            if (FileTypeUtils.isImage(name)) {
                String path = pathStack.peek().getPath() + "/" + name;
                loadLocalImage(path, holder.icon);
            }

            // The update action is disabled on every row.
            holder.updateButton.setEnabled(false);
            // Listeners are set on every bind because a recycled row still holds listeners for its
            // previous position.
            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(position);
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time; deleteItem's notifyDataSetChanged
                    // rebinds rows, so later rows get their new positions.
                    deleteItem(position);
                }
            });
            return convertView;
        }


        public final class FileItemHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView infoView;
            public CheckBox checkBox;
            public RadioButton openButton;
            public RadioButton updateButton;
            public RadioButton cancelButton;
        }
    }
}
