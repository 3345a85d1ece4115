/*
 * Plays a video or audio file, either from its downloaded local copy or by streaming it from the
 * server. When online play applies, a file-detail request returns a 302 location, and that
 * location is polled every 5 s until it answers 200, so transcoding can finish first. Then
 * initIconView picks a path. If a local copy exists and its hash matches the server's, the copy is
 * played; otherwise the preview_router URL is built, its 302 chain is followed off the main
 * thread, and the final URL is streamed. The readyToPlay flag gates playback until polling
 * succeeds, and seekPosition carries the play position across pause and resume.
 */
package com.zalsatec.controller.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BasePreviewActivity;
import com.zalsatec.network.request.FileDetailTask2;
import com.zalsatec.network.request.FolderTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 点击相应文件,进入该界面,进行视频或音频文件的在线播放
 */
public class PreviewVideoActivity extends BasePreviewActivity {
    private VideoView videoView;
    private ImageView audioImage;
    private ImageView transcodingImage;
    private TextView transcodingText;
    private RelativeLayout transcodingLayout;
    private MediaController mediaController;
    private Dialog loadingDialog;
    /**
     * Where a download of this file would be stored: the download root, then "/", then path type
     * and path. It is set in initTitleBar and read by the hash check and by local playback.
     */
    private String localPath;
    /**
     * Last URL reached while following redirects; showDownloadError writes it at each hop and
     * returns it.
     */
    private String redirectUrl;
    /**
     * Location from the file-detail 302 answer; initData polls it for transcoding status.
     */
    private String redirectLocation;
    /**
     * Play position in ms saved by onPause; -1 means there is nothing to restore.
     */
    private int seekPosition = -1;
    /**
     * Toggled on each touch-down on the video so that taps alternate between showing and hiding
     * the header and footer.
     */
    private boolean headerVisible = true;
    /**
     * Starts true, so local playback can begin at once. onCreate clears it for online play, and
     * only a 200 from the polling in initData sets it again.
     */
    private boolean readyToPlay = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same four conditions are checked again in initIconView. Here they decide whether
        // playback must wait for the server-side transcoding check.
        if (AppConstants.onlinePlayEnabled && FileUtils.isSdkAboveJellyBean() && !mOpenLocalFile && !mIsOnlyPreview) {
            readyToPlay = false;
            initViews();
        }
    }

    /**
     * Message 1001 is the delayed poll posted from initData. Each one runs initData again on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                initData();
            }
            super.handleMessage(msg);
        }
    };

    private void initData() {
        // Result codes: 200 means ready, so the transcoding overlay is hidden and playback starts.
        // 404 means still transcoding, so the overlay is shown and another poll is scheduled. Any
        // other code shows the server message and closes the screen.
        AsyncOperationEngine.execute(new FolderTask(redirectLocation, new FolderTask.FolderCallback() {
            @Override
            public void onResult(int code, final JSONObject jsonObject) {
                if (code == 200) {
                    PreviewVideoActivity.this.transcodingLayout.setVisibility(View.INVISIBLE);
                    readyToPlay = true;
                    // readyToPlay must be set before this call, or initIconView would return
                    // without playing.
                    initIconView();
                } else if (code == 404) {
                    // The GONE check sets up the overlay and its GIF only on the first 404. Later
                    // polls leave it VISIBLE and skip this block.
                    if (PreviewVideoActivity.this.transcodingLayout.getVisibility() == View.GONE) {
                        PreviewVideoActivity.this.transcodingLayout.setVisibility(View.VISIBLE);
                        Glide.with(PreviewVideoActivity.this).asGif().load(Integer.valueOf(R.drawable.video_loading)).listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The label is shown only once the GIF is ready, so text and
                                // animation appear together.
                                PreviewVideoActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PreviewVideoActivity.this.transcodingText.setVisibility(View.VISIBLE);
                                    }
                                });
                                return false;
                            }
                        }).into(transcodingImage);
                    }
                    // Polls again every 5000 ms until the answer is no longer 404. Queued messages
                    // are removed in onDestroy, and no new poll is scheduled once finishing.
                    if (!PreviewVideoActivity.this.isFinishing()) {
                        handler.sendEmptyMessageDelayed(1001, 5000);
                    }
                } else {
                    Toast.makeText(PreviewVideoActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                    PreviewVideoActivity.this.finish();
                }
            }
        }));
    }

    private void initViews() {
        // Asks for the file detail. Only a 302 continues, and it does so by storing the Location
        // and starting the polling loop. Any other code shows the server message, or a default
        // error when there is no message or no JSON, then finishes.
        AsyncOperationEngine.execute(new FileDetailTask2(currentFile, new FileDetailTask2.FileDetailCallback() {
            @Override
            public void onResult(int returnCode, JSONObject jsonObject) {
                if (returnCode == 302) {
                    redirectLocation = jsonObject.optString("Location");
                    initData();
                } else {
                    if (jsonObject != null) {
                        String message = jsonObject.optString("message");
                        if (!StringUtils.isEmpty(message)) {
                            AppContext.getInstance().showToastShort(message);
                        } else {
                            AppContext.getInstance().showToastShort(R.string.video_online_play_error);
                        }
                    } else {
                        AppContext.getInstance().showToastShort(R.string.video_online_play_error);
                    }
                    PreviewVideoActivity.this.finish();
                }
            }
        }));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause, seekPosition holds the saved position, so the player resumes there and
        // the value is reset to -1. For example, pausing at 42000 ms makes the next resume seek to
        // 42000. With no saved position, playback is stopped and restarted through initIconView.
        // Before the preview hooks have built videoView, nothing happens.
        if (seekPosition >= 0 && videoView != null) {
            videoView.resume();
            videoView.seekTo(seekPosition);
            seekPosition = -1;
        } else if (videoView != null) {
            videoView.stopPlayback();
            initIconView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Saved before pausing so that onResume can return to the same place.
            seekPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending 1001 poll, so initData does not run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * 加载视频播放布局并初始化控件
     */
    private void initTitleBar() {
        // Inflates the player layout into customView and wires up the controls. It must run before
        // initIconView, because both playback paths need videoView and localPath.
        customView.setVisibility(View.VISIBLE);
        View.inflate(this, R.layout.layout_preview_video, customView);
        videoView = (VideoView) findViewById(R.id.videoview);
        audioImage = (ImageView) findViewById(R.id.audio_image);
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        transcodingLayout = (RelativeLayout) customView.findViewById(R.id.rl_video_transcodview);
        transcodingImage = (ImageView) customView.findViewById(R.id.transcoding_image);
        transcodingText = (TextView) customView.findViewById(R.id.transcoding_text);
        // A past-version preview uses the path given by AppPreferences for that version. Otherwise
        // the path is built directly. For example, path type "ent" and path "/a/b.mp4" give root +
        // "/ent/a/b.mp4".
        if (mIsPastVersionPreview) {
            localPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + AppPreferences.getInstance().
                    getPastVersionPath(currentFile.pathType, currentFile.version, currentFile.path);
        } else {
            localPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + currentFile.pathType + currentFile.path;
        }
        // Audio gets only the static image. The touch, prepared and loading-dialog setup below is
        // for video, so showProgress and dismissProgress do nothing for audio because
        // loadingDialog stays null.
        if (FileTypeUtils.isAudio(currentFile.path)) {
            audioImage.setVisibility(View.VISIBLE);
        } else {
            videoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (headerVisible) {
                            showHeaderFooter();
                        } else {
                            dismissHeaderFooter();
                        }
                        headerVisible = !headerVisible;
                    }
                    // Returning false lets VideoView handle the touch as well, so its
                    // MediaController still appears.
                    return false;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Hides the loading dialog that initIconView showed before streaming started.
                    dismissProgress();
                }
            });
            initDownloadDialog();
        }
    }

    @Override
    protected void onPreviewLoaded() {
        // A loaded preview only builds the views. Playback is started later, by initData on a 200
        // or by onResume.
        initTitleBar();
    }

    @Override
    protected void onPreviewFailed() {
        // When the preview fails, the views are built and playback is tried at once. This plays
        // only if readyToPlay is true.
        initTitleBar();
        initIconView();
    }

    /**
     * 根据条件调用服务器接口或者播放本地文件
     */
    private void initIconView() {
        // Plays nothing until the views exist and readyToPlay is set. With online play, a matching
        // local copy is played directly; a missing or changed copy is streamed with the loading
        // dialog shown. Without online play, the local path is always used.
        if (videoView != null && readyToPlay) {
            if (AppConstants.onlinePlayEnabled && FileUtils.isSdkAboveJellyBean() && !mOpenLocalFile && !mIsOnlyPreview) {
                File file = new File(localPath);
                if (file.exists()) {
                    String fileHash = FileHasher.hashFile(file);
                    // A null hash, for example when hashing fails, counts as a mismatch and leads
                    // to streaming.
                    if (fileHash != null && fileHash.equals(currentFile.hash)) {
                        initNetworkDialog();
                    } else {
                        showProgress();
                        initFavoriteMenu();
                    }
                } else {
                    showProgress();
                    initFavoriteMenu();
                }
            } else {
                initNetworkDialog();
            }
        }
    }

    /**
     * 解析服务器返回的播放地址,并加以播放
     */
    private void initFavoriteMenu() {
        // Network work runs in doInBackground, while setVideoURI and start run in onPostExecute on
        // the main thread. An exception is logged and yields null, and an empty or null URL starts
        // nothing.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String preview_url = null;
                try {
                    preview_url = showDownloadError(initDownloadingView());
                } catch (Exception e) {
                    Log.e("LenovoBox", e.getMessage(), e);
                }
                return preview_url;
            }

            @Override
            protected void onPostExecute(String preview_url) {
                if (!TextUtils.isEmpty(preview_url)) {
                    videoView.setVideoURI(Uri.parse(preview_url));
                    videoView.start();
                }
            }
        }.execute();
    }

    /**
     * 解析重定向地址
     */
    private String showDownloadError(String location) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // Follows 302 answers recursively and returns the last URL that did not answer 302. For
        // example, if A gives 302 to B and B gives 200, the hop from A sets redirectUrl to B, the
        // call for B leaves it at B, and B is returned. The result of the recursive call is not
        // used directly; the final value comes back through the redirectUrl field.
        URL url = new URL(location);
        // setFollowRedirects is a static, process-wide HttpURLConnection setting. Redirects must
        // not be followed automatically, so each Location can be read here.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        // Sends the session cookie, so the server authorizes the preview request.
        conn.addRequestProperty("Cookie", RequestParser.getCookieHeader());
        redirectUrl = location;
        if (conn.getResponseCode() == 302) {
            redirectUrl = conn.getHeaderField("Location");
            showDownloadError(redirectUrl);
        }
        return redirectUrl;
    }

    /**
     * 拼接需要调用的服务器接口地址
     */
    private String initDownloadingView() {
        // Builds the preview_router request for audio/video (type=av). It passes the encoded path,
        // path type, prefix_neid, rev and neid of currentFile.
        String url = ServerConfig.getInstance().getServerUrl() + "/preview_router?"
                + "type=av&root=databox&path=/" + StringUtils.encodePath(currentFile.path) + "&path_type="
                + currentFile.pathType + "&prefix_neid=" + currentFile.prefixNeid + "&rev=" + currentFile.rev
                + "&neid=" + currentFile.neid;
        return url;
    }

    private void initDownloadDialog() {
        // Back can cancel the dialog, but touches outside it cannot, so taps on the video do not
        // dismiss it.
        loadingDialog = new Dialog(this, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    public void showProgress() {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    public void dismissProgress() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                try {
                    // Any exception thrown while dismissing is ignored.
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 使用本地文件播放视频
     */
    private void initNetworkDialog() {
        if (videoView != null) {
            // Plays the downloaded copy at localPath. Both the hash-match branch and the offline
            // branch use it.
            videoView.setVideoPath(localPath);
            videoView.start();
        }
    }
}
