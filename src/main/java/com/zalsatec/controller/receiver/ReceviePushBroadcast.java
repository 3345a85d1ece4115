/*
 * Receives the tap broadcast built by MessageReceiver and opens the matching screen. It checks the
 * extras in a fixed order: action login, then action dynamic_code, then type msg, and finally an
 * OpenFolder entity. Each case starts exactly one activity and stops there. Whenever
 * AppContext.isLogin is false the user is sent to AuthActivity instead, except for dynamic_code,
 * which always opens DynamicTokenActivity.
 */
package com.zalsatec.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalsatec.AppContext;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.ConfirmLoginActivity;
import com.zalsatec.controller.activity.DynamicTokenActivity;
import com.zalsatec.controller.activity.FileBrowserActivity;
import com.zalsatec.controller.activity.NewMessageActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.helper.StringUtils;

/**
 * 根据推送内容跳转到目标界面
 */
public class ReceviePushBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the push-tap action is handled; any other action starts nothing.
        if (intent.getAction()
                  .equals("android.intent.action.receivepush")) {
            String type = intent.getStringExtra("action");

            if (!StringUtils.isEmpty(type) && type.equals("login")) {
                Intent loginIntent = null;
                if(!AppContext.isLogin){
                    loginIntent = new Intent(context, AuthActivity.class);
                } else {
                    loginIntent = new Intent(context, ConfirmLoginActivity.class);
                }
                // A receiver's context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String sid = intent.getStringExtra("sid");
                String challenge = intent.getStringExtra("challenge");
                // sid and challenge are passed on unchanged, whether the target is the auth screen
                // or the confirm screen.
                loginIntent.putExtra("sid", sid);
                loginIntent.putExtra("challenge", challenge);
                context.startActivity(loginIntent);
                return;
            }

            if (!StringUtils.isEmpty(type) && type.equals("dynamic_code")) {
                Intent tokenIntent = new Intent(context, DynamicTokenActivity.class);
                tokenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tokenIntent);
                return;
            }

            String pushType = intent.getStringExtra("type");
            if (!StringUtils.isEmpty(pushType) && pushType.equals("msg")) {
                Intent boxIntent = null;
                if(!AppContext.isLogin){
                    boxIntent = new Intent(context, AuthActivity.class);
                    // Marks that the tap came from a message push when AuthActivity is started in
                    // place of NewMessageActivity.
                    boxIntent.putExtra("showMessage", "showMessage");
                } else {
                    boxIntent = new Intent(context, NewMessageActivity.class);
                }
                boxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(boxIntent);

                return;
            }
            // fileEntity是从推送中读取的目标数据
            FileEntity fileEntity =
                    (FileEntity) intent.getSerializableExtra("OpenFolder");

            Intent boxIntent = null;
            if(!AppContext.isLogin){
                boxIntent = new Intent(context, AuthActivity.class);

            } else {
                boxIntent = new Intent(context, FileBrowserActivity.class);
            }
            boxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boxIntent.putExtra("OpenFolder", fileEntity);
            // FirstTimeCache is always sent as false, to either target, together with the folder
            // to open.
            boxIntent.putExtra("FirstTimeCache", false);
            context.startActivity(boxIntent);
        }

    }

}
