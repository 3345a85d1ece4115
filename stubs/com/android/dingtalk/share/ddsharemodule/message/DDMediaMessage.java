// Stand-in for the DingTalk share SDK's media message.
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {
    public IMediaObject mMediaObject;
    public String mTitle;
    public String mContent;

    /** What the message carries: an image or a web page. */
    public interface IMediaObject {
    }
}
