package com.melberex.finance.mxxxx.data;

/**
 * Reply of ShareSubmitter.uploadDirect: status "SUCCESS" and the uploaded picture's URL, or the
 * failure as the status.
 */
public class UploadResult {

    private String status;
    private String url;

    public UploadResult(String status, String url) {
        this.status = status;
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
