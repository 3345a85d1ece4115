/*
 * Runs a full-screen camera capture screen. It opens the camera into a CameraPreview, takes a
 * JPEG, shows it rotated, writes it under a Camera folder in the storage root, and lets the user
 * choose a name. The file name, path and the incoming remote_url are then returned to the caller.
 * The camera is opened in initViews, reopened in onResume after a pause, and released in onPause
 * and onDestroy. readyToCapture allows only one capture at a time.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.core.StorageUtils;
import com.zalsatec.widget.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePictureActivity extends Activity {

    /**
     * Returns null when Camera.open throws, for example when another app holds the camera, so
     * callers get null instead of an exception.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private boolean hasCamera(Context context) {
        // is camera available on device ?
        if (context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_CAMERA)) return true;
        return false;
    }

    FrameLayout previewContainer;
    CameraPreview cameraPreview;

    File photoFile;
    Dialog loadingDialog;

    private ImageView captureButton;
    private Button uploadButton;
    RelativeLayout captureLayout;
    RelativeLayout afterTakeTitle;
    RelativeLayout afterTakeLayout;
    private ImageView backButton;
    private Button cancelButton;
    FrameLayout pictureContainer;
    ImageView pictureView;
    private Button renameButton;
    EditText renameInput;

    // 放在onCreate之后，用来初始化
    private void initViews() {
        // Finds the capture and after-capture layouts, wires their buttons, and opens the camera
        // only when the device reports one.
        captureButton = (ImageView) findViewById(R.id.button_capture);
        uploadButton = (Button) findViewById(R.id.upload_camera_pic);
        captureLayout = (RelativeLayout) findViewById(R.id.tackpicture);
        afterTakeTitle = (RelativeLayout) findViewById(R.id.title_aftertake);
        afterTakeLayout = (RelativeLayout) findViewById(R.id.aftertack);
        backButton = (ImageView) findViewById(R.id.iv_back);
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        pictureContainer = (FrameLayout) findViewById(R.id.fl_show_pic);
        renameButton = (Button) findViewById(R.id.btn_rename);
        renameInput = (EditText) findViewById(R.id.et_rename);
        loadingDialog = new Dialog(this, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(this);

        // Switches back to the capture layout without restarting the preview.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 进入拍摄界面
                captureLayout.setVisibility(View.VISIBLE);
                afterTakeTitle.setVisibility(View.GONE);
                afterTakeLayout.setVisibility(View.GONE);
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 避免重复点击，在一次拍照操作没有完成前，忽略其他操作。
                if (readyToCapture && camera != null) {
                    readyToCapture = false;
                    showLoading();
                    // readyToCapture is set back to true at the end of pictureCallback, which
                    // allows the next capture.
                    camera.takePicture(null, null, pictureCallback);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the preview that pictureCallback stopped, then returns to the capture
                // layout.
                afterTakeTitle.setVisibility(View.GONE);
                afterTakeLayout.setVisibility(View.GONE);
                captureLayout.setVisibility(View.VISIBLE);
                camera.startPreview();
            }
        });
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 上传拍摄的照片
                String uploadName = renameInput.getText().toString();
                if (TextUtils.isEmpty(uploadName)) {
                    Toast.makeText(TakePictureActivity.this, "文件名不能为空",
                        Toast.LENGTH_SHORT).show();
                } else if (photoFile != null) {
                    // ".jpg" is appended to the typed name. The file on disk keeps its timestamp
                    // name, and the chosen name is only passed back as an extra next to the real
                    // path. If saving failed, photoFile is null and the click does nothing.
                    String filename = uploadName + ".jpg";
                    String filePath = photoFile.getAbsolutePath();
                    Intent i = new Intent();
                    i.putExtra("file_name", filename);
                    i.putExtra("file_path", filePath);
                    i.putExtra("remote_url", remoteUrl);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        // previewContainer is assigned only in this branch, and onResume uses its null value to
        // skip reopening on devices without a camera.
        if (hasCamera(this)) {
            camera = openCamera();
            cameraPreview = new CameraPreview(this, camera);

            previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
            previewContainer.addView(cameraPreview);

        } else {
            Toast.makeText(this, "摄像头不可用", Toast.LENGTH_SHORT).show();
        }

    }

    Camera camera;
    boolean readyToCapture = true;
    /**
     * The steps run in a fixed order. The image view is created once, the rotated bitmap is shown,
     * a new file is created, and the raw unrotated bytes are written. If any step of saving fails,
     * photoFile is set to null.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (pictureView == null) {
                pictureView = new ImageView(TakePictureActivity.this);
                pictureContainer.addView(pictureView);
            }
            rotatePhoto(data);
            // A new timestamped name is made on each capture. Null means the Camera directory
            // could not be created or the photo could not be written.
            photoFile = createPhotoFile();
            if (photoFile != null && !writePhoto(photoFile, data)) {
                photoFile = null;
            }
            // 显示拍照结果
            captureLayout.setVisibility(View.GONE);
            afterTakeTitle.setVisibility(View.VISIBLE);
            afterTakeLayout.setVisibility(View.VISIBLE);
            camera.stopPreview();
            if (photoFile != null) {
                // Fills the rename box with the file name without its extension; for example,
                // "IMG_123.jpg" becomes "IMG_123".
                renameInput.setText(photoFile.getName().substring(0,
                    photoFile.getName().lastIndexOf(".")));
            }
            readyToCapture = true;
        }
    };


    /**
     * Returns false on any IOException. out is set to null after a successful close so the finally
     * block does not close it a second time.
     */
    private boolean writePhoto(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // 把摄像头对象释放Camera
    private void releaseCamera() {
        // Clearing the field lets onResume detect that the camera must be reopened.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    // 创建本地照片文件
    final File createPhotoFile() {
        // Returns null when the folder cannot be created. The name is built from the current
        // milliseconds, so two captures in the same millisecond would get the same file name.
        File cameraDir = new File(StorageUtils.getRootDir(this), "Camera");
        if (!cameraDir.exists() && !cameraDir.mkdirs()) {
            return null;
        }
        // 文件名
        String timeStamp = String.valueOf(System.currentTimeMillis());
        File photoFile = new File(cameraDir, "IMG_" + timeStamp + ".jpg");
        return photoFile;
    }


    /**
     * 对照片进行旋转，并返回Bitmap照片
     */
    public Bitmap rotatePhoto(byte[] picByte) {
        // Decodes the JPEG, rotates it by 90 degrees into a new bitmap, shows it, and dismisses
        // the loading dialog. An empty byte array returns null and leaves the dialog showing.
        Bitmap tempPhotoBitmap = null;
        if (picByte.length != 0) {
            // 处理data
            System.gc();
            Bitmap originalBitmap = null;
            originalBitmap = BitmapFactory.decodeByteArray(picByte, 0,
                picByte.length);
            // 创建Matrix对象
            Matrix m = new Matrix();
            m.preRotate(90); // 旋转90度
            // 旋转照片
            System.gc();
            tempPhotoBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
            pictureView.setImageBitmap(tempPhotoBitmap);
            hideLoading();
        }
        return tempPhotoBitmap;
    }

    public void showLoading() {
        if (loadingDialog != null) {
            // Posted to the UI thread so it can be called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    public void hideLoading() {
        // The isShowing check happens before posting, so no dismiss is queued when the dialog is
        // already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Copied from the launching intent and passed back unchanged in the result.
     */
    String remoteUrl;

    /**
     * 初始化activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_takepictureactivity);
        initViews();

        remoteUrl = getIntent().getStringExtra("remote_url");
    }

    /**
     * activity被销毁时候的方法
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    /**
     * activity被暂停时候的方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; onResume reopens it.
        releaseCamera();
    }

    /**
     * 恢复时重新打开摄像头
     */
    @Override
    protected void onResume() {
        // On the first start the camera was already opened in initViews, so this runs only after a
        // pause released it. The old preview view is removed before the new one, which is bound to
        // the new Camera, is added.
        super.onResume();
        // 设备没有摄像头时预览区域未初始化
        if (camera == null && previewContainer != null) {
            camera = openCamera();
            cameraPreview = new CameraPreview(this, camera);
            previewContainer.removeAllViews();
            previewContainer.addView(cameraPreview);
        }
    }
}
