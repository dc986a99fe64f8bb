/*
 * Builds signed detail-page URLs for several news sources and loads images into views. Each URL
 * method reads a timestamp through RequestSigner using the stored context, signs its ids joined
 * with that timestamp, appends ids, time and signature as query parameters, and passes the result
 * through MarketConfig.resolve. The static image helpers choose Picasso or Glide, may append a
 * size suffix to the url, and may apply a circle crop.
 */
package com.melberex.finance.m1010.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.a1007.transform.CircleCrop;

public class NewsUrlBuilder {

    /**
     * Kept only so each URL method can fetch a fresh timestamp; the static image helpers take
     * their own context.
     */
    private Context context;

    public NewsUrlBuilder(Context context) {
        this.context = context;
    }

    /**
     * The signed text is oid, nid and time joined with no separator, in that order, and the same
     * three values appear in the query string beside the key.
     */
    public String getDetailUrl(String oid, String nid) {
        String time = RequestSigner.getTimestamp(context);
        String md5 = RequestSigner.sign(oid + nid + time);
        String url;
        // oid "101" uses the melberex path and any other oid the oem path; a null oid throws here.
        if (oid.equals("101")){
            url = "http://htmdata.newsfeed.example/15/melberex/detail.php?s=APP_KEY_PLACEHOLDER&oid=" + oid
                    + "&nid=" + nid + "&time=" + time + "&key=" + md5;
        }else {
            url = "http://htmdata.newsfeed.example/15/oem/detail.php?s=APP_KEY_PLACEHOLDER&oid=" + oid
                    + "&nid=" + nid + "&time=" + time + "&key=" + md5;
        }
        return MarketConfig.resolve(url);
    }


    /**
     * Takes an nc value instead of an oid and builds its URL on a different host.
     */
    public String getNcDetailUrl(String nc, String nid) {
        String time = RequestSigner.getTimestamp(context);
        // Signed over nc + nid + time in that order.
        String md5 = RequestSigner.sign(nc + nid + time);
        String url = "http://data.newsmirror.example/melberex/17/news/detail.php?s=APP_KEY_PLACEHOLDER&nc=" + nc
                + "&nid=" + nid + "&time=" + time + "&key=" + md5;
        return MarketConfig.resolve(url);
    }

    /**
     * Adds pid both to the signed text, between oid and nid, and to the query string.
     */
    public String getPaperDetailUrl(String oid, String pid, String nid) {
        String time = RequestSigner.getTimestamp(context);
        String md5 = RequestSigner.sign(oid + pid + nid + time);
        String url = "http://htmdata.newsfeed.example/15/content/paper/detail.php?s=APP_KEY_PLACEHOLDER&oid=" + oid
                + "&pid=" + pid + "&nid=" + nid + "&time=" + time
                + "&key=" + md5;
        return MarketConfig.resolve(url);
    }

    /**
     * Signs exactly as getDetailUrl does but always uses the exchange path, whatever the oid.
     */
    public String getExchangeDetailUrl(String oid, String nid) {
        String time = RequestSigner.getTimestamp(context);
        String md5 = RequestSigner.sign(oid + nid + time);
        String url = "http://htmdata.newsfeed.example/15/exchange/detail.php?s=APP_KEY_PLACEHOLDER&oid=" + oid
                + "&nid=" + nid + "&time=" + time + "&key=" + md5;
        return MarketConfig.resolve(url);
    }

    /**
     * Signs exactly as getDetailUrl does but always uses the wen content path, whatever the oid.
     */
    public String getWenDetailUrl(String oid, String nid){
        String time = RequestSigner.getTimestamp(context);
        String md5 = RequestSigner.sign(oid + nid + time);
        String url = "http://htmdata.newsfeed.example/15/content/wen/detail.php?s=APP_KEY_PLACEHOLDER&oid=" + oid
                + "&nid=" + nid + "&time=" + time + "&key=" + md5;
        return MarketConfig.resolve(url);
    }

    /**
     * A url that is not empty goes through Picasso and an empty url goes to Glide with the same
     * placeholder. A null url throws at equals unless the avatar placeholder is passed, because
     * null plus the suffix yields the text "null_100-100.jpg".
     */
    public static void loadImage(Context context, String url, ImageView imageView, int defaultResId) {
        // with the default avatar placeholder, request the 100x100 variant
        if (defaultResId == R.drawable.m2002_user_default_img){
            // For example "" becomes "_100-100.jpg", so with this placeholder the empty-url branch
            // below is never taken.
            url = url + "_100-100.jpg";
        }
        if (!url.equals("")){
            // Resized to 80x60 dp and decoded as RGB_565, and tagged with the context so requests
            // can be grouped by it.
            com.squareup.picasso.Picasso.with(context).load(url).resize(dpToPx(80,context), dpToPx(60,context)).config(Bitmap.Config.RGB_565)
                    .placeholder(defaultResId).tag(context).into(imageView);
        }else{
            Glide.with(context).load(url).placeholder(defaultResId).into(imageView);
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; at density 1.5, 80
     * dp gives 120 px and 60 dp gives 90 px.
     */
    private static int dpToPx(int dp, Context context) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Appends the same avatar size suffix as loadImage but always uses Glide; circleCrop adds a
     * CircleCrop built with the context.
     */
    public static void loadImageOptional(Context context, String url, ImageView imageView, int defaultResId, boolean circleCrop) {
        if (defaultResId == R.drawable.m2002_user_default_img){
            url = url + "_100-100.jpg";
        }
        if (circleCrop){
            Glide.with(context)
                    .load(url)
                    .placeholder(defaultResId)
                    .transform(new BitmapTransformation[]{new CircleCrop(context)})
                    .into(imageView);
        }else{
            Glide.with(context).load(url).placeholder(defaultResId).into(imageView);
        }
    }

    /**
     * Same as loadImageOptional except the url is never changed, so the avatar placeholder gets no
     * size suffix.
     */
    public static void loadImageTransform(Context context, String url, ImageView imageView, int defaultResId, boolean circleCrop) {
        if (circleCrop){
            Glide.with(context)
                    .load(url)
                    .placeholder(defaultResId)
                    .transform(new BitmapTransformation[]{new CircleCrop(context)})
                    .into(imageView);
        }else{
            Glide.with(context).load(url).placeholder(defaultResId).into(imageView);
        }
    }
}
