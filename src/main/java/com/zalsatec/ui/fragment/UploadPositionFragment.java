/*
 * Lists the entries of one local directory so the user can pick where to upload. newInstance
 * stores a number and a directory path in the fragment arguments. onAttach reads them back, or
 * falls back to 1 and rootPath when there are none. onCreateView then inflates the layout and
 * calls setupList, which builds one map per entry and binds the list to a FileListAdapter2.
 * Entries that are not directories are also gathered in imageFiles, which onResume hands to
 * fileListener.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalsatec.R;
import com.zalsatec.common.NetworkUtils;
import com.zalsatec.ui.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPositionFragment extends BaseFragment {
    /**
     * Directory used when the fragment has no arguments; it is public and static, so changing it
     * affects every instance attached afterwards.
     */
    public static String rootPath = "/";
    int sourceNum;
    String currentDirPath = null;
    private ListView listView = null;
    private RelativeLayout emptyFolderView = null;
    private Dialog loadingDialog = null;
    public FileListAdapter2 adapter = null;
    /**
     * Maps shown by the list; setupList replaces this list and gives the same object to adapter,
     * so changes made through updateItem show after notifyDataSetChanged.
     */
    List folders = new ArrayList();
    /**
     * Holds the maps of every entry that is not a directory; loadFolderItems only adds to it and
     * nothing here clears it.
     */
    private List imageFiles = new ArrayList();
    private LayoutInflater inflater = null;
    private ArrayList items = new ArrayList();

    public static UploadPositionFragment newInstance(int num, String dirPath) {
        UploadPositionFragment f = new UploadPositionFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("currentDirPath", dirPath);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs listView and emptyFolderView, so it may only run after onCreateView has looked them
     * up.
     */
    private void setupList() {
        listView.setOnItemClickListener(new FolderItemClickListener(this));
        folders = loadFolderItems();
        // The empty view is only ever made visible here and is never hidden again by this
        // fragment.
        if (folders.size() == 0) {
            emptyFolderView.setVisibility(View.VISIBLE);
        }
        adapter = new FileListAdapter2(context, folders);
        listView.setAdapter(adapter);
    }

    /**
     * Each map has the keys name, path, type, modified, isSelected and img, and also size for
     * non-directories. listFiles gives null when the path is not a readable directory, which
     * yields an empty list. Example: a folder holding directory a and file b.jpg gives two maps,
     * typed folder and file, and only the map for b.jpg also goes into imageFiles.
     */
    private List loadFolderItems() {
        List list = new ArrayList();
        File f = new File(currentDirPath);
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Map fileMap = new HashMap();
                fileMap.put("name", files[i].getName());
                fileMap.put("path", files[i].getPath());
                fileMap.put("type", files[i].isFile() ? "file" : "folder");
                fileMap.put("modified", Long.valueOf(files[i].lastModified()));
                fileMap.put("isSelected", Boolean.valueOf(false));
                if (files[i].isDirectory()) {
                    fileMap.put("img", Integer.valueOf(R.drawable.img_folder));
                } else {
                    fileMap.put("img", Integer.valueOf(NetworkUtils.getFileIcon(files[i].getName())));
                    fileMap.put("size", NetworkUtils.formatSize(files[i].length()));
                    imageFiles.add(fileMap);
                }
                list.add(fileMap);
            }
        }
        return list;
    }

    @Override
    public void updateItem(Map map, boolean isReplace) {
        if (folders.contains(map)) {
            folders.set(folders.indexOf(map), map);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so currentDirPath is already set when setupList lists the
        // directory.
        this.sourceNum = getArguments() != null ? getArguments().getInt("num") : 1;
        this.currentDirPath = getArguments() != null ? getArguments().getString("currentDirPath") : rootPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.chose_upload_position_fragment, container, false);
        this.listView = (ListView) v.findViewById(R.id.chose_upload_listview);
        this.loadingDialog = new Dialog(this.context, R.style.noback_dialog);
        this.emptyFolderView = (RelativeLayout) v.findViewById(R.id.current_folder_null);
        setupList();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.loadingDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // fileListener comes from BaseFragment and receives the same list object every time the
        // fragment resumes.
        fileListener.onFilesLoaded(this.imageFiles);
    }
}
