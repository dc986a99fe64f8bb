// Stand-in for the Weibo share SDK: the message of a share, with text, image and media parts.
// Nothing is sent.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public MediaObject mediaObject;
}
