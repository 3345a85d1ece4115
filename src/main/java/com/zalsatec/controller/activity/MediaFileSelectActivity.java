/*
 * Shows one album's media files in a grid and either returns a single picked path or queues
 * uploads of the checked files to a destination folder. The file list, album name, destination
 * folder and choice mode come from the launching intent. In single-choice mode, tapping or
 * checking a file ends the screen with that path and RESULT_OK. In multiple-choice mode, taps open
 * a preview screen whose result can replace the list and the destination. Checks toggle a file's
 * selected flag and refresh the title, the select-all box and the upload button. Uploading builds
 * one task per selected file, passes them to TransmissionManager and closes with result code 1.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.view.ChoseUploadPathBar;
import com.zalsatec.view.adapter.MediaGridAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaFileSelectActivity extends BaseKickActivity implements
		View.OnClickListener, ChoseUploadPathBar.UploadListener, MediaGridAdapter.OnItemCheckListener {

	/**
	 * Applies the select-all box's new checked state to every file, then recomputes the title and
	 * the upload button.
	 */
	class OnAllSelectClickListner implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			adapter.setAllSelected(selectAllBox.isChecked());
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}

	}

	class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SelectableFile file = adapter.getFile(position);
			// Single choice ends the screen right away with the tapped file's path.
			if(choiceType == MediaGridAdapter.CHOICE_SINGLE){
				Intent intent = new Intent();
				intent.putExtra("path",file.path);
				setResult(RESULT_OK,intent);
				finish();
			}else {
				// Multiple choice opens the preview on the tapped position, passing the full list
				// with its selection flags and the current destination; the changes come back
				// through onActivityResult.
				Intent intent = new Intent(MediaFileSelectActivity.this,
						PreviewPhotoUploadActivity.class);
				intent.putExtra("box_intent_list_dates",
						(Serializable) adapter.getFiles());
				intent.putExtra("box_intent_current_index",
						position);
				intent.putExtra("box_intent_dest_floder",
						destFolder);
				startActivityForResult(intent, 0);
			}

		}
	}

	/**
	 * Bit flags, so the default selectType, both flags ORed together, is 3.
	 */
	public static int SELECT_TYPE_IMAGE = 1;
	public static int SELECT_TYPE_VIDEO = 1 << 1;
	public static int IMAGE_SIZE = 300;
	public static String TYPE_TO_SELECT = "type_to_select";
	public static String TYPE_OF_CHOICE = "type_of_choice";
	private CheckBox selectAllBox;
	private int selectType;
	private GridView gridView;
	private MediaGridAdapter adapter;
	private List<? extends SelectableFile> mediaFiles;
	private ImageView backButton;
	private TextView titleView;
	private ChoseUploadPathBar uploadPathBar;

	private String remoteUrl;

	private String pathType;

	private int currentDirId;
	private String albumName;
	/**
	 * This is the current folder file entity.
	 */
	private FileEntity destFolder;

	private int choiceType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_media);
		selectType = getIntent().getIntExtra(TYPE_TO_SELECT,
				SELECT_TYPE_IMAGE | SELECT_TYPE_VIDEO);
		choiceType = getIntent().getIntExtra(TYPE_OF_CHOICE,MediaGridAdapter.CHOICE_MULTIPLE);
		destFolder = (FileEntity) getIntent().getSerializableExtra(
				"box_intent_fileentity");
		remoteUrl = getIntent()
				.getStringExtra("remote_url");
		pathType = getIntent().getStringExtra("path_type");
		currentDirId = getIntent().getIntExtra(
				"currentDir_neid", -1);
		albumName = getIntent().getStringExtra(
				"box_intent_album_name");
		// An empty or missing remote URL becomes "/".
		if (TextUtils.isEmpty(remoteUrl)) {
			remoteUrl = "/";
		}

		// The list arrives from the album screen as a serialized extra and becomes the adapter's
		// data.
		mediaFiles = (List<? extends SelectableFile>) getIntent()
				.getSerializableExtra("media_file_list");
		initViews();
		adapter.setFiles((Collection<SelectableFile>) mediaFiles);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		getLoaderManager().destroyLoader(8191);
		super.onDestroy();
	}

	private void initViews() {
		uploadPathBar = (ChoseUploadPathBar) findViewById(R.id.chose_upload_path_bar);
		uploadPathBar.setDestFile(destFolder);
		// The upload button starts disabled and is enabled only once something is selected.
		uploadPathBar.setButtonEnable(false);
		uploadPathBar.setUploadOperationListenr(this);
		titleView = (TextView) findViewById(R.id.title);
		backButton = (ImageView) findViewById(R.id.back);
		selectAllBox = (CheckBox) findViewById(R.id.all_select);
		selectAllBox.setVisibility(View.GONE);
		// Single choice hides the select-all box and the upload bar, because a pick ends the
		// screen at once.
		if(choiceType == MediaGridAdapter.CHOICE_SINGLE){
			selectAllBox.setVisibility(View.INVISIBLE);
			uploadPathBar.setVisibility(View.GONE);
		}
		selectAllBox.setOnClickListener(new OnAllSelectClickListner());
		backButton.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new OnItemClickListener());
		adapter = new MediaGridAdapter(this,
				new MediaGridAdapter.ThumbnailCallback() {
					@Override
					public void loadThumbnail(SelectableFile file,
							ImageView imageView) {
						MediaFileSelectActivity.this.loadThumbnail(file,
								imageView);
					}
				});
		// Check events from grid items come back through checkItem.
		adapter.setListener(this);
		adapter.setCheckable(true);
		adapter.setChoiceType(choiceType);
		gridView.setAdapter(adapter);
		titleView.setText(albumName);
	}

	/**
	 * Recomputes the title, the select-all box and the upload button from the adapter. For
	 * example, with 3 of 10 files selected the title shows 3, the box is unchecked and the button
	 * is enabled. With 10 of 10 the box is checked. An empty grid has 0 of 0, so the box is
	 * checked and the button disabled.
	 */
	private void updateSelectionState() {
		int selectedCount = adapter.getSelectedCount();
		if (selectedCount == 0) {
			titleView.setText(albumName);
		} else {
			titleView.setText(getString(R.string.selected_count_title,
					selectedCount));
		}
		if (selectedCount == adapter.getCount()) {
			selectAllBox.setChecked(true);
		} else {
			selectAllBox.setChecked(false);
		}
		uploadPathBar.setButtonEnable(selectedCount != 0);
	}

	/**
	 * Videos are requested with both sizes 0, and images at IMAGE_SIZE by IMAGE_SIZE. A file that
	 * is neither gets no thumbnail.
	 */
	private void loadThumbnail(SelectableFile file, ImageView imageView) {
		MediaGridAdapter.MediaFile mediaFile = (MediaGridAdapter.MediaFile) file;
		if (mediaFile.isVideo()) {
			ImageLoader.loadImageSized(this, mediaFile.path, 0, 0, imageView);
		} else if (mediaFile.isImage()) {
			ImageLoader.loadImageSized(this, mediaFile.path, IMAGE_SIZE,
					IMAGE_SIZE, imageView);
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			// A canceled preview can still carry a newly chosen destination folder, which replaces
			// the current one and updates the bar.
			if(resultCode == RESULT_CANCELED){
				FileEntity destinationFolder = (FileEntity) data
						.getSerializableExtra("box_intent_fileentity");
				if(destinationFolder != null){
					this.destFolder = destinationFolder;
					uploadPathBar.setDestFile(destFolder);
				}
			}
			// Result code 1 from the preview either ends this screen, passing 1 on so the album
			// screen closes too, or supplies an updated list and destination. These replace the
			// adapter data, so selections made in the preview show up here.
			if(resultCode == 1){
				boolean isFinish = data.getBooleanExtra("box_intent_is_finish",false);
				if(isFinish){
					setResult(1);
					finish();
					return;
				}
				List<SelectableFile> files=(List<SelectableFile>) data.getSerializableExtra("box_intent_list_dates");
				destFolder = (FileEntity) data
						.getSerializableExtra("box_intent_dest_floder");
				uploadPathBar.setDestFile(destFolder);
				adapter.clear();
				adapter.setFiles(files);
				adapter.notifyDataSetChanged();
				updateSelectionState();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.sure:
			uploadSelected();
			break;
		}
	}

	/**
	 * With nothing selected, a toast is shown and the screen stays open. Otherwise each selected
	 * file becomes an upload task aimed at destFolder. Its id and local path are both the file
	 * path. Its upload name is the stored picture prefix followed by the task's base name. The
	 * upload messages are shown with the task count, and the screen closes with result code 1.
	 */
	void uploadSelected() {
		final ArrayList<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
		List<SelectableFile> files = adapter.getSelectedFiles();
		if (files.size() == 0) {
			Toast.makeText(this, R.string.please_select_an_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		String prefix = AppPreferences.getInstance().getUploadingPicturePrefix();
		for (SelectableFile selectableFile : files) {
			// The selected flag is checked again for each file, and only flagged files become
			// tasks.
			if (selectableFile.selected) {
				TaskInfo taskInfo = new TaskInfo();
				taskInfo.id = selectableFile.path;
				taskInfo.direction = TaskInfo.Direction.UPLOAD.toString();
				taskInfo.localPath = selectableFile.path;
				taskInfo.remoteUrl = destFolder.path;
				taskInfo.state = 1;
				taskInfo.time = System.currentTimeMillis();
				taskInfo.uid = AppContext.userId;
				taskInfo.pathType = destFolder.pathType;
				taskInfo.from = destFolder.from;
				taskInfo.prefixNeid = destFolder.prefixNeid;
				taskInfo.neid = destFolder.neid;
				taskInfo.uploadName = prefix + taskInfo.getBaseName();
				taskInfos.add(taskInfo);
			}
		}
		if (!taskInfos.isEmpty()) {
			// The manager holds the tasks until its service is bound, so they are handed on
			// whether or not it is connected yet.
			TransmissionManager.getInstance().addTasks(taskInfos);
			MessageUtil.show(getResources().getString(R.string.avatar_upload_click_complete_type_pic_video),taskInfos.size());
		}
		this.setResult(1);
		finish();

	}

	@Override
	public void UploadFinish() {
	}

	@Override
	public void Upload(FileEntity dest) {
		uploadSelected();

	}

	@Override
	public void checkItem(int checkType, SelectableFile file) {
		// Single choice returns the checked file's path at once. Multiple choice flips its
		// selected flag and refreshes the grid and the selection state.
		if (choiceType == MediaGridAdapter.CHOICE_SINGLE) {
			Intent intent = new Intent();
			intent.putExtra("path", file.path);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			file.selected = !file.selected;
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}
}
