// Stand-in for the WeChat share SDK: an image share, by local path and URL. Nothing is sent.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
    public String imageUrl;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
