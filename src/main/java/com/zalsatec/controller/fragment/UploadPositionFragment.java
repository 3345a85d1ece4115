/*
 * Lists the entries of one local directory so the user can pick files to upload. onAttach reads
 * the directory path from the arguments, and onCreateView builds one map per entry through
 * loadLocalItems and hands that same list to FolderListAdapter, so changes to a map appear once
 * the adapter is notified. Tapping a folder asks the listener to push another fragment for that
 * path. Tapping a file flips its isSelected flag and reports it to the listener. onResume gives
 * the listener every file map of this directory and this fragment, so the listener can later call
 * transferUploadTask to refresh the list.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseFragment;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPositionFragment extends BaseFragment {
    /**
     * Directory listed when the fragment was created without any arguments.
     */
    public static String ROOT_DIR = "/";
    int num;
    String currentDirPath = null;
    /* 控制参数 */
    private ListView listView = null;
    private RelativeLayout emptyView = null;
    private Dialog progressDialog = null;
    public FolderListAdapter adapter = null;
    /* 列表项的资源 */
    private List<Map<String, Object>> items =  new ArrayList<Map<String, Object>>();
    /**
     * Holds only the file maps from loadLocalItems, not the folder maps; they are the same map
     * objects held in items, so a selection change is visible through both lists.
     */
    private List<Map<String, Object>> fileItems = new ArrayList<Map<String, Object>>();
    private LayoutInflater inflater = null;
    private ArrayList<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
    /**
     * Values go into the arguments Bundle rather than fields, so they survive when the framework
     * recreates the fragment; onAttach reads them back.
     */
    public static UploadPositionFragment newInstance(int num, String currentDirPath) {
        UploadPositionFragment fragment = new UploadPositionFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("currentDirPath", currentDirPath);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without any arguments, num becomes 1 and the listed directory is the root "/".
        num = getArguments() != null ? getArguments().getInt("num") : 1;
        currentDirPath = getArguments() != null ? getArguments().getString("currentDirPath") : ROOT_DIR;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.chose_upload_position_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.chose_upload_listview);
        progressDialog = new Dialog(context, R.style.noback_dialog);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.current_folder_null);
        setupListView();

        return rootView;
    }

    /**
     * 初始化数据列表项
     */
    private void setupListView() {
        // The listener reads the items field at click time, which by then is the list built below,
        // so position indexes the same list the adapter draws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Map<String, Object> item = items.get(position);
                String type = (String) item.get("type");
                // type is always "file" or "folder" as set in loadLocalItems, so anything that is
                // not a folder is treated as a selectable file.
                if(type.equals("folder")) {
                    // 调用listener加载另一个fragment
                    String path = (String) item.get("path");
                    listener.addFragmentToStack(path);
                } else {
                    Map<String, Object> selectedItem = items.get(position);
                    boolean currentSelected = (Boolean) selectedItem.get("isSelected");
                    // The map is changed in place, so the adapter sees the new flag on redraw; the
                    // new state, not the old one, is passed to the listener.
                    selectedItem.put("isSelected", !currentSelected);
                    adapter.notifyDataSetChanged();
                    listener.transferUploadTask(selectedItem, !currentSelected);
                }
            }
        });
        // Must run before the adapter is built, because the adapter keeps a reference to this
        // exact list.
        items = loadLocalItems();
        // The placeholder is shown for a directory with no entries and for one that could not be
        // listed.
        if(items.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter = new FolderListAdapter(context, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the listener is given this directory's files and this fragment
        // again, including when the user comes back from a deeper folder.
        listener.transferCurrentDirAllFile(fileItems);
        listener.transferFragment(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog = null;
    }
    
    /**
     * Builds one map per entry with the keys name, path, type, modified, isSelected and img; files
     * also get size and are appended to fileItems. Entries keep the order that listFiles returns,
     * which the JDK does not specify.
     */
    private List<Map<String, Object>> loadLocalItems(){
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        File root = new File(currentDirPath);
        File[] files = root.listFiles();
        // listFiles returns null when the path is not a readable directory, and the result is then
        // an empty list.
        if(files != null){
             for(int i = 0 ; i < files.length; i ++){
                     Map<String, Object> map = new HashMap<String, Object>();
                     // 展示的元素
                     map.put("name", files[i].getName());
                     // 点击文件夹进入下一层目录的时候用到
                     map.put("path", files[i].getPath());
                     map.put("type", files[i].isFile() ? "file" : "folder");
                     // Stored as a boxed Long; getView casts it back with (Long), so another
                     // number type here would throw.
                     map.put("modified", files[i].lastModified());
                     map.put("isSelected", false);
                     if(files[i].isDirectory()){
                         map.put("img", R.drawable.img_folder);
                     } else {
                         map.put("img", FileUtils.getFileIconRes(files[i].getName()));
                         map.put("size", StorageUtil.formatSize(files[i].length()));
                         fileItems.add(map);
                     }
                     items.add(map);
             }
        }
        return items;
    }

    @Override
    public void transferUploadTask(Map<String, Object> fileItem, boolean isSelected) {
        // HashMap equality compares contents, so contains and indexOf find the first entry whose
        // keys and values all match the given map, not necessarily the same object. set then puts
        // the given map in that place before the list is redrawn.
        if(items.contains(fileItem)){
            int position = items.indexOf(fileItem);
            items.set(position, fileItem);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, so it holds no reference to the fragment and reads only from the list it was given.
     */
    public static class FolderListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, Object>> items;

        public FolderListAdapter(Context context, List<Map<String, Object>> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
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
            final ViewHolder holder;
            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // only when no old row is offered.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.upload_position_listview_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.type);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_or_folder_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.file_info);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setBackgroundResource((Integer) items.get(position).get("img"));
            holder.nameView.setText((String) items.get(position).get("name"));
            final String fileType = (String) items.get(position).get("type");
            final long modifiedTime = (Long) items.get(position).get("modified");
            // Every branch sets visibility and checked state again, because a recycled row may
            // still show an earlier entry's values. Folders hide both the checkbox and the info
            // line.
            if(fileType.equals("file")) {
                holder.checkBox.setVisibility(View.VISIBLE);
                final String fileSize = (String) items.get(position).get("size");
                holder.infoView.setVisibility(View.VISIBLE);
                // The info line is the formatted modification time, four spaces, then the size
                // string from StorageUtil.formatSize.
                holder.infoView.setText(StringUtils.formatTimestamp(modifiedTime) + "    " +fileSize);
                boolean color = (Boolean) items.get(position).get("isSelected");
                if(color) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView infoView;
            public CheckBox checkBox;
        }
    }
}
