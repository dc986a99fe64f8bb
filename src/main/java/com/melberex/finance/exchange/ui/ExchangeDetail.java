/*
 * Shows one exchange's details and its member list. onCreate reads the "eid" extra, builds the
 * views and calls requestDetail. The response goes through parseDetail into exchangeInfo and the
 * members list, and handler message 1 then copies those values into the header views and refreshes
 * the adapter. Pull-to-refresh repeats the same request. The website and phone buttons act on the
 * raw JSON kept in infoJson.
 */
package com.melberex.finance.exchange.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.exchange.adapter.VipAdapter;
import com.melberex.finance.exchange.model.ExchangeInfo;
import com.melberex.finance.exchange.model.ExchangeVip;
import com.melberex.finance.exchange.model.Utf8StringRequest;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExchangeDetail extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * eid is sent in the request, signed into the key and used as the ad image suffix; requestUrl
     * keeps the last URL built.
     */
    String eid, requestUrl;
    private RequestQueue requestQueue = null;
    AutofitTextView wechatView, addressView;
    TextView  varietiesView, titleView;
    Button websiteButton, numberButton;
    SwipeRefreshLayout refreshLayout;
    /**
     * Raw "data" object of the last response; onClick reads "website" and "phone" from it directly
     * rather than from exchangeInfo.
     */
    JSONObject infoJson;
    private ExchangeInfo exchangeInfo;
    /**
     * Shared with adapter by reference: parseDetail clears and refills this same list, so
     * notifyDataSetChanged is enough and no new adapter is needed.
     */
    private List<ExchangeVip> members;
    private VipAdapter adapter;
    ImageView bannerView, hotImage;
    ListView listView;
    private LayoutInflater inflater;
    private View headerView;

    /**
     * Created with the activity, so it is bound to that thread's looper, and message 1 updates the
     * views there whatever thread posts it.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (exchangeInfo == null)
                        break;
                    Glide.with(getContext2()).load(exchangeInfo.getBanner()).into(bannerView);
                    titleView.setText(exchangeInfo.getName());
                    // The website goes on websiteButton, the address in addressView, the phone on
                    // numberButton and "weixin" in wechatView.
                    websiteButton.setText(exchangeInfo.getWebsite());
                    addressView.setText(exchangeInfo.getAddress());
                    numberButton.setText(exchangeInfo.getPhone());
                    wechatView.setText(exchangeInfo.getWechat());
                    varietiesView.setText(exchangeInfo.getProducts());
                    // The "flag" field shows the hot badge only for exactly
                    // "1"; any other value, such as "0", hides it and frees its space.
                    if ("1".equals(exchangeInfo.getHotFlag()))
                        hotImage.setVisibility(View.VISIBLE);
                    else hotImage.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_deail);
        requestQueue = Volley.newRequestQueue(this);
        inflater = LayoutInflater.from(this);
        eid = getIntent().getStringExtra("eid");
        // Must exist before initViews, which hands this list to VipAdapter.
        members = new ArrayList<ExchangeVip>();
        initViews();
        requestDetail();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listview_deail_vip);
        adapter = new VipAdapter(this, members);
        // Inflated with listView as parent but not attached, so it gets list layout params; it is
        // added before setAdapter, which older Android versions require.
        headerView = inflater.inflate(R.layout.detail_head, listView, false);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        titleView = (TextView) findViewById(R.id.title_exchange);
        websiteButton = (Button) headerView.findViewById(R.id.deail_website);
        addressView = (AutofitTextView) headerView.findViewById(R.id.deail_address);
        numberButton = (Button) headerView.findViewById(R.id.deail_number);
        wechatView = (AutofitTextView) headerView.findViewById(R.id.deail_wechat);
        varietiesView = (TextView) headerView.findViewById(R.id.deail_varieties);
        hotImage = (ImageView) headerView.findViewById(R.id.ex_deail_hot);
        bannerView = (ImageView) headerView.findViewById(R.id.ex_deail_banner);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.deail_SwipeRe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        NavHelper.bindAdImageWithSuffix(this,headerView,"EXCHANGE_EID_",eid);
    }

    private void requestDetail() {

        // A fresh time is fetched on every call, so each refresh sends a new time and a key signed
        // over that time and eid.
        String time = RequestSigner.getTimestamp(getContext2());
        String key = RequestSigner.sign(time + eid);
        requestUrl = MarketConfig.resolve("http://data.example/api/16/exchange/info.php?");
        requestUrl = requestUrl + "s=YOUR_APP_SECRET&eid=" + eid + "&time=" + time + "&key=" + key;

        Utf8StringRequest jsonRequest = new Utf8StringRequest(requestUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Parsing runs before the spinner stops; the error callback only stops the
                // spinner, leaving the previous content on screen.
                parseDetail(response);
                refreshLayout.setRefreshing(false);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
            }
        });

        requestQueue.add(jsonRequest);

    }

    private void parseDetail(String content) {
        try {
            JSONTokener jsonTokener = new JSONTokener(content);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // getJSONObject and getString throw when a key is missing, jumping to the catch and
            // leaving the remaining fields and members unfilled.
            infoJson = jsonObject.getJSONObject("data");

            exchangeInfo = new ExchangeInfo();
            exchangeInfo.setId(infoJson.getString("eid"));
            exchangeInfo.setBanner(infoJson.getString("banner"));
            exchangeInfo.setName(infoJson.getString("name"));
            exchangeInfo.setWebsite(infoJson.getString("website"));
            exchangeInfo.setAddress(infoJson.getString("address"));
            exchangeInfo.setPhone(infoJson.getString("phone"));
            exchangeInfo.setWechat(infoJson.getString("weixin"));
            exchangeInfo.setProducts(infoJson.getString("produce"));
            exchangeInfo.setHotFlag(infoJson.getString("flag"));

            JSONArray memberArray = infoJson.getJSONArray("member");
            // Cleared only after "member" was found, so a response without it keeps the old member
            // list.
            members.clear();
            for (int i = 0; i < memberArray.length(); i++) {
                ExchangeVip exchangeVip = new ExchangeVip();
                JSONObject json = (JSONObject) memberArray.get(i);
                exchangeVip.setEid(json.getString("mid"));
                exchangeVip.setHot(json.getString("flag"));
                exchangeVip.setName(json.getString("name"));
                exchangeVip.setWebsite(json.getString("website"));
                exchangeVip.setNumber(json.getString("phone"));
                members.add(exchangeVip);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted after the try block, so the views are refreshed whether or not parsing completed.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        requestDetail();
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the clicked view's id. The website opens only when it has at least two
     * characters and passes isHttpUrl. The phone is dialed when it has at least two characters, so
     * a one-character value such as "-" is ignored.
     */
    public void onClick(View v) {
        if (infoJson == null) return;
        if(v.getId() == R.id.deail_website) {
            try {
                if(infoJson.getString("website").length() >= 2 ) {
                    if(isHttpUrl(infoJson.getString("website"))){
                        NavHelper.openUrl(v.getContext(), infoJson.getString("website"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(v.getId() == R.id.deail_number) {
            try {
                if(infoJson.getString("phone").length() >= 2 ) {
                    NavHelper.dial(v.getContext(), infoJson.getString("phone"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isHttpUrl(String url) {
        return url.contains("http://") || url.contains("https://");
    }

}
