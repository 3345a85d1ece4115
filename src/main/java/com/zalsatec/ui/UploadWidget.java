/*
 * Builds the upload screen and turns its two buttons into choice dialogs. One dialog launches a
 * capture app (photo, video or sound recorder); the other launches a content picker (image, video,
 * audio) or the in-app ExDialog file browser. Each launch uses one of the REQUEST_ codes, so the
 * result returns to MainActivity's onActivityResult tagged with its source. For photo and video
 * capture, the output path is fixed beforehand in mCameraTmp, which doUpload later passes to
 * MainActivity.upload with a generated name.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.zalsatec.R;
import com.zalsatec.tools.OpenFile;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadWidget {
    private static final String TAG = "UploadActivity";
    private static final boolean mDebug = false;

    /**
     * LOCAL codes mark existing content picked from the device; GET codes mark content captured on
     * the spot. They are the request codes the activity receives with each result.
     */
    public static final int REQUEST_LOCAL_FILE = 0;
    public static final int REQUEST_LOCAL_VIDEO = 1;
    public static final int REQUEST_LOCAL_AUDIO = 2;
    public static final int REQUEST_LOCAL_PIC = 3;
    public static final int REQUEST_GET_VIDEO = 4;
    public static final int REQUEST_GET_AUDIO = 5;
    public static final int REQUEST_GET_PIC = 6;

    private Button mLocalBtn = null;
    private Button mCameraBtn = null;
    private Button mBackBtn = null;

    private Params mParams = null;

    /**
     * Set only by the photo and video capture choices and kept between calls, so choosing audio
     * leaves the previous path, or null, in place.
     */
    private String mCameraTmp = null;

    private MainActivity mActivity = null;
    private View mView = null;
    private View mTopView = null;

    /**
     * Hold the most recently shown dialogs; each showLocalDlg or showCameraDlg call replaces the
     * reference.
     */
    private AlertDialog mLocalDlg = null;
    private AlertDialog mGetDlg = null;

    public UploadWidget(MainActivity activity, Params params) {
        if (mDebug == true) {
            Tools.log(TAG, "onCreate");
        }

        mActivity = activity;
        mParams = params;

        // Inflated without a parent; the activity places it through getView.
        mView = mActivity.getLayoutInflater().inflate(R.layout.upload, null);

        loadTop();

        mLocalBtn = (Button) mView.findViewById(R.id.btn_local);
        mLocalBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocalDlg();
            }
        });

        mCameraBtn = (Button) mView.findViewById(R.id.btn_camera);
        mCameraBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCameraDlg();
            }
        });
    }

    /**
     * On tablets the back button and the top bar get pad backgrounds, and the button shows the
     * disk label instead of its default text.
     */
    private void loadTop() {
        mBackBtn = (Button) mView.findViewById(R.id.upload_btn_return);

        if (Tools.isPad(mActivity) == true) {
            mBackBtn.setBackgroundResource(R.drawable.btn_pad_return_bg);
        }

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doBack();
            }
        });

        mTopView = (View) mView.findViewById(R.id.layout_upload_top);

        if (Tools.isPad(mActivity) == true) {
            mTopView.setBackgroundResource(R.drawable.pad_top_bg);
            mBackBtn.setText(R.string.main_btn_disk);
        }
    }

    /**
     * Names the upload with a timestamp from year down to second joined by underscores, so two
     * calls in the same second give the same name. Only REQUEST_GET_VIDEO gives a video_ name with
     * .3gp; every other code, audio included, gives img_ with .jpg.
     */
    private String getDefaultImgName(int request) {
        String ret = "";
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy_MM_dd_HH_mm_ss");
        String time = format.format(new Date());

        if (request == REQUEST_GET_VIDEO) {
            ret = "video_" + time + ".3gp";
        } else {
            ret = "img_" + time + ".jpg";
        }

        return (ret);
    }

    /**
     * Uploads whatever path mCameraTmp currently holds, named by getDefaultImgName for the given
     * request code.
     */
    public void doUpload(int request) {

        mActivity
            .upload(mCameraTmp, getDefaultImgName(request));
    }

    public View getView() {
        return (mView);
    }

    /**
     * Always returns true after switching the activity back to the disk view, so the back press
     * counts as handled.
     */
    public boolean doBack() {
        mActivity.returnDisk();
        return (true);
    }

    /*
     * capture dlg
     */
    public void showCameraDlg() {
        // Capture dialog: which matches the order of items, so 0 is photo, 1 is video and 2 is
        // audio.
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);

        build.setNegativeButton(R.string.cancel, null);
        build.setTitle(R.string.upload_get_title);

        CharSequence[] items = { mActivity.getString(R.string.upload_get_pic),
            mActivity.getString(R.string.upload_get_video),
            mActivity.getString(R.string.upload_get_audio) };
        build.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;

                if (which == 0) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String dir = Tools.getTmpDir(mParams);

                    Tools.checkDir(dir);
                    // The temp directory is joined directly to a fixed file name, so it must end
                    // with a separator, and each photo capture overwrites the previous camera.jpg.
                    mCameraTmp = dir + "camera.jpg";
                    File f = new File(mCameraTmp);
                    Uri uri = Uri.fromFile(f);
                    intent.putExtra("camerasensortype", 1);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // EXTRA_VIDEO_QUALITY 0 asks the capture app for low quality.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    // Launches only when OpenFile.isIntentAvailable accepts the intent; otherwise
                    // an error dialog names the missing capability.
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_GET_PIC);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_get_pic));
                    }
                } else if (which == 1) {
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    String dir = Tools.getTmpDir(mParams);

                    Tools.checkDir(dir);
                    // Same fixed-name scheme as the photo branch, so each video capture replaces
                    // camera.3gp.
                    mCameraTmp = dir + "camera.3gp";
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(mCameraTmp)));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_GET_VIDEO);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_get_video));
                    }
                } else if (which == 2) {
                    // Sound recording sets no output path and does not change mCameraTmp; the
                    // recorder's own result carries the audio.
                    intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_GET_AUDIO);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_get_audio));
                    }
                }
            }
        });

        mGetDlg = build.create();
        mGetDlg.show();
    }

    /*
     * local dlg
     */
    public void showLocalDlg() {
        // Picker dialog: which matches the item order, so 0 is image, 1 is video, 2 is audio and 3
        // is the in-app file browser.
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);

        build.setNegativeButton(R.string.cancel, null);
        build.setTitle(R.string.upload_get_title);

        CharSequence[] items = { mActivity.getString(R.string.upload_local_pic),
            mActivity.getString(R.string.upload_local_video),
            mActivity.getString(R.string.upload_local_audio),
            mActivity.getString(R.string.upload_local_file) };
        build.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;

                if (which == 0) {
                    intent = new Intent();
                    // ACTION_GET_CONTENT with a MIME wildcard lets any installed picker return an
                    // existing image; the video and audio branches differ only in type and request
                    // code.
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_LOCAL_PIC);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_local_pic));
                    }
                } else if (which == 1) {
                    intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_LOCAL_VIDEO);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_local_video));
                    }
                } else if (which == 2) {
                    intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    if (OpenFile.isIntentAvailable(mActivity, intent) == true) {
                        mActivity.startActivityForResult(intent,
                            REQUEST_LOCAL_AUDIO);
                    } else {
                        Tools.showDialog(mActivity, mActivity
                            .getString(R.string.error), mActivity
                            .getString(R.string.upload_without_local_audio));
                    }
                } else if (which == 3) {
                    // The file browser is an activity inside the app, so it is launched without
                    // the availability check. It starts at ExDialog.ROOT_DIR with a match-all type
                    // and a title extra.
                    intent = new Intent();
                    intent.putExtra("explorer_title", "load file");
                    intent.setDataAndType(Uri.fromFile(new File(
                        ExDialog.ROOT_DIR)), "*/*");
                    intent.setClass(mActivity, ExDialog.class);
                    mActivity.startActivityForResult(intent, REQUEST_LOCAL_FILE);
                }
            }
        });

        mLocalDlg = build.create();
        mLocalDlg.show();
    }
}
