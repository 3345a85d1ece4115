/*
 * Shows the pictures the picker sent in, one page each, with a check box that reflects and edits
 * the check state of the current picture. The list comes in and goes back as the same intent
 * extra, carrying the changed checked and selected flags; the target folder is passed through
 * unchanged. Upload turns each checked picture into an upload TaskInfo that copies the target
 * folder's ids, hands the tasks to TransmissionManager, and then closes.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the local pictures of the upload pickers, one check box per picture. Back returns
 * result 1 with the list and its check states; Upload queues the checked pictures to the target
 * folder and returns result 1 with box_intent_is_finish, so the picker closes too.
 */
public class PreviewPhotoUploadActivity extends BaseKickActivity implements View.OnClickListener {
    /**
     * Read by the adapter, showPage, onClick and upload. It is never null after onCreate, because
     * a missing extra becomes an empty list.
     */
    private List<SelectableFile> files;
    /**
     * May be null. In that case upload skips every picture and shows the select-a-file toast.
     */
    private FileEntity destFolder;
    private ViewPager pager;
    private TextView indexText;
    private CheckBox checkBox;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_preview_photo_upload);
        // The extra must be a serializable List of SelectableFile; a list of any other type fails
        // with a ClassCastException when an element is first used.
        files = (List<SelectableFile>) getIntent().getSerializableExtra("box_intent_list_dates");
        if (files == null) files = new ArrayList<SelectableFile>();
        destFolder = (FileEntity) getIntent().getSerializableExtra("box_intent_dest_floder");
        indexText = (TextView) findViewById(R.id.tv_index);
        checkBox = (CheckBox) findViewById(R.id.cb_select);
        pager = (ViewPager) findViewById(R.id.vp_photos);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        checkBox.setOnClickListener(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a bare ImageView, created on demand and removed in destroyItem, so
                // only the pages the ViewPager keeps alive hold images.
                ImageView image = new ImageView(container.getContext());
                // Glide loads the local file by its path, tied to this activity.
                Glide.with(PreviewPhotoUploadActivity.this).load(new File(files.get(position).path)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // The start page comes from the caller. For example, index 3 in a list of ten shows the
        // fourth picture and the text "4/10". showPage is also called directly, so the counter and
        // check box are right even when no page-change event fires.
        int index = getIntent().getIntExtra("box_intent_current_index", 0);
        pager.setCurrentItem(index);
        showPage(index);
    }

    private void showPage(int position) {
        // Guards against an out-of-range start index and an empty list; in those cases the views
        // keep their layout defaults.
        if (position < 0 || position >= files.size()) return;
        // Counts from 1 for display, so position 0 of 5 shows "1/5".
        indexText.setText((position + 1) + "/" + files.size());
        checkBox.setChecked(files.get(position).isChecked());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.cb_select && !files.isEmpty()) {
            SelectableFile f = files.get(pager.getCurrentItem());
            // Both flags take the box's state. isChecked() is what showPage and upload read back.
            f.checked = f.selected = checkBox.isChecked();
        } else if (id == R.id.btn_upload) {
            upload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back also returns result 1, with the possibly changed list under the same keys it came
        // in on, so the picker can redraw its check marks.
        Intent data = new Intent();
        data.putExtra("box_intent_list_dates", (Serializable) files);
        data.putExtra("box_intent_dest_floder", destFolder);
        setResult(1, data);
        finish();
    }

    private void upload() {
        ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
        // Each upload name is this preference prefix followed by task.getBaseName().
        String prefix = AppPreferences.getInstance().getUploadingPicturePrefix();
        for (SelectableFile f : files) {
            // Because the folder check sits inside the loop, a missing target folder produces no
            // tasks and ends in the toast.
            if (!f.isChecked() || destFolder == null) continue;
            TaskInfo task = new TaskInfo();
            // The local path doubles as the task id, so the same picture always gets the same id.
            task.id = f.path;
            task.direction = TaskInfo.Direction.UPLOAD.toString();
            task.localPath = f.path;
            task.remoteUrl = destFolder.path;
            task.uid = AppContext.userId;
            task.pathType = destFolder.pathType;
            task.from = destFolder.from;
            task.prefixNeid = destFolder.prefixNeid;
            task.neid = destFolder.neid;
            task.uploadName = prefix + task.getBaseName();
            tasks.add(task);
        }
        // With nothing checked, or no target folder, the screen stays open with a toast and sets
        // no result.
        if (tasks.isEmpty()) {
            Toast.makeText(this, R.string.please_select_an_file, Toast.LENGTH_SHORT).show();
            return;
        }
        TransmissionManager.getInstance().addTasks(tasks);
        // The message is shown with the number of queued tasks.
        MessageUtil.show(getString(R.string.avatar_upload_click_complete_type_pic_video), tasks.size());
        Intent data = new Intent();
        // This flag tells the caller to close as well. The list is not sent back on this path.
        data.putExtra("box_intent_is_finish", true);
        setResult(1, data);
        finish();
    }
}
