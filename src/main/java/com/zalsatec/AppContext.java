/*
 * Application subclass that sets up process-wide services at startup and exposes them through a
 * static singleton. onCreate installs a crash handler and an ANR watchdog, then initialises
 * preferences, server config, a device id derived from ANDROID_ID, the app directory, the transfer
 * manager, notifications and the one-time-password service. registerPush stores a token, and
 * registerDevice waits for that token before it sends the device id; a YES reply's secret is saved
 * in the OTP service under the current user id, which generateOTP and generateChallengeCode then
 * use. The upload and download helpers build TaskInfo records and hand them to
 * TransmissionManager.
 */
package com.zalsatec;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.DnsFailureReporter;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.SearchTask;
import com.zalsatec.network.request.UserDetailTask;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.Logger;
import com.zalsatec.util.NotificationHelper;
import com.zalsatec.util.ProcessInitializer;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import cn.pridarix.core.OtpService;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppContext extends Application {
    public static final String TAG = "LenovoBox";
    private static AppContext instance;
    /**
     * Created in onCreate; bindDevice, generateOTP and generateChallengeCode dereference it
     * without a check, so onCreate must run before any of them.
     */
    private OtpService otpGenerator;
    /**
     * Shared login state read by the task builders and the OTP methods; generateOTP and
     * generateChallengeCode refill userId from preferences when it is empty.
     */
    public static String userId = "";
    public static String accountId = "";
    public static boolean isLogin = false;
    public static String mLoginCookieInfo = "";
    /**
     * Written only by the push registration success callback and null until then, which keeps
     * registerDevice retrying.
     */
    private String pushToken;
    public static String sGuesturePassword;
    /**
     * Holds the last toast made by any show method, so cancelToast can only cancel that one.
     */
    private Toast toast;

    public static final int DURATION_TIME = 500;

    public static final int MENU_STATE_CLOSE = 0;
    public static final int MENU_STATE_OPEN = 1;
    /* 每个activity请求识别码 */
    public static final int REQUEST_SORT = 1;
    public static final int RESULT_SORT = 2;
    public static final int REQUEST_SEARCH = 3;
    public static final int RESULT_SEARCH = 4;
    public static final int REQUEST_MOVE = 5;
    public static final int RESULT_MOVE = 6;
    public static final int REQUEST_COPY = 7;
    public static final int RESULT_COPY = 8;
    public static final int REQUEST_SHARE = 9;
    public static final int REQUEST_SCAN_LOGIN = 16;

    /* 每个item请求识别码 */
    public static final int RESULT_ITEM_MOVE = 85;
    public static final int RESULT_ITEM_COPY = 136;

    /**
     * 提供Application 的Context.
     *
     * 这是一个单例。
     */
    public static final AppContext getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DnsFailureReporter.getInstance().init(this);
        // The CrashHandler constructor runs before this call, so it records the previously
        // installed default handler rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // Constructed here on the main thread, so the watchdog's Handler binds to the main Looper
        // it is meant to watch.
        new AnrWatchdog().start();
        instance = this;

        ProcessInitializer.initialize();

        // prefs was already assigned by its field initializer when the object was built, so it is
        // usable here even though it is declared further down.
        prefs.init(this);
        ServerConfig.getInstance().init(this);

        // The ANDROID_ID passed through FileHasher.md5Hex becomes the stored device id that
        // registerDevice and unRegisterDevice send to the server.
        String androidId = FileHasher.md5Hex(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        AppPreferences.getInstance().setAndroidId(androidId);

        CommonUtils.ensureDirectory(StorageUtil.getAppDir().getAbsolutePath());

        TransmissionManager.getInstance();
        NotificationHelper.init(getApplicationContext());

        otpGenerator = new OtpService(this);
        StatReporter.reportStart();

    }

    private AppPreferences prefs = AppPreferences.getInstance();

    public void registerPush(String uid) {
        XGPushManager.registerPush(getApplicationContext(), uid,
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        // registerDevice polls for this token, so device registration can go ahead
                        // only after this callback has run.
                        pushToken = data.toString();
                        Log.w("RegisterPush", "register push success. token:" + data);
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        Log.w("RegisterPush", "register push failed. token:" + data + ",msg:" + msg);
                    }
                });
        // Logged right after the call returns, whichever callback fires.
        Logger.error(TAG, "注册信鸽推送服务");

    }

    /**
     * <P>
     * 注册设备
     * <p>
     */
    public void registerDevice() {
        // Without a push token the method reschedules itself every 100 ms and keeps retrying until
        // registerPush succeeds; new Handler() binds to the caller's Looper, so the caller must be
        // a thread that has one.
        if (getInstance().getToken() == null) {
            // 推送令牌尚未获取，稍后重试
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    registerDevice();

                }
            }, 100);

            return;
        }
        // Sends the stored device id and the push token; optString yields an empty string for a
        // missing key, so the YES comparison never sees null.
        AsyncOperationEngine.execute(new SearchTask(AppPreferences.getInstance()
                .getAndroidId(), getInstance().getToken(),
                new SearchTask.SearchCallback() {
                    @Override
                    public void onResult(int responseCode, JSONObject result) {
                        if (responseCode == 200) {
                            if (result.optString("registered")
                                    .equals("YES")) {
                                String otpstr = result.optString("secret");
                                // The returned secret is saved under the current userId, which
                                // generateOTP later reads it back by.
                                AppContext.getInstance().bindDevice(otpstr);
                            }
                        }

                    }
                }));

    }

    /**
     * <P>
     * 反注册设备
     * <p>
     */
    public void unRegisterDevice() {
        String androidId = AppPreferences.getInstance()
                .getAndroidId();
        // Nothing is sent when no device id was stored.
        if (androidId == null || androidId.isEmpty()) {
            return;
        }
        AsyncOperationEngine.execute(new UserDetailTask(
                androidId, new UserDetailTask.UserDetailCallback() {
            @Override
            public void onResult(int responseCode, JSONObject result) {
                if (responseCode == 200) {
                    if (result.optString("unregister")
                            .equals("YES")) {
                        Logger.error(TAG, "反注册服务器推送");
                    }
                }

            }
        }));

    }

    /**
     * <P>
     * 反注册信鸽推送
     * <p>
     */
    public void unRegisterPush() {
        XGPushManager.unregisterPush(getApplicationContext());
        Logger.error(TAG, "反注册信鸽推送服务");
        // After unregistering, every posted notification is cleared as well.
        cancelAllNotification();
    }

    /**
     * <P>
     * 重置所有通知
     * <p>
     */
    public void cancelAllNotification() {
        if (NotificationHelper.getNotificationManager() != null) {
            NotificationHelper.getNotificationManager().cancelAll();
        }
    }

    /**
     * <P>
     * 绑定服务器推送
     * <p>
     */
    public void bindDevice(String secret) {
        // The value returned by saveKey is only logged; nothing here branches on it.
        long r = this.otpGenerator.saveKey(secret, userId);
        Log.e("AppContext", "bind result" + r);

    }

    /**
     * <P>
     * 获取OTP
     * <p>
     */
    public String generateOTP() {
        // Falls back to the stored user id when the static one is empty, and writes it back into
        // userId for later calls.
        if (StringUtils.isEmpty(this.userId)) {
            userId = this.prefs.getUserId();
        }
        return this.otpGenerator.getKey(userId);

    }

    /**
     * <P>
     * 生成验证码
     * <p>
     */
    public String generateChallengeCode(String challengeRandStr) {
        if (StringUtils.isEmpty(this.userId)) {
            userId = this.prefs.getUserId();
        }
        // The OTP service combines the server's challenge string with the user id to produce the
        // reply code.
        return this.otpGenerator.generateOtp(challengeRandStr, userId);

    }

    public String getToken() {
        return this.pushToken;
    }

    /**
     * <P>
     * 上传编辑文件
     * <p>
     */
    public void uploadEditFile(EditFileInfo entity) {

        TaskInfo task = new TaskInfo();
        // id and localPath are the same string: the download position, a slash, then pathType and
        // fileName joined with no separator. A position of /sdcard/Box, a pathType of ent and a
        // name of a.doc give /sdcard/Box/enta.doc.
        task.id = prefs.getDownloadPosition(userId) + "/"
                + entity.pathType + entity.fileName;
        task.direction = TaskInfo.Direction.UPLOAD.toString();
        task.localPath = prefs.getDownloadPosition(userId) + "/"
                + entity.pathType + entity.fileName;
        task.remoteUrl = entity.remoteUrl;
        task.state = 1;
        task.time = System.currentTimeMillis();
        task.uid = userId;
        task.pathType = entity.pathType;
        task.from = entity.from;
        task.prefixNeid = entity.prefixNeid;
        task.hash = entity.hash;
        task.reservedInt = 1;

        addTask(task);

    }

    public void uploadFile(FileEntity entity) {

        TaskInfo task = new TaskInfo();
        // Builds the same task as uploadEditFile from a FileEntity, using its name and url in
        // place of fileName and remoteUrl.
        task.id = prefs.getDownloadPosition(userId) + "/"
                + entity.pathType + entity.name;
        task.direction = TaskInfo.Direction.UPLOAD.toString();
        task.localPath = prefs.getDownloadPosition(userId) + "/"
                + entity.pathType + entity.name;
        task.remoteUrl = entity.url;
        task.state = 1;
        task.time = System.currentTimeMillis();
        task.uid = userId;
        task.pathType = entity.pathType;
        task.from = entity.from;
        task.prefixNeid = entity.prefixNeid;
        task.hash = entity.hash;
        task.reservedInt = 1;

        addTask(task);

    }

    public void downloadFile(FileEntity obj) {

        FileEntity entity = obj;
        TaskInfo task = new TaskInfo();
        // Both id and remoteUrl take the entity name; unlike the upload tasks, no time is set.
        task.id = entity.name;
        task.direction = TaskInfo.Direction.DOWNLOAD.name();
        task.remoteUrl = entity.name;
        task.rev = entity.rev;
        task.length = entity.length;
        task.state = 1;
        task.uid = userId;
        task.pathType = entity.pathType;
        task.neid = entity.neid;
        task.from = entity.from;
        task.prefixNeid = entity.prefixNeid;
        task.hash = entity.hash;
        task.reservedInt = 1;

        if (entity.isFolder) {
            task.isFolderTask = 1;
        }

        // Only an uncached file whose name is previewable gets a localPath, placed in the
        // thumbnail cache; otherwise localPath is left as TaskInfo starts it.
        if (!entity.isCached()
                && FileTypeUtils.isPreviewable(entity.name)) {
            task.localPath = StorageUtil.getThumbCachePath(this, entity.name);
            task.reservedIntAc = entity.reservedIntAc;
        }

        addTask(task);

    }

    public void cancelTask(TaskInfo taskInfo) {
        // cancelTask, pauseTask and addTask all drop the request silently when TransmissionManager
        // is not connected, so callers get no error.
        if (!TransmissionManager.getInstance().isConnected()) {
            return;
        }

        TransmissionManager.getInstance().removeTask(taskInfo);
    }

    public void pauseTask(TaskInfo taskInfo) {
        if (!TransmissionManager.getInstance().isConnected()) {
            return;
        }

        TransmissionManager.getInstance().addTask(taskInfo);
    }

    public void addTask(TaskInfo taskInfo) {
        if (!TransmissionManager.getInstance().isConnected()) {
            return;
        }

        // Wrapped in a one-element list because TransmissionManager takes tasks in batches through
        // addTasks.
        ArrayList<TaskInfo> tasks = new ArrayList<>();
        tasks.add(taskInfo);
        TransmissionManager.getInstance().addTasks(tasks);

    }

    /**
     * 通过资源id获取字符
     */
    public String getResouceString(int value) {
        return getResources().getString(value);
    }

    /**
     * 统一 显示 Toast 方法
     */
    public void showToast(CharSequence text, int duration) {
        // Uses the Application as the context, so any of these can be called without an Activity;
        // each call replaces the stored toast.
        toast = Toast.makeText(instance, text, duration);
        toast.show();
    }

    public void showToastShort(CharSequence text) {
        toast = Toast.makeText(instance, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToastShort(int resId) {
        toast = Toast.makeText(instance, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToast(int rswId, int duration) {
        toast = Toast.makeText(instance, rswId, duration);
        toast.show();
    }

    /**
     * 取消Toast显示
     */
    public void cancelToast() {
        // Does nothing when no toast has been shown yet.
        if (toast != null) {
            toast.cancel();
        }
    }

    public String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * 捕获崩溃
     *
     */
    static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private Thread mainThread;

        private Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler() {
            // Records the main thread so that only its crashes reach the previous handler.
            this.mainThread = Looper.getMainLooper().getThread();
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.error("CrashHandler", ex.getMessage(), ex);
            // Crashes on other threads are only logged and the process keeps running; main-thread
            // crashes go on to the handler that was installed before this one.
            if (mainThread == thread) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }

    }

    // 监听anr的线程
    static class AnrWatchdog extends Thread {
        // tickHandler 设置的值
        private static int tickCount = 0;

        /**
         * Starts at -1 so the first comparison, against a tickCount of 0 or more, cannot match.
         */
        private static int lastCount = -1;

        // 在主线程处理心跳
        @SuppressLint("HandlerLeak")
        private Handler tickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 此处每次tick调用的时候，说明心跳正常，不存在阻塞
                tickCount++;
                // Wraps back to 0 at Integer.MAX_VALUE instead of overflowing to a negative
                // number: MAX_VALUE - 1 plus one gives MAX_VALUE, which the modulo turns into 0.
                tickCount %= Integer.MAX_VALUE;
            }
        };

        @Override
        public void run() {
            // Each round posts one tick to the main thread and, five seconds later, checks whether
            // tickCount has moved since the previous round.
            while (true) {
                // 发送一个tick
                tickHandler.sendEmptyMessage(0);

                // 反复检查是否阻塞
                try {
                    // 休眠5s,主要是等待心跳执行
                    Thread.sleep(5000L);
                } catch (InterruptedException ie) {
                    // An interrupted sleep is only logged; the check still runs after the
                    // shortened wait.
                    ie.printStackTrace();
                }

                // 如果数值相同，说明tick根本没有被调用，则说明阻塞了
                if (tickCount == lastCount) {
                    // The exception ends this loop and its thread; it reaches the default handler
                    // set in onCreate, which only logs it because this is not the main thread.
                    throw new AnrException();
                }

                lastCount = tickCount;
            }
        }
    }

    /**
     * anr 运行时异常
     *
     */
    public static class AnrException extends RuntimeException {
        public AnrException() {
            super("ANR happened with stack trace:");
            // The trace is replaced by the main thread's current stack, so the log shows where the
            // main thread was stuck rather than where the watchdog was.
            setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
        }
    }
}
