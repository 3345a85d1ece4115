/*
 * Checks a server for a newer app build, asks the user whether to install it, downloads the
 * package and hands it to the system installer. doInBackground first reads a JSON document from
 * the configured update address to get the path of an XML version file, parses that XML into a
 * VersionInfo, and compares it with the installed version name. Every outcome is posted as a
 * Message to UpdateHandler, which runs on the main thread and shows dialogs. The update dialog's
 * button starts DownloadThread, which resumes a partial download and reports progress and
 * completion through the same handler.
 */
package com.zalsatec.util.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.zalsatec.R;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UpdateTask extends AsyncTask<Void, Void, Void> {

    //状态
    static final int NotConnected = 1;
    /**
     * These are the what codes UpdateHandler switches on: NoVersionInfo and Downloading carry an
     * error text in obj, ProgresDownloading carries a percentage, PackageReady opens the
     * installer, and NotConnected opens the update dialog.
     */
    static final int NoVersionInfo = 2;
    static final int Downloading = 4;
    static final int ProgresDownloading = 8;
    static final int PackageReady = 16;
    private Activity activity;
    private Dialog loadingDialog;
    private File apkFile;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs UpdateTask; that must be the main thread for the dialogs it shows.
     */
    private UpdateHandler handler = new UpdateHandler();
    private ServerConfig settings;
    private VersionInfo versionInfo;
    private ProgressDialog progressDialog;
    /**
     * Set only by cancelListener and polled by DownloadThread between chunks; it is never reset,
     * so after a cancel any later download on this task stops at its first chunk.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private File upgradeDir;
    /**
     * When true, failures and the already-latest case are not reported; only a found update
     * reaches the handler.
     */
    private Boolean silent = false;
    /**
     * Filled by doInBackground from the JSON response; getApkUrl derives the package address from
     * it, so it stays empty until the check has run.
     */
    private String updateUrl = "";

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled.set(true);
        }
    };

    public UpdateTask(Activity activity) {
        this.activity = activity;

        settings = ServerConfig.getInstance();
        // The loading dialog cannot be dismissed by the user; it stays until onPostExecute closes
        // it.
        loadingDialog = new Dialog(this.activity, R.style.noback_dialog);
        loadingDialog.getWindow().setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Horizontal bar driven by ProgresDownloading messages with values from 0 to 100.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(activity.getString(R.string.setting_update_update));
        progressDialog.setMessage(activity.getString(R.string.setting_update_download));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);

        // Holds both the partial .tmp download and the finished package; created here so
        // DownloadThread can write into it without checking.
        upgradeDir = new File(StorageUtil.getAppDir(), "upgrade");

        if (!upgradeDir.exists())
            upgradeDir.mkdirs();
    }

    /**
     * Called from onPostExecute on the main thread once the check finishes, whatever its outcome.
     */
    protected void dismissDialog(Void ignored) {
        if (loadingDialog.isShowing()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    protected void onPreExecute() {
        if (!loadingDialog.isShowing()) {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            updateUrl = fetchUpdateUrl();
            versionInfo = fetchVersionInfo(updateUrl);
        } catch (Exception e) {
            if (!silent) {
                String errorMsg = activity.getResources().getString(R.string.setting_request_version_failed);
                Message.obtain(handler, NoVersionInfo, errorMsg).sendToTarget();
            }
            return null;
        }

        // An XML response without a root element leaves versionInfo null.
        if (versionInfo == null) {

            if (!silent) {
                String errorMsg = activity.getResources().getString(R.string.setting_request_version_failed);
                Message.obtain(handler, NoVersionInfo, errorMsg).sendToTarget();
            }

            return null;
        }

        String currentVersion = FileUtils.getVersionName(activity);

        if (TextUtils.isEmpty(currentVersion)) {
            if (!silent) {
                String errorMsg = activity.getResources().getString(R.string.setting_get_version_failed);
                Message.obtain(handler, NoVersionInfo, errorMsg).sendToTarget();
            }
            return null;
        }

        // compareVersions parses each dotted part as an int, so a part such as 2a throws
        // NumberFormatException, which is reported like a failed request.
        try {
            // Continues only when the installed version compares lower than the server's; equal or
            // higher versions get the latest-version message.
            if (!versionInfo.isOlderThan(currentVersion)) {

                if (!silent) {
                    String errorMsg = activity.getResources().getString(R.string.setting_latest_version);
                    Message.obtain(handler, NoVersionInfo, errorMsg).sendToTarget();
                }

                return null;
            }
        } catch (Exception e) {
            if (!silent) {
                String errorMsg = activity.getResources().getString(R.string.setting_request_version_failed);
                Message.obtain(handler, NoVersionInfo, errorMsg).sendToTarget();
            }
            return null;
        }


        // The package name includes the server version; DownloadThread renames its .tmp file to
        // exactly this path.
        apkFile = new File(upgradeDir, "LenovoBox_" + versionInfo.version + ".apk");

        // NotConnected is the code UpdateHandler answers with the update dialog; it is sent even
        // when silent is true.
        Message.obtain(handler, NotConnected).sendToTarget();
        return null;
    }

    @Override
    protected void onPostExecute(Void ignored) {
        dismissDialog(ignored);
    }

    /**
     * Performs a blocking GET and copies the XML elements root, version, package, force_update and
     * description into a new VersionInfo; other elements and text are skipped. A non-200 status
     * throws before parsing, and the body is closed in finally on every path.
     */
    private VersionInfo fetchVersionInfo(String url) throws Exception {
        Response resp = null;
        Request request = new Request.Builder().get().url(url).build();
        resp = SessionManager.getHttpClient().newCall(request).execute();

        try {
            if (!(resp.code() == 200)) {
                throw new Exception();
            }

            XmlPullParser parser = Xml.newPullParser();
            VersionInfo info = null;

            parser.setInput(resp.body().byteStream(), "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            // A root tag creates the object the later tags fill in, so a child tag
                            // seen before any root dereferences a null info and throws; a second
                            // root starts over with a fresh object.
                            case "root":
                                info = new VersionInfo();
                                break;
                            case "version":
                                info.version = parser.nextText();
                                break;
                            case "package":
                                info.packageUrl = parser.nextText();
                                break;
                            case "force_update":
                                // Only the exact text true enables a forced update; True or
                                // surrounding spaces read as false.
                                info.forceUpdate = parser.nextText().equals("true");
                                break;
                            case "description":
                                info.description = parser.nextText();
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

            return info;
        } finally {
            if (resp != null && resp.body() != null) {
                resp.body().close();
            }
        }
    }

    /**
     * Reads the JSON body from the configured update address and returns its update_path member;
     * optString gives an empty string when the member is missing, and building a request for that
     * empty URL in fetchVersionInfo then fails.
     */
    private String fetchUpdateUrl() throws Exception {
        Response resp = null;
        Request request = new Request.Builder().get().url(settings.getUpdateUrl()).build();
        resp = SessionManager.getHttpClient().newCall(request).execute();

        try {
            if (!(resp.code() == 200)) {
                throw new Exception();
            }

            String updateXml = "";

            updateXml = resp.body().string();

            JSONObject jsonObject = new JSONObject(updateXml);

            return jsonObject.optString("update_path");

        } finally {
            if (resp != null && resp.body() != null) {
                resp.body().close();
            }
        }
    }

    public static class VersionInfo {
        private String version;
        private boolean forceUpdate;

        public String packageUrl;

        public String description;

        /**
         * Compares dotted numeric versions part by part and returns -1, 0 or 1. Shared parts
         * decide first; if they match, the longer version is greater only if an extra part is
         * above zero. Example: 1.10 against 1.9 gives 10-9=1, so 1; 1.2 against 1.2.0 matches both
         * shared parts and the extra 0 is not positive, so 0.
         */
        public static int compareVersions(String version1, String version2) {

            if (version1.equals(version2)) {
                return 0;
            } else {
                String[] subV1 = version1.split("\\.");
                String[] subV2 = version2.split("\\.");

                int result = 0, length = Math.min(subV1.length, subV2.length);
                int i = 0, start = 0;

                // After the loop, i is where the versions first differ, or the shorter length when
                // all shared parts are equal.
                for (i = 0; i < length; i++) {
                    result = Integer.parseInt(subV1[i]) - Integer.parseInt(subV2[i]);
                    if (result != 0)
                        break;
                }

                if (result == 0) {
                    for (start = i; start < subV1.length; start++) {
                        if (Integer.parseInt(subV1[start]) > 0) {
                            return 1;
                        }
                    }

                    for (start = i; start < subV2.length; start++) {
                        if (Integer.parseInt(subV2[start]) > 0) {
                            return -1;
                        }
                    }

                    return 0;
                }

                return result > 0 ? 1 : -1;
            }
        }

        /**
         * True when currentVersion compares below the server version held here, meaning the server
         * offers something newer.
         */
        private boolean isOlderThan(String currentVersion) {
            return compareVersions(currentVersion, version) < 0;
        }
    }

    /**
     * Runs on the main thread; Downloading closes the progress bar and shows the error text,
     * PackageReady closes it and opens the installer.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Downloading:
                    progressDialog.dismiss();
                    showMessage((String)msg.obj);
                    break;
                case ProgresDownloading:
                    if (progressDialog != null) {
                        progressDialog.setProgress((Integer) msg.obj);
                    }
                    break;
                case PackageReady:
                    progressDialog.dismiss();
                    installApk();
                    break;
                case NoVersionInfo:
                    showMessage((String)msg.obj);
                    break;
                case NotConnected:
                    showUpdateDialog();
                    break;
            }
        }

    }

    /**
     * Downloads the package into a .tmp file beside apkFile and renames it to apkFile when the
     * stream ends; every failure path sends Downloading with an error text.
     */
    class DownloadThread extends Thread {
        String downloadUrl = "";

        /**
         * Reads updateUrl at construction, so the thread must be created after doInBackground has
         * set it.
         */
        private DownloadThread() {
            downloadUrl = getApkUrl();
        }

        @Override
        public void run() {
            Response resp = null;
            RandomAccessFile fos = null;
            File tempApkFile = new File(upgradeDir, "LenovoBox_" + versionInfo.version + ".apk.tmp");
            OkHttpClient client = SessionManager.getHttpClient();
            // resume from the bytes already stored in the temporary file
            Request request = new Request.Builder().get().url(downloadUrl)
                    .header("Range", String.format("bytes=%1$d-", tempApkFile.length())).build();
            Call call = SessionManager.getHttpClient().newCall(request);

            try {
                resp = client.newCall(request).execute();
                // With a 206 reply this is the length of the remaining part only, so the
                // percentage below measures progress within this request.
                long total = resp.body().contentLength();
                int totalLength = 0;
                boolean isSuccess = resp.code() == 206 || resp.code() == 200;
                if (isSuccess) {
                    InputStream is = resp.body().byteStream();
                    fos = new RandomAccessFile(tempApkFile, "rw");
                    // A 200 means the server ignored the Range and sends the whole file, so the
                    // stale partial data is dropped before writing.
                    if (resp.code() == 200) {
                        fos.setLength(0);
                    }
                    byte[] buffer = new byte[8192];
                    int count = 0;
                    int size = 0;
                    int length = 0;

                    try {
                        // Writing continues at the current file end: 0 after the truncate, or
                        // where the previous attempt stopped after a 206.
                        fos.seek(tempApkFile.length());
                        while ((length = is.read(buffer)) != -1) {
                            // Cancelling returns without renaming, leaving the partial .tmp for a
                            // later resume; finally still closes the file and body.
                            if (isDownloadCancelled()) {
                                call.cancel();
                                return;
                            }

                            fos.write(buffer, 0, length);
                            totalLength += length;
                            count++;
                            // Progress goes out after every 17 reads or when the byte count
                            // reaches the announced length. Example: 17 full 8192-byte reads are
                            // 139264 of 1000000 bytes, so size is 139264*100/1000000 = 13; the
                            // long multiply keeps totalLength*100 from overflowing int.
                            if (count > 16 || total == totalLength) {
                                count = 0;
                                size = (int) (totalLength * 100L / total);
                                Message.obtain(handler, ProgresDownloading, size).sendToTarget();
                            }
                        }
                        // A failed rename is reported like a failed download and leaves the .tmp
                        // in place.
                        if (tempApkFile.renameTo(apkFile)) {
                            Message.obtain(handler, PackageReady).sendToTarget();
                        } else {
                            String errorMsg = activity.getResources().getString(R.string.setting_downloading_package_failed);
                            Message.obtain(handler, Downloading, errorMsg).sendToTarget();
                        }
                    } catch (Exception e) {
                        String errorMsg = activity.getResources().getString(R.string.setting_downloading_package_failed);
                        Message.obtain(handler, Downloading, errorMsg).sendToTarget();
                    }

                } else {
                    // 416 means the requested start lies beyond what the server has, as when the
                    // .tmp is already as long as the package; deleting it lets the next attempt
                    // start from zero.
                    if (resp.code() == 416) {
                        tempApkFile.delete();
                    }
                    String errorMsg = activity.getResources().getString(R.string.setting_downloading_package_failed);
                    Message.obtain(handler, Downloading, errorMsg).sendToTarget();
                }
            } catch (Exception e) {
                String errorMsg = activity.getResources().getString(R.string.setting_downloading_package_failed);
                Message.obtain(handler, Downloading, errorMsg).sendToTarget();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }

                if (resp != null && resp.body() != null) {
                    resp.body().close();
                }
            }
        }
    }

    private boolean isDownloadCancelled() {
        return cancelled.get();
    }

    /**
     * Builds the package address by swapping the XML file name in updateUrl for the package file
     * name; a language containing en expects the English XML name. If the expected name is absent,
     * replace returns updateUrl unchanged.
     */
    private String getApkUrl() {
        ServerConfig config = ServerConfig.getInstance();
        String language = config.getLanguage(activity);

        if (language.contains("en")) {
            return updateUrl.replace("LenovoBox_en.xml", "LenovoBox.apk");
        } else {
            return updateUrl.replace("LenovoBox.xml", "LenovoBox.apk");
        }
    }


    /**
     * Shows the new version and its description; the update button opens the progress bar and
     * starts the download only if the bar is not already showing, so repeated presses don't start
     * a second thread.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = activity.getString(R.string.setting_update_version) + versionInfo.version + "\n" + activity.getString(R.string.setting_update_desc) +
                "\n" + versionInfo.description;

        builder.setTitle(activity.getString(R.string.setting_update_new));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.setting_update_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                    startDownload();
                }
            }
        });

        // With forceUpdate there is no cancel button and back cannot close the dialog, so the only
        // way out is the update button.
        if (!versionInfo.forceUpdate) {
            builder.setNegativeButton(R.string.cancel, null);
        }

        AlertDialog alertDialog = builder.create();

        if (versionInfo.forceUpdate) {
            alertDialog.setCancelable(false);
        } else {
            alertDialog.setCancelable(true);
        }

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * NEW_TASK lets the installer start from this context as its own task; on N and later the read
     * grant is added so the installer can open the URI from FileUtils.getFileUri.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(FileUtils.getFileUri(activity,apkFile),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Needs the completed check: DownloadThread reads updateUrl and versionInfo, and the
     * completion step uses apkFile.
     */
    public void startDownload() {
        new DownloadThread().start();
    }

    private void showMessage(String message) {
        CommonUtils.showErrorDialog(this.activity, activity.getString(R.string.setting_update_update), message);
    }

    /**
     * Set before execute; doInBackground reads it on its worker thread.
     */
    public void setSilent(Boolean silent) {
        this.silent = silent;
    }
}
