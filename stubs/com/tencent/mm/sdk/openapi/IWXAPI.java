// Stand-in for the older WeChat SDK's API interface.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    /** True when WeChat accepted the app id. */
    boolean registerApp(String appId);

    /** True when WeChat took the request. */
    boolean sendReq(SendMessageToWX.Req req);
}
