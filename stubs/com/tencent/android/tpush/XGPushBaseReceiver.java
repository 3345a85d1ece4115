// Stand-in for the XG push SDK's XGPushBaseReceiver: turns the push service's broadcasts (messages and feedback) into the receiver callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    /** A message sent to the device: extras title and content. */
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    /** The service's answer to an operation: extras type, code, text (token or tag) and account. */
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TITLE = "title", EXTRA_CONTENT = "content", EXTRA_TYPE = "type",
            EXTRA_CODE = "code", EXTRA_TEXT = "text", EXTRA_ACCOUNT = "account";
    public static final int TYPE_REGISTER = 1, TYPE_UNREGISTER = 2, TYPE_SET_TAG = 3, TYPE_DELETE_TAG = 4,
            TYPE_CLICKED = 5, TYPE_SHOWED = 6;

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, content));
            return;
        }
        if (!ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        int code = intent.getIntExtra(EXTRA_CODE, 0);
        String text = intent.getStringExtra(EXTRA_TEXT);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_REGISTER:
                onRegisterResult(context, code, new XGPushRegisterResult(text, intent.getStringExtra(EXTRA_ACCOUNT)));
                break;
            case TYPE_UNREGISTER:
                onUnregisterResult(context, code);
                break;
            case TYPE_SET_TAG:
                onSetTagResult(context, code, text);
                break;
            case TYPE_DELETE_TAG:
                onDeleteTagResult(context, code, text);
                break;
            case TYPE_CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(title, content));
                break;
            case TYPE_SHOWED:
                onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
                break;
        }
    }
}
