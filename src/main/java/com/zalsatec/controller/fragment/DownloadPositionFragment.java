/*
 * Lists the subdirectories of one directory so the user can drill down to choose a location. Each
 * instance gets a number and a directory path through newInstance arguments, reads them in
 * onAttach and builds the list in onCreateView from File.listFiles. Tapping a row hands its path
 * to the inherited listener's addFragmentToStack, which takes the user one level deeper; the list
 * is not reloaded after it is built.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadPositionFragment extends com.zalsatec.controller.BaseFragment {

    /**
     * Path used when the fragment has no arguments.
     */
    public static String rootPath = "/";
    /**
     * Taken from the arguments, or 1 when there are none.
     */
    int num;
    String currentDirPath = null;

    private ListView positionListView = null;
    private RelativeLayout emptyLayout = null;
    private Dialog dialog = null;
    public FolderAdapter adapter = null;
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    public static DownloadPositionFragment newInstance(int num, String path) {
        DownloadPositionFragment f = new DownloadPositionFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("currentDirPath", path);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments are read here rather than in onCreate, so currentDirPath is set before
        // onCreateView lists the directory.
        num = getArguments() != null ? getArguments().getInt("num") : 1;
        currentDirPath = getArguments() != null ? getArguments().getString("currentDirPath") : rootPath;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.chose_download_position_fragment, container, false);
        positionListView = (ListView) layout.findViewById(R.id.chose_position_listview);
        // Uses the inherited context field; onDestroy drops the reference.
        dialog = new Dialog(this.context, R.style.noback_dialog);
        emptyLayout = (RelativeLayout) layout.findViewById(R.id.current_folder_null);
        initList();
        return layout;
    }

    private void initList() {
        positionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> baseAdapter, View view, int position, long id) {
                // items is the same list handed to the adapter, so the clicked position indexes
                // the row that was shown.
                Map<String, Object> item = items.get(position);
                String type = (String) item.get("type");
                // loadFolders keeps only directories, so every row takes this branch.
                if (type.equals("folder")) {
                    String f = (String) item.get("path");
                    listener.addFragmentToStack(f);
                }
            }
        });

        items = loadFolders();
        // Shown when the directory has no subfolders or cannot be listed; nothing here hides it
        // again.
        if (items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        adapter = new FolderAdapter(context, items);
        positionListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialog = null;
    }


    /**
     * listFiles returns null when the path is not a directory or cannot be read, which yields an
     * empty list. Plain files are skipped even though their type is computed, and entries stay in
     * whatever order listFiles returns.
     */
    private List<Map<String, Object>> loadFolders() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        File file = new File(currentDirPath);
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("name", files[i].getName());
                item.put("path", files[i].getPath());
                item.put("type", files[i].isFile() ? "file" : "folder");
                if (files[i].isDirectory()) {
                    item.put("img", R.drawable.img_folder);
                    items.add(item);
                }
            }
        }
        return items;
    }


    /**
     * Binds the name and folder icon of each map in the list; getItem and getItemId return fixed
     * placeholders, so callers must read items directly as the click listener does.
     */
    public class FolderAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mItems;

        public FolderAdapter(Context context, List<Map<String, Object>> items) {
            this.mInflater = LayoutInflater.from(context);
            this.mItems = items;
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
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches the child views only for a new row; a recycled row reuses its
            // tagged ViewHolder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.ex_item, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.info = (TextView) convertView.findViewById(R.id.info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The img value is a drawable resource id stored as an Integer and unboxed here.
            viewHolder.icon
                    .setBackgroundResource((Integer) mItems.get(position).get(
                            "img"));
            viewHolder.title.setText((String) mItems.get(position).get("name"));

            String type = (String) mItems.get(position).get("type");
            // Rows from loadFolders are all folders, so the info line is hidden for them.
            if (type.equals("file")) {
                String info = (String) mItems.get(position).get("size");
                viewHolder.info.setVisibility(View.VISIBLE);
                viewHolder.info.setText(info);
            } else {
                viewHolder.info.setVisibility(View.GONE);
            }
            return convertView;
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView info;
        }
    }
}
