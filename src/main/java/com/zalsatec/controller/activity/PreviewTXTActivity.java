/*
 * Runs after BasePreviewActivity has fetched the file. It inflates an editor into customView,
 * fills it with the local copy decoded as UTF-8, and uses the base class flags to decide whether
 * editing is allowed. Save overwrites the local copy with the text in UTF-8 and passes it to
 * ExceptionProgress for upload. onFileCovered then confirms success with a toast.
 */
package com.zalsatec.controller.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.model.FileEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text preview and editor: shows the fetched copy of a .txt file; where the file may be edited
 * (not read-only, not a past version, not locked) Save writes the copy and uploads it over the
 * cloud file (a new file from "create txt" goes up into its parent folder).
 */
public class PreviewTXTActivity extends BasePreviewActivity {
    private EditText content;

    @Override
    protected void onPreviewLoaded() {
        // Passing customView as the root attaches the inflated layout to it directly.
        View.inflate(this, R.layout.layout_preview_txt, customView);
        customView.setVisibility(View.VISIBLE);
        content = (EditText) customView.findViewById(R.id.txt_content);
        Button save = (Button) customView.findViewById(R.id.txt_save);
        File local = getLocalFile();
        try {
            // If the read fails, an error view replaces the editor and the method returns before
            // the save button gets a listener.
            content.setText(read(local));
        } catch (IOException e) {
            showErrorView(R.string.error_opentxt_noexist);
            return;
        }
        // Any one of these four conditions makes the text read-only and hides Save.
        boolean editable = !mIsOnlyPreview && !mOpenLocalFile && !mIsPastVersionPreview && !FileEntity.isLocked(lockUid);
        content.setEnabled(editable);
        save.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (!editable) {
            // checkFileIsLocked is called only for read-only views.
            checkFileIsLocked();
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each save truncates and rewrites the whole local copy, on the UI thread.
                    FileOutputStream out = new FileOutputStream(getLocalFile());
                    out.write(content.getText().toString().getBytes("UTF-8"));
                    out.close();
                    // A new file is sent with parentFolder as its target; an existing file is sent
                    // with null.
                    ExceptionProgress(mIsNewFile ? parentFolder : null, editFileFromFileEntity(), false);
                } catch (IOException e) {
                    // If the write fails, its message goes to progressException and no upload
                    // starts.
                    progressException(e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onFileCovered() {
        super.onFileCovered();
        // The toast is posted through runOnUiThread, so it shows whichever thread calls
        // onFileCovered.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PreviewTXTActivity.this, R.string.save_file_upload_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB blocks until read returns -1, keeping the whole file in memory.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        // Decoding only after all bytes are collected keeps a multi-byte character from being
        // split across two blocks.
        return bytes.toString("UTF-8");
    }
}
