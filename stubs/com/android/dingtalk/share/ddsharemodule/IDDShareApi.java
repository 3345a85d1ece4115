// Stand-in for the DingTalk share SDK's API interface.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public interface IDDShareApi {
    /** True when DingTalk took the request. */
    boolean sendReq(SendMessageToDD.Req req);
}
