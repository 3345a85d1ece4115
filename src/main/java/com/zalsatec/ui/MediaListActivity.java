/*
 * Shows device media in a grid and queues the chosen items for upload to a remote folder. A loader
 * with id 4095, started in onResume and destroyed in onDestroy, delivers a cursor that is handed
 * to a MediaLoadTask. A tap toggles an item's selected flag, the select-all box sets every flag,
 * and both refresh the title. The confirm button converts the selected items into TaskInfo records
 * and broadcasts them. An ImageLoader supplies the thumbnails; it pauses during flings and stops
 * while the activity is paused.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.trans.TransferDirection;

import java.util.ArrayList;
import java.util.List;

public class MediaListActivity extends Activity implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    MediaAdapter adapter;
    private Button cancelButton;
    private Button sureButton;
    private ImageView backButton;
    private CheckBox allSelectBox;
    private TextView titleView;
    private GridView gridView;
    /**
     * Remote destination for every upload, taken from the remote_url extra; "/" when that extra is
     * null or empty.
     */
    private String remotePath;

    private ImageLoader imageLoader;

    private void loadThumbnail(MediaItem item, ImageView imageView) {
        imageLoader.loadImage(item, imageView);
    }

    private void initImageLoader() {
        imageLoader = new ImageLoader(this, 300);
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.setFadeIn(true);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        cancelButton = (Button) findViewById(R.id.cancel);
        sureButton = (Button) findViewById(R.id.sure);
        backButton = (ImageView) findViewById(R.id.back);
        allSelectBox = (CheckBox) findViewById(R.id.all_select);

        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The select-all box reacts to every change of its checked state, so each change selects
        // or clears all items.
        allSelectBox.setOnCheckedChangeListener(this);
        sureButton.setText(R.string.upload);

        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(this);

        adapter = new MediaAdapter(this);
        gridView.setAdapter(adapter);
    }

    void uploadSelected() {
        ArrayList<TaskInfo> transInfoList = new ArrayList<>();
        List<MediaItem> medias = adapter.getItems();
        // Only items with selected set become tasks. Each task uses the item's path as both id and
        // local path, with state 1 and the current time.
        for (MediaItem item : medias) {
            if (item.selected) {
                TaskInfo info = new TaskInfo();
                info.id = item.path;
                info.direction = TransferDirection.U.toString();
                info.local_path = item.path;
                info.remote_path = remotePath;
                info.state = 1;
                info.time = System.currentTimeMillis();
                info.uid = AppContext.uid;
                transInfoList.add(info);
            }
        }

        // Nothing is broadcast when no item is selected, but the activity closes either way.
        if (!transInfoList.isEmpty()) {
            Intent intent = new Intent("com.zalsatec.intent.action.TRANSPORT");
            intent.putParcelableArrayListExtra("com.zalsatec.intent.extra.FILE_LIST", transInfoList);
            this.sendBroadcast(intent);
        }
        finish();
    }

    /**
     * The loader argument is not used; the cursor is passed to a new MediaLoadTask.
     */
    public void loadMediaItems(Loader loader, Cursor cursor) {
        MediaLoadTask mediaLoadTask = new MediaLoadTask(this);
        mediaLoadTask.execute(cursor);
    }

    void updateTitle() {
        int selectedCount = adapter.getSelectedCount();
        // With 0 selected, the plain album title shows; otherwise the count is filled into
        // selected_count_title, so 5 selected items fills in 5.
        if (selectedCount == 0)
            this.titleView.setText(R.string.album);
        else
            this.titleView.setText(getString(R.string.selected_count_title, selectedCount));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // notifyDataSetChanged is needed so the grid redraws the changed selection flags.
        adapter.selectAll(checked);
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
            case R.id.back:
                finish();
                break;
            case R.id.sure:
                uploadSelected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_media);
        initImageLoader();
        initViews();

        remotePath = getIntent().getStringExtra("remote_url");
        if (TextUtils.isEmpty(remotePath))
            remotePath = "/";
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        return new MediaLoader(this);
    }

    @Override
    protected void onDestroy() {
        // This must use the same id, 4095, as the initLoader call in onResume.
        getLoaderManager().destroyLoader(4095);
        imageLoader.close();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        MediaItem item = (MediaItem) adapter.getItem(position);
        // Toggles the tapped item in place; the select-all box is left as it is.
        item.selected = !item.selected;
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadMediaItems(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the items built from the cursor that the loader is releasing.
        adapter.clearItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears any fling pause and stops thumbnail loading until onResume clears the stopped
        // flag.
        imageLoader.setPauseWork(false);
        imageLoader.setStopped(true);
        imageLoader.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so returning to the activity does not
        // create a second loader.
        getLoaderManager().initLoader(4095, null, this);
        imageLoader.setStopped(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling pauses thumbnail work; touch scrolling and idle both resume it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            imageLoader.setPauseWork(true);
        } else {
            imageLoader.setPauseWork(false);
        }
    }
}
