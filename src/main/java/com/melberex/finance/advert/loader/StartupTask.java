/*
 * Downloads the ad list from the advert server and rewrites the com.melberex.finance.ad
 * preferences that ChannelUtil and ChannelInitTask read. Constructing a StartupTask starts
 * FetchAdsTask on the thread pool, but only under the com.melberex.finance package. FetchAdsTask
 * opens the preferences and editor on the calling thread. It does the request, parsing and writes
 * in the background, and calls the listener from onPostExecute.
 */
package com.melberex.finance.advert.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melberex.finance.network2.DoneListener;
import com.melberex.finance.a0000.util.FreshNewsParser;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.version.ApkInstaller;
import com.melberex.finance.advert.model.AdItem;

import java.util.List;

/**
 * 作用：读取广告
 */

public class StartupTask {

    /**
     * Fetches the ad list once at construction, caches it in the com.melberex.finance.ad
     * preferences, then calls the callback on the main thread.
     */
    private Context context;
    private DoneListener callback;

    public StartupTask(Context context, DoneListener callback) {
        this.context = context;
        this.callback = callback;

        // Under any other package name no task starts, so the listener is never called.
        if (isAppPackage()) {
            new FetchAdsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        }
    }

    private boolean isAppPackage() {
        return "com.melberex.finance".equals(context.getPackageName());
    }

    public class FetchAdsTask extends AsyncTask<Void, Void, Void> {
        private SharedPreferences sp;
        private SharedPreferences.Editor editor;

        @Override
        protected Void doInBackground(Void... params) {
            return fetchAds(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFinished(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened before doInBackground starts, so the background step can use sp and editor
            // directly.
            sp = context.getSharedPreferences("com.melberex.finance.ad", Context.MODE_PRIVATE);
            editor = sp.edit();
        }

        protected Void fetchAds(Void... params) {
            try {
                String version = ApkInstaller.getVersionName(context);
                String time = RequestSigner.getTimestamp(context);
                // The signature covers the platform, version name and timestamp in that order, and
                // the same three values are also sent as query parameters.
                String sign = RequestSigner.sign("android" + version + time);

                String url = "http://ads.example/melberex/17/advert/list.php?s=API_SECRET_PLACEHOLDER&platform=android&version=" + version + "&time=" + time + "&key=" + sign;

                String content = NetworkUtil.getContent(url);
                List<AdItem> adItems = FreshNewsParser.parseAds(content, context);
                if (adItems != null && adItems.size() > 0) {

                    // These two values are read before the clear so they survive it; every other
                    // entry in the file is dropped and rebuilt from the new list.
                    String adValue = sp.getString("ad_value", "0");
                    String adValueMain = sp.getString("ad_value_main", "0");
                    editor.clear().commit();
                    editor.putString("ad_value", adValue);
                    editor.putString("ad_value_main", adValueMain);

                    // Each ad adds seven entries, each named by a prefix plus the ad key. For key
                    // ADVERT_LAUNCH_720_1280, the image URL lands under
                    // image_urlADVERT_LAUNCH_720_1280 and the version under
                    // vADVERT_LAUNCH_720_1280.
                    for (int i = 0; i < adItems.size(); i++) {
                        editor.putString("key" + adItems.get(i).getKey(), adItems.get(i).getKey());
                        editor.putString("url" + adItems.get(i).getKey(), adItems.get(i).getUrl());
                        editor.putString("title" + adItems.get(i).getKey(), adItems.get(i).getTitle());
                        editor.putString("image_url" + adItems.get(i).getKey(), adItems.get(i).getImageUrl());
                        editor.putString("time" + adItems.get(i).getKey(), adItems.get(i).getTime());
                        editor.putString("v" + adItems.get(i).getKey(), adItems.get(i).getStartAdVersion());
                        editor.putString("flag" + adItems.get(i).getKey(), adItems.get(i).getIdentify());
                    }

                    editor.commit();
                } else {
                    // A null or empty list clears only the separate ad.version preferences file;
                    // the ad cache keeps its last contents.
                    SharedPreferences sp1 = context.getSharedPreferences("com.melberex.finance.ad.version", Context.MODE_PRIVATE);
                    sp1.edit().clear().apply();
                }


            } catch (Exception e) {

            }

            // Any failure above is swallowed, so onPostExecute still runs and the listener is
            // called.
            return null;
        }

        protected void onFinished(Void aVoid) {
            super.onPostExecute(aVoid);

            callback.onComplete();
        }
    }
}
