// Stand-in for the WeChat share SDK: a text share. Nothing is sent.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
