/*
 * Shows the device's videos in a grid for picking or uploading. A CursorLoader queries the media
 * store for video rows newest first and re-queries when external media change. onLoadFinished
 * copies paths and types off the cursor, then an AsyncTask checks that each file exists and is a
 * video, publishing matches into the MediaGridAdapter as they are found. In pick mode, tapping or
 * checking an item returns its path to the caller and finishes; otherwise taps open the file in an
 * external app, and checks update the title, select-all box and upload bar. When the upload bar
 * calls Upload, uploadSelectedItems turns the checked items into TaskInfo upload tasks built from
 * destFile's fields and gives them to TransmissionManager.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.view.ChoseUploadPathBar;
import com.zalsatec.view.adapter.MediaGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaVideoSelectActivity extends BaseKickActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ChoseUploadPathBar.UploadListener, MediaGridAdapter.OnCheckItemListener {

    /**
     * Bit flags read from the TYPE_TO_SELECT extra; the default combines both as 1 | 2 = 3.
     */
    public static int SELECT_TYPE_IMAGE = 1;
    public static int SELECT_TYPE_VIDEO = 2;
    public static String TYPE_TO_SELECT = "type_to_select";
    public static String TYPE_OF_CHOICE = "type_of_choice";
    public static int IMAGE_SIZE = 300;
    private TextView titleView;
    private ImageView backImage;
    private CheckBox selectAllBox;
    private GridView gridView;
    private MediaGridAdapter adapter;
    private int selectType;
    private int choiceType;
    private ChoseUploadPathBar uploadPathBar;
    private FileEntity destFile;
    private String remoteUrl;
    private String pathType;
    /**
     * Read from the intent, with -1 when the extra is absent.
     */
    private int currentDirId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_media);

        selectType = getIntent().getIntExtra(TYPE_TO_SELECT,
                SELECT_TYPE_IMAGE | SELECT_TYPE_VIDEO);
        choiceType = getIntent().getIntExtra(TYPE_OF_CHOICE, MediaGridAdapter.CHOICE_TYPE_DEFAULT);
        destFile = (FileEntity) getIntent().getSerializableExtra(
                "box_intent_fileentity");
        remoteUrl = getIntent().getStringExtra("remote_url");
        pathType = getIntent().getStringExtra("path_type");
        currentDirId = getIntent().getIntExtra("currentDir_neid", -1);
        // An empty or missing remote path falls back to the root "/".
        if (TextUtils.isEmpty(remoteUrl)) {
            remoteUrl = "/";
        }
        initViews();
        titleView.setText(R.string.text_video);
        // The same loader id is destroyed in onDestroy, which also unregisters the observer.
        getLoaderManager().initLoader(8191, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        this.getLoaderManager().destroyLoader(8191);
        super.onDestroy();
    }

    private void initViews() {
        uploadPathBar = (ChoseUploadPathBar) findViewById(R.id.chose_upload_path_bar);
        uploadPathBar.setButtonEnable(false);
        uploadPathBar.setDestFile(destFile);
        uploadPathBar.setUploadOperationListenr(this);
        titleView = (TextView) findViewById(R.id.title);
        backImage = (ImageView) findViewById(R.id.back);
        selectAllBox = (CheckBox) findViewById(R.id.all_select);
        // Select-all is hidden by default. In pick mode it is set INVISIBLE, so it keeps its
        // layout space, and the upload bar is removed because nothing is uploaded there.
        selectAllBox.setVisibility(View.GONE);
        if (choiceType == MediaGridAdapter.CHOICE_TYPE_PICK) {
            selectAllBox.setVisibility(View.INVISIBLE);
            uploadPathBar.setVisibility(View.GONE);
        }
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the box's new state to every item, then recomputes the title and the
                // upload button.
                adapter.setAllChecked((selectAllBox.isChecked()));
                adapter.notifyDataSetChanged();
                updateTitleAndCheck();
            }
        });
        backImage.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SelectableFile item = adapter.getFileAt(position);
                // Pick mode returns the tapped path under "path" with RESULT_OK; other modes open
                // the file in an external app without changing its check state.
                if (choiceType == MediaGridAdapter.CHOICE_TYPE_PICK) {
                    Intent intent = new Intent();
                    intent.putExtra("path", item.path);
                    MediaVideoSelectActivity.this.setResult(Activity.RESULT_OK, intent);
                    MediaVideoSelectActivity.this.finish();
                } else {
                    FileActionHelper.openWithExternalApp(MediaVideoSelectActivity.this, new File(item.path));
                }
            }
        });
        adapter = new MediaGridAdapter(this, new MediaGridAdapter.ThumbnailCallback() {
            @Override
            public void displayThumbnail(SelectableFile item, ImageView view) {
                // The cast holds because onProgressUpdate adds only MediaItem instances to the
                // adapter.
                MediaGridAdapter.MediaItem mediaItem = (MediaGridAdapter.MediaItem) item;
                MediaVideoSelectActivity.this.loadThumbnail(mediaItem, view);
            }
        });
        adapter.setOnCheckItemListener(this);
        adapter.setCheckable(true);
        adapter.setChoiceType(choiceType);
        gridView.setAdapter(adapter);
    }

    /**
     * Example: 2 of 5 checked shows the count title, clears select-all and enables upload. With 0
     * items, 0 equals the count, so the box is checked while the plain title shows and upload
     * stays disabled.
     */
    private void updateTitleAndCheck() {
        int selected = adapter.getCheckedCount();
        if (selected == 0) {
            titleView.setText(R.string.text_video);
        } else {
            titleView.setText(this.getString(com.zalsatec.R.string.selected_count_title,
                    selected));
        }

        if (selected == adapter.getCount()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
        uploadPathBar.setButtonEnable(selected != 0);
    }

    private void loadThumbnail(MediaGridAdapter.MediaItem mediaItem,
                               ImageView imageView) {

        // Videos pass 0 for both sizes, and images pass IMAGE_SIZE (300) for each; other items get
        // no thumbnail.
        if (mediaItem.isVideo()) {
            ImageLoader.loadImageSized(this, mediaItem.path, 0, 0, imageView);
        } else if (mediaItem.isImage()) {
            ImageLoader.loadImageSized(this, mediaItem.path,
                    MediaVideoSelectActivity.IMAGE_SIZE,
                    MediaVideoSelectActivity.IMAGE_SIZE, imageView);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * The toast shows only when the grid has no items at all. If items exist but none is checked,
     * no task is built and the activity still finishes without a message.
     */
    void uploadSelectedItems() {
        ArrayList<TaskInfo> infos = new ArrayList<TaskInfo>();
        List<SelectableFile> items = adapter.getItems();
        if (items.size() == 0) {
            Toast.makeText(this, R.string.please_select_an_file, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The stored prefix is put in front of each file's base name to form the name used on
        // upload.
        String prefix = AppPreferences.getInstance().getUploadingPicturePrefix();
        for (SelectableFile item : items) {
            if (item.checked) {
                TaskInfo info = new TaskInfo();
                info.localPath = item.path;
                info.direction = TaskInfo.Direction.UPLOAD.toString();
                // The local path serves as the task id, so the same file always gives the same id.
                info.id = item.path;
                // destFile is read for every checked item, so it must be set before upload: from
                // the launching intent or from onActivityResult.
                info.remoteUrl = destFile.path;
                info.state = 1;
                info.time = System.currentTimeMillis();
                info.uid = AppContext.userId;
                info.pathType = destFile.pathType;
                info.prefixNeid = destFile.prefixNeid;
                info.from = destFile.from;
                info.neid = destFile.neid;
                info.uploadName = prefix + info.getBaseName();
                infos.add(info);
            }
        }
        // Tasks are queued when at least one was built; the transmission manager holds them until
        // its service is bound.
        if (infos.isEmpty() == false) {
            TransmissionManager.getInstance().addTasks(infos);
            MessageUtil.show(getResources().getString(R.string.avatar_upload_click_complete_type_pic_video), infos.size());
        }

        // Finishes after every upload attempt that got past the empty-grid check, whether or not
        // tasks were queued.
        finish();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mediaUri;
        mediaUri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE};
        // Only video rows are requested, whatever selectType holds.
        String mediaTypeQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + " == "
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return new VideoCursorLoader(this, mediaUri, projection, mediaTypeQuery,
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // The rows are read here on the main thread, while the loader still keeps the cursor open.
        final List<String> paths = new ArrayList<String>();
        final List<Integer> types = new ArrayList<Integer>();
        int pathIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int typeIndex = data.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        // Rewinding to -1 makes the loop start at the first row even if the cursor was read
        // before; an empty cursor leaves both lists empty.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            paths.add(data.getString(pathIndex));
            types.add(data.getInt(typeIndex));
        }
        new AsyncTask<Cursor, MediaGridAdapter.MediaItem, Void>() {
            @Override
            protected void onPreExecute() {
                // The adapter is cleared on the main thread before the background loop publishes
                // the items to add to it.
                adapter.clear();
            }

            @Override
            protected Void doInBackground(Cursor... params) {
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    int typ = types.get(i);
                    // File existence and the video check run off the main thread; each match is
                    // published at once instead of being collected.
                    if (StorageUtil.fileExists(path) && FileTypeUtils.isVideoFile(path)) {
                        publishProgress(new MediaGridAdapter.MediaItem(path, typ));
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(MediaGridAdapter.MediaItem... values) {
                // Items are added on the main thread; the grid refreshes each time the count is a
                // multiple of 10.
                for (MediaGridAdapter.MediaItem item : values) {
                    adapter.add(item);
                }
                // Example: with 23 matches the grid refreshes after the 10th and 20th adds, and
                // onPostExecute shows the last 3.
                if (adapter.getCount() % 10 == 0) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.notifyDataSetChanged();
            }
        }.execute(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is going away, so the items built from it are cleared.
        adapter.clear();
    }


    @Override
    public void Upload(FileEntity fileEntity) {
        uploadSelectedItems();
    }

    @Override
    public void UploadFinish() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Result code 0 brings a new destination folder; a missing entity leaves the current
            // one.
            if (resultCode == 0) {
                FileEntity fileEntity = (FileEntity) data.getSerializableExtra(
                        "box_intent_fileentity");
                if (fileEntity != null) {
                    destFile = fileEntity;
                    uploadPathBar.setDestFile(destFile);
                }
            }
        }
    }

    @Override
    public void checkItem(int position, SelectableFile item) {
        // Checking an item in pick mode acts like tapping it: the path is returned and the
        // activity closes.
        if (choiceType == MediaGridAdapter.CHOICE_TYPE_PICK) {
            Intent intent = new Intent();
            intent.putExtra("path", item.path);
            MediaVideoSelectActivity.this.setResult(Activity.RESULT_OK, intent);
            MediaVideoSelectActivity.this.finish();
        } else {
            // Flips the item's check state, then refreshes the grid and recomputes the title,
            // select-all box and upload button.
            boolean check = item.checked;
            check = !check;
            item.checked = check;
            adapter.notifyDataSetChanged();
            updateTitleAndCheck();
        }
    }

    private static class VideoCursorLoader extends CursorLoader {
        static Uri mediaUri = Uri.parse("content://media/external/");
        /**
         * Forces a reload of this loader when media under the observed URI change.
         */
        final ContentObserver contentObserver = new ForceLoadContentObserver();

        public VideoCursorLoader(Context context, Uri uri, String[] projection,
                                 String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Registered with descendants on the external media root when loading starts and
            // removed in onReset.
            getContext().getContentResolver().registerContentObserver(mediaUri,
                    true, contentObserver);
        }

        @Override
        protected void onReset() {
            super.onReset();
            getContext().getContentResolver().unregisterContentObserver(
                    contentObserver);
        }
    }


}
