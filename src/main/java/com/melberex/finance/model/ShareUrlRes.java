package com.melberex.finance.model;

/**
 * Reply of ShareSubmitter.upload: the page that shows the shared picture and the picture's URL.
 */
public class ShareUrlRes {

    private String shareUrl;
    private String imgUrl;

    public String getShareUrl() {
        return shareUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
