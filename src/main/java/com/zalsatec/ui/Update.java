/*
 * Checks a server for a newer build of the app and hands it to the installer. A background thread
 * downloads an XML descriptor to a temp file, and the handler parses it and compares its version
 * with the installed one. If the user confirms, a second download fetches the APK named in the
 * descriptor. Both downloads run in DownloadThread and report back only through mHandler messages,
 * so dialogs and parsing happen on the handler's thread. The shared mCancel flag, set when the APK
 * progress dialog is cancelled, stops the copy loop and makes the handler delete the temp files
 * instead of going on.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.zalsatec.R;
import com.zalsatec.service.NetClient;
import com.zalsatec.tools.Tools;
import com.zalsatec.util.helper.UpdateTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Update {
    private static final String TAG = "Update";
    private static final boolean mDebug = false;

    /**
     * The two completion codes also serve as DownloadThread.type, which selects the handler branch
     * that runs when a download ends and whether progress messages are sent.
     */
    private static final int MESSAGE_DOWNLOAD_XML_COMPLETE = 0;
    private static final int MESSAGE_DOWNLOAD_APK_COMPLETE = 1;
    private static final int MESSAGE_DOWNLOAD_PERCENT = 2;

    /**
     * Appended to Tools.getServerAddr() to form the descriptor URL.
     */
    private static final String UPDATE_FILE = "/Android.xml";

    private MainActivity mActivity = null;
    /**
     * The descriptor's package value, stored only after the version check passes and later
     * appended to the server address to form the APK URL.
     */
    private String mApkName = null;
    /**
     * Non-null while an APK download is running; the confirm button checks it so a second tap
     * cannot start a parallel download.
     */
    private ProgressDialog mProgressDlg = null;
    /**
     * Set by the cancel listener and read by the download thread after each chunk and by the
     * handler when a download completes.
     */
    private boolean mCancel = false;

    /**
     * The handler is created without a looper argument, so it runs on the thread that constructs
     * Update. For completion messages arg1 is 1 for success and 0 for failure; for progress
     * messages arg1 is the percentage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DOWNLOAD_XML_COMPLETE:
                    mActivity.dismissProgressDlg();
                    // Cancellation is checked before the result, so a cancelled download never
                    // moves on to parsing or installing, even if its bytes all arrived.
                    if (mCancel) {
                        deleteTmpFile();
                    } else {
                        if (msg.arg1 == 1) {
                            parseXml();
                        } else {
                            showFailed();
                        }
                    }
                    break;

                case MESSAGE_DOWNLOAD_APK_COMPLETE:
                    // The dialog is dismissed and cleared first, so a later confirmation can
                    // create a fresh dialog and start a new download.
                    if (mProgressDlg != null) {
                        if (mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }

                        mProgressDlg = null;
                    }

                    if (mCancel) {
                        deleteTmpFile();
                    } else {
                        if (msg.arg1 == 1) {
                            update();
                        } else {
                            showFailed();
                        }
                    }
                    break;

                case MESSAGE_DOWNLOAD_PERCENT:
                    if (mProgressDlg != null) {
                        mProgressDlg.setProgress(msg.arg1);
                    }
                    break;
            }
        }
    };

    /**
     * Attached only to the APK progress dialog; the descriptor download uses the activity's own
     * progress dialog, which does not set this flag.
     */
    DialogInterface.OnCancelListener mListener = new DialogInterface.OnCancelListener() {
        public void onCancel(final DialogInterface dialog) {
            mCancel = true;
        }
    };

    public Update(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Entry point of the flow: shows the activity's connecting dialog and fetches the descriptor;
     * everything after happens in the handler.
     */
    public void doUpdate() {
        mActivity.showProgressDlg(mActivity.getString(R.string.connect));

        // download xml
        DownloadThread thread = new DownloadThread(Tools.getServerAddr()
            + UPDATE_FILE, Tools.getTmpXmlFile(), MESSAGE_DOWNLOAD_XML_COMPLETE);
        thread.start();
    }

    /**
     * Runs only after the APK download succeeded; the package-archive MIME type lets the system
     * installer open the file.
     */
    void update() {
        // open the downloaded apk for installation
        File file = new File(Tools.getTmpApkFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
            "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }

    /**
     * Reads the root's direct child elements named version, description and package, taking the
     * text of each one's first child node; if several have the same name, the last one wins.
     */
    public void parseXml() {
        String version = null;
        String desc = null;
        String addr = null;
        Document mDoc = null;

        File file = new File(Tools.getTmpXmlFile());
        // When the temp descriptor does not exist, the method returns without showing any dialog.
        if (file.exists() == true) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory
                    .newInstance().newDocumentBuilder();
                mDoc = builder.parse(file);

                mDoc.normalize();

                Element element = mDoc.getDocumentElement();
                NodeList list = element.getChildNodes();

                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        if ("version".equals(list.item(i).getNodeName())) {
                            version = list.item(i).getFirstChild()
                                .getNodeValue();
                        } else if ("description"
                            .equals(list.item(i).getNodeName())) {
                            desc = list.item(i).getFirstChild().getNodeValue();
                        } else if ("package".equals(list.item(i).getNodeName())) {
                            addr = list.item(i).getFirstChild().getNodeValue();
                        }
                    }
                }
            } catch (Exception e) {
                // After a parse error, values read before it keep their content and the rest stay
                // null, so the completeness check below reports failure.
                e.printStackTrace();
            }

            // All three fields are required; when one is missing the failure dialog shows and both
            // temp files are removed.
            if (version != null && desc != null && addr != null) {
                if (compareVersion(version) == true) {
                    // confirm

                    mApkName = addr;
                    showConfirmDlg(desc, version);
                } else {
                    Tools.showDialog(mActivity, mActivity
                        .getString(R.string.setting_update_update), mActivity
                        .getString(R.string.setting_update_none));
                }
            } else {
                showFailed();
                deleteTmpFile();
            }
        }
    }

    /**
     * Returns true only when compareVersions gives a positive value for the server version against
     * the installed versionName; any exception, including a missing package, yields false.
     */
    private boolean compareVersion(String version) {
        boolean ret = false;
        PackageManager packageManager = null;
        PackageInfo packageInfo = null;

        try {
            packageManager = mActivity.getPackageManager();
            packageInfo = packageManager.getPackageInfo(mActivity
                .getPackageName(), 0);

            if (UpdateTask.VersionInfo.compareVersions(version, packageInfo.versionName) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (ret);
    }

    /**
     * The message shows the label and the new version on one line, then the description label and
     * the description text on separate lines.
     */
    private void showConfirmDlg(String desc, String version) {
        StringBuilder info = new StringBuilder(128);
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);

        info.append(mActivity.getString(R.string.setting_update_version));
        info.append(version);
        info.append("\n");
        info.append(mActivity.getString(R.string.setting_update_desc));
        info.append("\n");
        info.append(desc);

        build.setTitle(mActivity.getString(R.string.setting_update_new));
        build.setMessage(info.toString());
        build.setPositiveButton(R.string.setting_update_update,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Builds and shows a cancellable horizontal progress dialog before starting
                    // the APK download, so progress messages have a dialog to update.
                    if (mProgressDlg == null) {
                        mProgressDlg = new ProgressDialog(mActivity);
                        mProgressDlg
                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDlg.setTitle(mActivity
                            .getString(R.string.setting_update_update));
                        mProgressDlg.setMessage(mActivity
                            .getString(R.string.setting_update_download));
                        mProgressDlg.setIndeterminate(false);
                        mProgressDlg.setCancelable(true);
                        mProgressDlg.setOnCancelListener(mListener);
                        mProgressDlg.show();

                        // The APK URL is the server address joined directly to the descriptor's
                        // package value, with no separator added.
                        DownloadThread thread = new DownloadThread(Tools
                            .getServerAddr()
                            + mApkName, Tools.getTmpApkFile(),
                            MESSAGE_DOWNLOAD_APK_COMPLETE);
                        thread.start();
                    }
                }
            });
        build.setNegativeButton(R.string.cancel, null);
        build.show();
    }

    private void showFailed() {
        Tools.showDialog(mActivity, mActivity
            .getString(R.string.setting_update_update), mActivity
            .getString(R.string.setting_update_failed));
    }

    /**
     * Removes both temp files whichever download was cancelled or failed.
     */
    private void deleteTmpFile() {
        Tools.removeFile(Tools.getTmpApkFile());
        Tools.removeFile(Tools.getTmpXmlFile());
    }

    /**
     * Copies one URL to one local path and always ends by posting exactly one completion message
     * whose code is type.
     */
    class DownloadThread extends Thread {
        private String url = null;
        private String path = null;
        private int type = MESSAGE_DOWNLOAD_XML_COMPLETE;

        public DownloadThread(String url, String path, int type) {
            this.url = url;
            this.path = path;
            this.type = type;
        }

        @Override
        public void run() {
            boolean ret = false;
            int new_percent = 0;
            int percent = 0;

            if (mDebug == true) {
                Tools.log(TAG, "url " + url);
                Tools.log(TAG, "path " + path);
            }

            // Each download gets its own client, which is shut down in the finally block whether
            // the request succeeds or throws.
            DefaultHttpClient httpclient = NetClient.getHttpClient();
            HttpGet httpget = new HttpGet(url);

            try {
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                // The declared content length; when it is not positive, no progress is computed.
                long length = entity.getContentLength();
                InputStream is = entity.getContent();

                FileOutputStream fileOutputStream = null;

                if (is != null) {
                    File file = new File(path);
                    fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch = 0;
                    int count = 0;

                    while ((ch = is.read(buf)) != -1) {
                        // The flag is checked after a read and before the write, so the chunk read
                        // at the moment of cancelling is dropped.
                        if (mCancel == true) {
                            if (mDebug) {
                                Tools.log(TAG, "cancel");
                            }
                            break;
                        }

                        fileOutputStream.write(buf, 0, ch);
                        count += ch;
                        if (length > 0) {
                            if (type == MESSAGE_DOWNLOAD_APK_COMPLETE) {
                                // Example: with length 2000, after the first 1024-byte chunk count
                                // is 1024, and 1024 * 100 / 2000 gives 51.
                                new_percent = (int) (count * 100 / length);

                                // A message is posted only when the whole-number percentage
                                // changes, so at most 100 progress messages are posted.
                                if (new_percent != percent) {
                                    percent = new_percent;

                                    mHandler
                                        .sendMessage(mHandler
                                            .obtainMessage(
                                                MESSAGE_DOWNLOAD_PERCENT,
                                                percent, 0));
                                }
                            } else {
                                if (mDebug) {
                                    Tools.log(TAG, "percent " + (count * 100)
                                        / length + "%");
                                }
                            }
                        }
                    }

                    // The download counts as successful only when the bytes written equal the
                    // declared length; a download cut short by cancelling falls below it.
                    if (count == length) {
                        ret = true;
                    }
                }

                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                NetClient.shutdownHttpClient(httpclient);
            }

            // Sent even after an exception, so the handler always gets to dismiss its dialog and
            // report the result.
            mHandler.sendMessage(mHandler.obtainMessage(type, ret ? 1 : 0, 0));
        }
    }
}
