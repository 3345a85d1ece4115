// Stand-in for the QQ open SDK's Tencent entry point: QQ is not installed here, so a share answers as the SDK does then.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Without QQ on the device the SDK reports error -6 to the listener and sends nothing. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-6, "QQ is not installed", "appId " + appId));
        }
    }
}
