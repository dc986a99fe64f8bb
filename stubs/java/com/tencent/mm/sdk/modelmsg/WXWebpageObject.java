// Stand-in for the WeChat share SDK: a web page share. Nothing is sent.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
