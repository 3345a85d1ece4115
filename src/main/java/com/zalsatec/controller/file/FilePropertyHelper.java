/*
 * Fills read-only property dialogs for a file or a folder from a FileEntity. Each method inflates
 * its own layout, copies entity fields into the views and shows a titled ResDialog on the Context
 * given to the constructor. No state is kept between calls, so each call builds a fresh view and
 * dialog.
 */
package com.zalsatec.controller.file;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.view.dialog.ResDialog;

public class FilePropertyHelper {
    private Context context;

    public FilePropertyHelper(Context context) {
        this.context = context;
    }

    /**
     * Size is formatted by StorageUtil, and the version gets a v prefix, so version 3 shows as v3.
     * The name, path, times, creator and updator are shown as stored.
     */
    public void showFileProperty(FileEntity file) {
        View view = View.inflate(context, R.layout.file_property, null);

        TextView propertyName = (TextView) view.findViewById(R.id.property_name);
        TextView propertyPath = (TextView) view.findViewById(R.id.property_path);
        TextView propertySize = (TextView) view.findViewById(R.id.property_size);
        TextView propertyVersion = (TextView) view.findViewById(R.id.property_version);
        TextView propertyUpdateTime = (TextView) view.findViewById(R.id.property_update_time);
        TextView propertyUtime = (TextView) view.findViewById(R.id.property_utime);
        TextView propertyCreator = (TextView) view.findViewById(R.id.property_creator);
        TextView propertyUpdator = (TextView) view.findViewById(R.id.property_updator);

        propertyName.setText(file.name);
        propertyPath.setText(file.path);
        propertySize.setText(StorageUtil.formatSize(file.size));
        propertyVersion.setText("v" + file.version);
        propertyUpdateTime.setText(file.time);
        propertyUtime.setText(file.utime);
        propertyCreator.setText(file.creator);
        propertyUpdator.setText(file.updator);

        // The dialog gets a title and content only; no buttons are added here.
        ResDialog chooseDialog = new ResDialog.Builder(context)
                .setTitle(R.string.file_property)
                .setContentView(view)
                .create();

        chooseDialog.show();
    }

    /**
     * The folder dialog has no path or version row, and the entity's time field fills the
     * creation-time view.
     */
    public void showFolderProperty(FileEntity file) {
        View view = View.inflate(context, R.layout.folder_property, null);

        TextView propertyName = (TextView) view.findViewById(R.id.property_name);
        TextView propertySize = (TextView) view.findViewById(R.id.property_size);
        TextView propertyContain = (TextView) view.findViewById(R.id.property_contain);
        TextView propertyCreateTime = (TextView) view.findViewById(R.id.property_create_time);
        TextView propertyUtime = (TextView) view.findViewById(R.id.property_utime);
        TextView propertyCreator = (TextView) view.findViewById(R.id.property_creator);
        TextView propertyUpdator = (TextView) view.findViewById(R.id.property_updator);

        propertyName.setText(file.name);
        // folderSize is set as given, without the StorageUtil formatting used for file sizes.
        propertySize.setText(file.folderSize);
        propertyCreateTime.setText(file.time);
        // dir_contains receives the file count first, then the folder count: four files and two
        // subfolders pass 4 and 2.
        propertyContain.setText(context.getString(R.string.dir_contains, file.fileCount, file.folderCount));
        propertyUtime.setText(file.utime);
        propertyCreator.setText(file.creator);
        propertyUpdator.setText(file.updator);

        ResDialog chooseDialog = new ResDialog.Builder(context)
                .setTitle(R.string.folder_property)
                .setContentView(view)
                .create();

        chooseDialog.show();
    }
}
