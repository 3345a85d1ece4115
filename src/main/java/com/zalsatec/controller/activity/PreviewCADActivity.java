/*
 * Chooses a local copy of the current file and hands its absolute path to BrivatoCadFilesActivity
 * under "fileName", or shows a toast if that copy does not exist. The base class's preview
 * callbacks lead to initData, which shows only the icon view and then runs initViews. initViews
 * chooses between the past-version path, the download-folder path and the thumbnail cache copy.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivato.android.BrivatoCadFilesActivity;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;

import java.io.File;

/**
 * Opens CAD files in the Brivato viewer and then closes itself. Loaded and failed previews take the
 * same path.
 */
public class PreviewCADActivity extends BasePreviewActivity {

    private File localFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPreviewLoaded() {
        initData();
    }

    @Override
    protected void onPreviewFailed() {
        initData();
    }

    private void initData() {
        onlyShowIconView();
        initViews();
    }

    private void initViews() {
        // Past versions live under a version-specific path in the user's download folder; current
        // versions live under pathType followed by path.
        if (mIsPastVersionPreview) {
            localFile = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), AppPreferences.getInstance().getPastVersionPath(currentFile.pathType, currentFile.version, currentFile.path));
        } else {
            localFile = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), currentFile.pathType + currentFile.path);
        }
        // When all four conditions hold (not a local open, not preview-only, a CAD file, bit 4 of
        // accessMode clear), the thumbnail cache copy replaces the download-folder path.
        if (!mOpenLocalFile && !mIsOnlyPreview && FileTypeUtils.isCadFile(currentFile.path) && !BitFlags.isBit4(currentFile.accessMode)) {
            String cachePath = StorageUtil.getThumbCachePath(this, currentFile.path);
            localFile = new File(cachePath);
        }
        if (localFile.exists()) {
            Intent intent = new Intent(PreviewCADActivity.this, BrivatoCadFilesActivity.class);
            intent.putExtra("fileName", localFile.getAbsolutePath());
            startActivity(intent);
        } else {
            Toast.makeText(PreviewCADActivity.this, R.string.error_opentxt_noexist, Toast.LENGTH_SHORT).show();
        }
        // Finishes in both branches, so this activity never stays on screen after choosing.
        finish();
    }

}
