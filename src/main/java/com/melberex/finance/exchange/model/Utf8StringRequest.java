package com.melberex.finance.exchange.model;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * A Volley GET whose body is read as UTF-8 whatever charset the reply names (StringRequest falls
 * back to ISO-8859-1 when it names none).
 */
public class Utf8StringRequest extends StringRequest {

    public Utf8StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = new String(response.data, Charset.forName("UTF-8"));
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
