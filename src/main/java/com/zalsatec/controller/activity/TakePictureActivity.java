/*
 * Captures a photo with the system camera into a timestamped JPEG, shows a downscaled and
 * EXIF-rotated preview, lets the user rename it and queues it as an upload task to a chosen remote
 * folder. onCreate reads the destination folder from the intent, wires the views and launches the
 * camera. onActivityResult then either loads the preview on a background task and pre-fills the
 * name field, or replaces the destination folder. The path bar calls Upload, which validates the
 * name, builds a TaskInfo from output_file and destFile, hands it to the TransmissionManager and
 * closes the screen. output_file and filePath are set while the camera is launched, so every later
 * step depends on that call having run first.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.ChoseUploadPathBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TakePictureActivity extends BaseKickActivity implements ChoseUploadPathBar.UploadListener {
    private ImageView backBt;
    private ImageView showPic;
    private EditText rename;
    /**
     * Target file for the camera output, created in createImageFile. Upload only queues a task
     * when this is non-null.
     */
    private File output_file;
    /**
     * Remote folder the photo is uploaded into. It starts from the "parent_file" extra and can be
     * replaced in onActivityResult.
     */
    private FileEntity destFile;
    private ChoseUploadPathBar up_path_bar;
    private String filePath;
    private Uri imageUri;
    /**
     * Lets only the first tap on the name field select its whole text, so later taps place the
     * cursor normally.
     */
    private boolean isFristClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_takepictureactivity);
        // The path bar needs the destination folder, so it is read before initViews hands it over.
        destFile = (FileEntity) getIntent().getSerializableExtra("parent_file");
        initViews();
        launchCamera();

    }

    private void initViews() {
        up_path_bar = (ChoseUploadPathBar) findViewById(R.id.chose_upload_path_bar);
        up_path_bar.setDestFile(destFile);
        up_path_bar.setUploadOperationListenr(this);
        backBt = (ImageView) findViewById(R.id.iv_back);
        showPic = (ImageView) findViewById(R.id.show_pic);
        rename = (EditText) findViewById(R.id.et_rename);

        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFristClick) {
                    EditText et = (EditText) v;
                    // Setting the text back to itself before selectAll makes the whole current
                    // name selected, ready to be overtyped.
                    et.setText(et.getText().toString());
                    et.selectAll();
                    isFristClick = false;
                }
            }
        });
    }

    /**
     * Returns a power-free integer divisor taken from the shorter side. For a 4000x3000 image and
     * 600x600 requested, width is greater, so it returns round(3000/600) = 5. A 1000x800 image
     * gives round(800/600) = 1, and images no larger than the request keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height;
            final int halfWidth = width;

            // Scale by the shorter side
            if (width > height) {
                sampleSize = Math.round((float)halfHeight / (float)reqHeight);
            } else {
                sampleSize = Math.round((float)halfWidth / (float)reqWidth);
            }
        }
        return sampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes at the
     * reduced sample size. The result is then rotated to match the EXIF orientation.
     */
    public Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight in options,
        // which calculateInSampleSize reads.
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(filePath, options);
        File f = new File(filePath);
        // rotateBitmap reads EXIF from the path, so it is only called when the file is actually
        // present.
        if (f.exists()) {
            bm = rotateBitmap(bm, filePath);
        }
        return bm;
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Lets the camera app read the content URI passed as the output target.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = createImageFile();
        // A null file means the pictures folder could not be created, so the screen closes without
        // starting the camera.
        if (file == null) {
            finish();
            return;
        }
        // Kept so onActivityResult can find the photo, because a camera given EXTRA_OUTPUT does
        // not return the image in the result intent.
        filePath = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(this, file));

        // Request code 100 is the one onActivityResult treats as the camera result.
        startActivityForResult(intent, 100);
    }

    private File createImageFile() {
        File f = null;
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LenovoCloudCamera");

            f = file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Creates the folder under the public pictures directory on first use. If mkdirs fails,
        // the caller gets null.
        if (f != null && !f.exists()) {
            if (!f.mkdirs()) {
                return null;
            }
        }

        //照片的命名，目标文件夹下，以当前时间格式化为新的文件名
        String time = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        String userName = AppPreferences.getInstance().getUserName();
        // The name is userName_time.jpg, with time formatted down to the second, so two shots in
        // the same second by the same user map to the same file.
        output_file = new File(f.getPath() + File.separator + userName + "_" + time + ".jpg");

        return output_file;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode){
            if (RESULT_OK == resultCode){
                // Picks the path recorded in launchCamera, and uses imageUri only when filePath is
                // null.
                String path = filePath == null? imageUri.getPath() : filePath;

                BitmapLoadTask bm = new BitmapLoadTask(showPic);
                // Decoding runs off the main thread, and the preview is set in onPostExecute.
                bm.execute(path);
                String picName = StringUtils.getFileName(path);
                // Strips the extension and its dot. For "name_time.jpg" the extension "jpg" has
                // length 3, so 4 characters are dropped and the field shows "name_time".
                String fileName = picName.substring(0,picName.length() - StringUtils.getFileExtension(picName).length() - 1);
                rename.setText(fileName);
            }
            else if(resultCode == RESULT_CANCELED)
                finish();
            else
                finish();
        }
        else if (data != null) {
            FileEntity file = (FileEntity) data.getSerializableExtra("box_intent_fileentity");
            if (file != null) {
                destFile = file;
                up_path_bar.setDestFile(destFile);
            }
        }
    }

    /**
     * Holds the ImageView weakly, so a finished decode does not keep a closed screen's view alive.
     * If the view is gone, the bitmap is simply not shown.
     */
    class BitmapLoadTask extends AsyncTask {
        private String imgPath = null;
        private final WeakReference<ImageView> imageViewReference;

        @Override
        protected Object doInBackground(Object[] strings) {
            imgPath = (String)strings[0];
            return decodeFile(imgPath);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }

        public BitmapLoadTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        protected Bitmap decodeFile(String... path) {
            imgPath = path[0];
            // Bounds the preview to about 600 pixels on the shorter side through
            // calculateInSampleSize.
            return decodeSampledBitmapFromFile(imgPath, 600, 600);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        protected void showBitmap(Bitmap bitmap) {
            ImageView curImageView;
            if (imageViewReference != null && bitmap != null) {
                curImageView = imageViewReference.get();
                if (curImageView != null) {
                    curImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void Upload(FileEntity contacts) {
        if (output_file != null && destFile != null) {
            ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
            FileEntity folder = destFile;
            TaskInfo entity = new TaskInfo();
            entity.id = output_file.getPath();
            String newName = rename.getText().toString().trim();
            // An invalid name returns before finish, so the screen stays open and the user can
            // correct the name after the toast.
            if (!checkfolderNameRegular(newName)){
                return;
            }
            // Upload name is applied only when non-blank. Otherwise the TaskInfo leaves uploadName
            // unset.
            if (!TextUtils.isEmpty(newName)) {
                entity.uploadName = newName;
            }
            entity.direction = TaskInfo.Direction.U.toString();
            entity.localPath = output_file.getPath();
            // The remote folder path comes from destFile, and pathType, from and prefixNeid come
            // from the same object through folder.
            entity.remoteUrl = destFile.path;
            entity.state = 1;
            entity.time = System.currentTimeMillis();
            entity.uid = AppContext.userId;
            entity.pathType = folder.pathType;
            entity.from = folder.from;
            entity.prefixNeid = folder.prefixNeid;
            entity.neid = destFile.neid;

            taskList.add(entity);

            // The manager holds the tasks until its service is bound.
            if (!taskList.isEmpty()) {
                TransmissionManager.getInstance().addTasks(taskList);
                MessageUtil.show(this.getResources().getString(R.string.avatar_upload_click_complete_type_pic_video), taskList.size());
            }
        }
        // Runs whether or not a task was queued, so missing output_file or destFile also just
        // closes the screen.
        finish();
    }


    @Override
    public void UploadFinish() {

    }

    /**
     * Returns a new rotated bitmap and recycles the original, so callers must use only the
     * returned bitmap. With zero rotation, or if createBitmap returns null, the original is
     * returned unchanged.
     */
    public Bitmap rotateBitmap(Bitmap origin, String path) {
        final int rotate = readExifRotation(path);
        if (rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            Bitmap rotatedBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                origin.recycle();
                return rotatedBitmap;
            }
        }
        return origin;
    }


    /**
     * Maps only the three pure rotation orientations to 90, 180 or 270 degrees. Every other value,
     * including flips and undefined, gives 0, and so does an EXIF read failure.
     */
    private int readExifRotation(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int degree = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            return degree;
        } catch (IOException e) {  // can't read exif, no op
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 文件名称合法性校验
     * @param editTextName
     * @return
     */
    public boolean checkfolderNameRegular(String editTextName) {
        boolean flag = false;
        // Holds both the full-width and ASCII forms of reserved filename characters, checked one
        // character at a time below.
        String reg = "＜＞？＂／：＼＊｜/\\:*?\"<>|";
        String myName = editTextName;

        if (StringUtils.isEmpty(myName)) {
            Toast.makeText(this, getString(R.string.edit_file_null), Toast.LENGTH_SHORT).show();
            return flag;
        }
        // "." and ".." are rejected because they name the current and parent directory rather than
        // a file.
        if (myName.equals(".") || myName.equals("..")) {
            Toast.makeText(this, getString(R.string.edit_file_dir_is_point), Toast.LENGTH_SHORT).show();
            return flag;
        }

        // Stops at the first forbidden character, shows one toast and returns false.
        for (char mychar : myName.toCharArray()) {
            if (reg.contains(mychar + "")) {
                Toast.makeText(this, getString(R.string.edit_file_dir_error), Toast.LENGTH_SHORT).show();
                return flag;
            }

        }
        flag = true;
        return flag;
    }
}
