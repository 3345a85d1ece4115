/*
 * Lets the user pick photos from the device's media store for upload. onCreate reads the selection
 * mode, remote path and destination folder from the launching intent, then starts a cursor loader
 * that queries images and/or videos. onLoadFinished copies the rows and filters them in an
 * AsyncTask to image files that still exist, and, with the toggle on, to files with no
 * UploadedFile record; the result is sorted, given stable indexes and handed to the grid adapter.
 * Tapping a cell opens PreviewPhotoUploadActivity with the whole list, and its result replaces the
 * list and destination. Check changes from the adapter reach updateSelectCount, which enables the
 * upload bar only while something is checked.
 */
package com.zalsatec.controller.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.FileEntry;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.UploadedFile;
import com.zalsatec.model.listener2.WebCallback;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.sort.NameComparator;
import com.zalsatec.view.ChoseUploadPathBar;
import com.zalsatec.view.WToggleButton;
import com.zalsatec.view.adapter.MediaGridAdapter;
import com.zalsatec.view.adapter.photo.PhotoGridAdapter;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 上传照片主activity
 */
public class MediaFileUploadActivity extends BaseKickActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, WebCallback {

    /**
     * Bit flags combined with | in the TYPE_TO_SELECT extra; the default 1 | 2 = 3 asks the loader
     * for both images and videos.
     */
    public static int SELECT_TYPE_IMAGE = 1;
    public static int SELECT_TYPE_VIDEO = 2;
    public static String TYPE_TO_SELECT = "type_to_select";
    public static String TYPE_OF_CHOICE = "type_of_choice";
    public static int IMAGE_SIZE = 300;
    /**
     * Static, so it is shared by every instance in the process: a reopened screen keeps counting
     * from where the last one stopped rather than restarting at 1.
     */
    private static int nextItemIndex = 1;
    private TextView cancelView;
    private TextView titleView;
    private WToggleButton noUploadToggle;
    private ImageButton backButton;
    private ImageView backImage;
    private TextView selectNumView;
    private ChoseUploadPathBar uploadPathBar;
    private GridView gridView;
    private PhotoGridAdapter adapter;
    /**
     * Refilled in place by onPostExecute, so the adapter can keep a reference to it; the adapter's
     * items may instead point at a list returned by the preview screen.
     */
    private List<FileEntry> mediaItems = new ArrayList<FileEntry>();
    /**
     * Remembers the index first given to each entry key, so a reload gives the same entry the same
     * index.
     */
    private Map<String, Integer> itemIds = new HashMap<String, Integer>();
    private int selectType;
    private int choiceType;
    private FileEntity destFile;
    private boolean isLoading = false;
    private String remoteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_media_upload);
        selectType = getIntent().getIntExtra(TYPE_TO_SELECT,
                SELECT_TYPE_IMAGE | SELECT_TYPE_VIDEO);
        choiceType = getIntent().getIntExtra(TYPE_OF_CHOICE, MediaGridAdapter.CHOICE_TYPE_DEFAULT);
        remoteUrl = getIntent().getStringExtra("remote_url");
        // An empty or missing remote path falls back to the root "/".
        if (TextUtils.isEmpty(remoteUrl)) {
            remoteUrl = "/";
        }
        destFile = (FileEntity) getIntent().getSerializableExtra(
                "box_intent_fileentity");
        initViews();
        // The same loader id is used by reload and onDestroy; they must match for restart and
        // destroy to reach this loader.
        this.getLoaderManager().initLoader(8191, null, this);
        titleView.setText(R.string.text_all_pic);

    }

    /**
     * restartLoader drops the current loader and builds a new one through onCreateLoader, and
     * forceLoad starts the query at once. Any exception is ignored, so a failed reload leaves the
     * grid as it was.
     */
    public void reload() {
        try {
            this.getLoaderManager().restartLoader(8191, null, this)
                    .forceLoad();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying the loader resets it, which unregisters its content observer in
        // MediaCursorLoader.onReset.
        this.getLoaderManager().destroyLoader(8191);
        super.onDestroy();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.cancel);
        cancelView.setVisibility(View.VISIBLE);
        noUploadToggle = (WToggleButton) findViewById(R.id.wb_no_upload);
        selectNumView = (TextView) findViewById(R.id.tv_select_num);
        selectNumView.setText(String.format(getString(R.string.text_select_pic_num), 0));
        titleView = (TextView) findViewById(R.id.activity_title);
        backButton = (ImageButton) findViewById(R.id.back);
        backImage = (ImageView) findViewById(R.id.back);
        uploadPathBar = (ChoseUploadPathBar) findViewById(R.id.chose_upload_path_bar);
        uploadPathBar.setIsPicUpload(true);
        uploadPathBar.setDestFile(destFile);
        // The upload button stays disabled until updateSelectCount finds at least one checked
        // item.
        uploadPathBar.setButtonEnable(false);

        cancelView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.asset_grid);
        // The adapter receives mediaItems itself plus this activity as its WebCallback, which
        // routes check events back to checkItemListener and callBackFunction.
        adapter = new PhotoGridAdapter(this, mediaItems, gridView, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MediaFileUploadActivity.this, PreviewPhotoUploadActivity.class);
                // The current list, with its check states, is sent so the preview can show and
                // change them; onActivityResult reads it back under the same key.
                intent.putExtra("box_intent_list_dates", (Serializable) adapter.items);
                intent.putExtra("box_intent_current_index", i);
                intent.putExtra("box_intent_dest_floder", destFile);
                // Request code 0 is not checked on return; onActivityResult branches only on the
                // result code.
                startActivityForResult(intent, 0);
            }
        });
        noUploadToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean b) {
                // Flipping the toggle reloads so the UploadedFile filter in doInBackground is
                // applied again.
                MediaFileUploadActivity.this.reload();
            }
        });
    }

    /**
     * Counts checked entries in adapter.items. For example, 3 checked of 10 shows 3 and enables
     * the upload button; 0 checked disables it.
     */
    private void updateSelectCount() {
        int selectNum  = 0;
        for (SelectableFile f : adapter.items){
            if (f.isChecked()){
                selectNum++;
            }
        }
        selectNumView.setText(String.format(getString(R.string.text_select_pic_num), selectNum));
        uploadPathBar.setButtonEnable(selectNum != 0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.cancel:
                this.finish();
                break;
            // Back opens the album screen with the current destination, then closes this one.
            case R.id.back:
                Intent it = new Intent(MediaFileUploadActivity.this, MediaAlbumActivity.class);
                it.putExtra("box_intent_fileentity", destFile);
                startActivity(it);
                this.finish();

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 brings a new destination folder, which is ignored if absent; result code 1
        // brings the preview's list and destination back.
        if (data != null){
            if (resultCode == 0){
                FileEntity fileEntity = (FileEntity) data.getSerializableExtra(
                        "box_intent_fileentity");
                if (fileEntity != null) {
                    destFile = fileEntity;
                    uploadPathBar.setDestFile(destFile);
                }
            }
            if (resultCode == 1){
                boolean isUpload = data.getBooleanExtra("box_intent_is_finish", false);
                // The preview finished the upload itself, so this screen closes without
                // refreshing.
                if (isUpload){
                    finish();
                    return;
                }
                ArrayList selectableFileList = (ArrayList) data.getSerializableExtra("box_intent_list_dates");
                destFile = (FileEntity) data.getSerializableExtra("box_intent_dest_floder");
                uploadPathBar.setDestFile(destFile);
                // The returned list replaces the adapter's items, so its check states become the
                // ones shown and counted.
                adapter.items = selectableFileList;
                uploadPathBar.setDates(adapter.items);
                adapter.notifyDataSetChanged();
                updateSelectCount();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String mediaTypeQuery;
        Uri mediaUri;
        mediaUri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE};
        // Both bits set selects images or videos; otherwise one type. For example, selectType 2
        // fails the image test, so only the video clause is used.
        if ((selectType & SELECT_TYPE_IMAGE) != 0 && (selectType & SELECT_TYPE_VIDEO) != 0) {
            mediaTypeQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + " == " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " == " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if ((selectType & SELECT_TYPE_IMAGE) != 0) {
            mediaTypeQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + " == " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else {
            mediaTypeQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + " == " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        // Rows come newest first, but onPostExecute re-sorts the kept entries with NameComparator.
        return new MediaCursorLoader(this, mediaUri, projection, mediaTypeQuery, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // The cursor is read on the main thread before the task runs; the file checks run off the
        // main thread, and mediaItems is refilled on the main thread when they finish.
        new AsyncTask<Cursor, Void, Void>() {
            // loaded is filled in the background; paths and types are the cursor rows copied
            // beforehand.
            private final List<FileEntry> loaded = new ArrayList<FileEntry>();
            private final List<String> paths = new ArrayList<String>();
            private final List<Integer> types = new ArrayList<Integer>();

            @Override
            protected void onPreExecute() {
                loaded.clear();
                Cursor cursor = data;
                // The cursor is walked on the main thread. An empty cursor is already after last
                // once moveToFirst runs, so the lists stay empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                    paths.add(cursor.getString(pathIndex));
                    types.add(cursor.getInt(typeIndex));
                    cursor.moveToNext();
                }
            }

            @Override
            protected Void doInBackground(Cursor... params) {
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    int typ = types.get(i);
                    File file = new File(path);
                    // Only existing files whose media type is image are kept, so video rows
                    // returned by the query are dropped here.
                    if (file.exists() && typ == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        // With the toggle off every file passes; with it on, files with an
                        // UploadedFile record for their absolute path are skipped.
                        if (!noUploadToggle.toggleOn ||  UploadedFile.findByNativePath(file.getAbsolutePath()) == null) {
                            FileEntry item = new FileEntry(file.getAbsolutePath(), DateUtil.formatDate(file.lastModified()), false, false, String.valueOf(file.lastModified()));
                            loaded.add(item);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Clearing and refilling keeps the same list object that the adapter was built
                // with.
                mediaItems.clear();
                mediaItems.addAll(loaded);
                Collections.sort(mediaItems, new NameComparator());
                // Indexes are assigned after sorting, and always from each entry's key, so they do
                // not depend on sort position.
                assignItemIds();
                adapter.items = mediaItems;
                uploadPathBar.setDates(adapter.items);
                adapter.notifyDataSetChanged();
            }
        }.execute(data);
    }

    // Items sharing the same key get the same index; new keys get the next free index.
    private void assignItemIds() {
        // Example: a first load with keys a and b gives indexes 1 and 2; a reload with b and c
        // keeps 2 for b and gives c 3.
        ListIterator<FileEntry> iter = mediaItems.listIterator();
        while (iter.hasNext()) {
            FileEntry item = iter.next();
            String path = item.getKey();
            if (!this.itemIds.containsKey(path)) {
                item.setIndex(MediaFileUploadActivity.nextItemIndex);
                this.itemIds.put(path, MediaFileUploadActivity.nextItemIndex);
                MediaFileUploadActivity.nextItemIndex++;
            } else {
                item.setIndex(this.itemIds.get(path));
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void callBackFunction() {
        this.updateSelectCount();
    }

    @Override
    public void checkItemListener(int position, FileEntry entry) {
        // Flips the check state of the tapped entry, then refreshes the grid and the count.
        boolean check = !adapter.items.get(position).isChecked();
        adapter.items.get(position).setChecked(check);
        adapter.notifyDataSetChanged();
        updateSelectCount();
    }

    private static class MediaCursorLoader extends CursorLoader {
        /**
         * Triggers a forced reload of this loader whenever the observed content changes.
         */
        final ContentObserver contentObserver = new ForceLoadContentObserver();
        /**
         * Registered with descendants on the external media root, so a change in any media table
         * below it reloads the grid.
         */
        static Uri mediaUri = Uri.parse("content://media/external/");

        public MediaCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            getContext().getContentResolver().registerContentObserver(mediaUri, true, contentObserver);
        }

        @Override
        protected void onReset() {
            super.onReset();
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }


}
