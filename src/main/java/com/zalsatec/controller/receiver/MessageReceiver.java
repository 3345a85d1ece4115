/*
 * Handles callbacks from the Tencent XG push SDK. Registration and tag results are only logged and
 * shown as a toast. Text messages carry JSON: onTextMessage drops those addressed to another uid,
 * then dispatches on the action or type field. A remote sign-out clears the session, while login
 * confirmations, dynamic codes, messages and folder updates each become a system notification.
 * Tapping a notification sends the broadcast android.intent.action.receivepush, limited to this
 * app's package, and ReceviePushBroadcast reads its extras to choose the screen to open.
 */
package com.zalsatec.controller.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.PushMessage;
import com.zalsatec.util.NotificationHelper;
import com.zalsatec.util.SearchHistory;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.session.SessionManager;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    /**
     * Read once when the receiver is created and used for resource strings instead of the callback
     * context.
     */
    private AppContext appContext = AppContext.getInstance();

    /**
     * 显示Toast消息
     */
    private void showToast(final Context context, final String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 反注册的回调
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // A null context ends the callback early, because the toast needs one.
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = appContext.getResources().getString(R.string.unregister_success);
        } else {
            text = appContext.getResources().getString(R.string.unregister_failed_code) + errorCode;
        }
        Log.d("TPushReceiver", text);
        showToast(context, text);
    }

    /**
     * 设置标签的回调
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"" + appContext.getResources().getString(R.string.set_success);
        } else {
            text = "\"" + tagName + "\"" + appContext.getResources().getString(R.string.set_failed_code) + errorCode;
        }
        Log.d("TPushReceiver", text);
        showToast(context, text);
    }

    /**
     * 反设置标签的回调
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    /**
     * 注册的回调 [context][错误码][注册信息]
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            // The register result enters the text through its toString.
            text = message + appContext.getResources().getString(R.string.register_success);
            message.getToken();
        } else {
            text = message + appContext.getResources().getString(R.string.register_failed_code) + errorCode;
        }
        Log.d("TPushReceiver", text);
        showToast(context, text);
    }

    /**
     * 消息透传的回调
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String messageContent = message.getContent();
        JSONObject json;
        try {
            // Content that is not a JSON object ends the method here, so no notification is built
            // for it.
            json = new JSONObject(messageContent);
            String uid = json.optString("uid");
            // Messages without a uid field pass for every user. Those with one pass only when it
            // equals AppContext.userId, so after a sign-out sets userId to "" every message with a
            // non-empty uid is dropped.
            if (json.has("uid")) {
                if (!AppContext.userId.equals(uid)) {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Each PendingIntent below gets a random request code. Android treats PendingIntents that
        // differ only in extras as the same one, so distinct codes stop FLAG_UPDATE_CURRENT from
        // replacing an earlier notification's extras, unless two random values collide.
        Random r = new Random();
        Intent httpDone = new Intent("android.intent.action.receivepush");
        // Limiting the broadcast to this package means only a receiver inside this app can get the
        // tap.
        httpDone.setPackage(context.getPackageName());
        String loginSgAction = json.optString("action");
        // offline_notice is handled before any preference check, so a remote sign-out takes effect
        // even when the user has switched notifications off.
        if (!StringUtils.isEmpty(loginSgAction) && loginSgAction.equals("offline_notice")) {
            String info = json.optString("info");
            // Broadcast first so a running screen can react with the info text. Then the stored
            // password, ids, login flag, gesture password and search history are cleared, the
            // gesture flag is set to true, and push and device registrations are undone.
            Intent intent = new Intent("box_intent_kick_offline");
            intent.putExtra("box_intent_kick_offline_info", info);
            AppContext.getInstance().sendBroadcast(intent);
            AppPreferences.getInstance().setPasswd("");
            AppContext.userId = "";
            AppContext.isLogin = false;
            AppContext.accountId = "";
            AppPreferences.getInstance().setGesturePassword("");
            AppPreferences.getInstance().setGestureOpen(true);
            SearchHistory.getInstance().clearHistory();
            AppContext.getInstance().unRegisterPush();
            AppContext.getInstance().unRegisterDevice();
            // The stored file records and the session are cleared on a background thread, and the
            // method returns without waiting for that work.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... voids) {
                    FileEntity.deleteAll();
                    SessionManager.setSession(null, "");
                    return null;
                }

                protected void onPostExecute(Void aVoid) {
                }
            }.execute();
            return;
        }
        String action = json.optString("type");
        // A login confirmation also comes before the isReceivePush check, so it is shown even with
        // notifications switched off. The sid and challenge extras are what ReceviePushBroadcast
        // passes on to the login screens.
        if (!StringUtils.isEmpty(loginSgAction) && loginSgAction.equals("login")) {
            String tfaSid = json.optString("tfa_sid");
            String challenge = json.optString("challenge");
            String login_agent = json.optString("login_agent");
            String title = AppContext.getInstance().getResources().getString(R.string.push_confirm_login);
            httpDone.putExtra("action", "login");
            httpDone.putExtra("sid", tfaSid);
            httpDone.putExtra("challenge", challenge);
            PendingIntent loginSignIntent = PendingIntent.getBroadcast(context,
                                                                       r.nextInt(),
                                                                       httpDone,
                                                                       PendingIntent.FLAG_UPDATE_CURRENT);
            // The body is the login_agent value followed by the confirmation title; if login_agent
            // is missing, optString gives an empty string and the text starts with a space.
            String contentText = login_agent + " " + title;
            Notification notification = NotificationHelper.buildNotification(context,
                                                                             contentText,
                                                                             contentText,
                                                                             title,
                                                                             loginSignIntent);
            // A random notification id lets several notifications stay visible at once instead of
            // replacing each other.
            NotificationHelper.getNotificationManager().notify(r.nextInt(), notification);
            return;
        }
        // From here on, every kind of push is dropped if notifications are switched off for the
        // current userId.
        if (!AppPreferences.getInstance().isReceivePush(AppContext.userId)) {
            return;
        }
        // dynamic_code carries no data of its own; the tap only needs the action extra so that the
        // token screen can be opened.
        if (!StringUtils.isEmpty(loginSgAction) && loginSgAction.equals("dynamic_code")) {
            httpDone.putExtra("action", "dynamic_code");
            String title = AppContext.getInstance().getResources().getString(R.string.dynamic_code_confirm_login);
            PendingIntent tokenIntent = PendingIntent.getBroadcast(context,
                                                                   r.nextInt(),
                                                                   httpDone,
                                                                   PendingIntent.FLAG_UPDATE_CURRENT);
            String contentText = AppContext.getInstance().getResources().getString(R.string.dynamic_code_confirm);
            Notification notification = NotificationHelper.buildNotification(context,
                                                                             contentText,
                                                                             contentText,
                                                                             title,
                                                                             tokenIntent);
            NotificationHelper.getNotificationManager().notify(r.nextInt(), notification);
            return;
        }
        // Chat-style messages are recognised by the type field rather than by action. The
        // notification text is the app name, and its title is the push message's own title.
        if (!StringUtils.isEmpty(action) && action.equals("msg")) {
            // 如果用户没打开消息提醒，以后消息推送不显示通知栏消息
            if (!AppPreferences.getInstance().isReceivePush(AppContext.userId)) {
                return;
            }
            httpDone.putExtra("type", "msg");
            PendingIntent pi = PendingIntent.getBroadcast(context,
                                                          r.nextInt(),
                                                          httpDone,
                                                          PendingIntent.FLAG_UPDATE_CURRENT);
            String title = AppContext.getInstance().getResources().getString(R.string.app_name);
            Notification notification = NotificationHelper.buildNotification(context, title, title,
                                                                             message.getTitle(), pi);
            NotificationHelper.getNotificationManager().notify(r.nextInt(), notification);
            return;
        }

        if (!AppPreferences.getInstance().isReceivePush(AppContext.userId)) {
            return;
        }

        // Any other content is read as a folder change. PushMessage.parse reads the raw text
        // again, and its fields fill a FileEntity that travels with the notification.
        PushMessage pushMessage = new PushMessage().parse(messageContent);
        FileEntity entity = new FileEntity();
        entity.id = pushMessage.getId();
        entity.path = pushMessage.getPath();
        entity.pathType = pushMessage.getPathType();
        // entryId and spaceId become strings by concatenation with an empty string.
        entity.entryId = pushMessage.getEntryId() + "";
        entity.spaceId = pushMessage.getSpaceId() + "";
        entity.isDir = true;

        // Below the root, the folder's own name is used. At the root the name depends on pathType:
        // the personal space name for self, the share menu labels for share_out and share_in, and
        // the enterprise space name for ent. Any other pathType leaves name unset.
        if (!entity.path.equals("/")) {
            entity.name = pushMessage.getName();
        } else {
            if (entity.pathType.equals("self")) {
                entity.name = AppPreferences.getInstance().getPersonalSpaceName();
            } else if (entity.pathType.equals("share_out")) {
                entity.name = context.getString(R.string.menu_personalshare);
            } else if (entity.pathType.equals("share_in")) {
                entity.name = context.getString(R.string.menu_receivedshare);
            } else if (entity.pathType.equals("ent")) {
                entity.name = AppPreferences.getInstance().getSpaceName();
            }
        }
        // ReceviePushBroadcast reads this back with getSerializableExtra and casts it to
        // FileEntity.
        httpDone.putExtra("OpenFolder", entity);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                                                      r.nextInt(),
                                                      httpDone,
                                                      PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = NotificationHelper.buildNotification(context,
                                                                         pushMessage.getMessage(),
                                                                         pushMessage.getName(),
                                                                         pushMessage.getMessage(),
                                                                         pi);
        // The id is the entity id plus a random int. Int addition wraps on overflow, so the sum is
        // still a usable id.
        NotificationHelper.getNotificationManager()
                          .notify(entity.id + r.nextInt(), notification);
    }

    /**
     * 通知被点击的回调
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {

    }

    /**
     * 通知被展示的回调
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {

    }

}
