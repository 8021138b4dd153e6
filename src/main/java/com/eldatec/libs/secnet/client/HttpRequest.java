/*
 * Builds the description of one HTTP call through chained setters and then runs it through the
 * shared HttpClient. The constructor sets the defaults: GET, 30000 ms connect and read timeouts,
 * secure networking on, and callbacks on the main thread. Header and query values are stored
 * already encoded, and buildUrl joins the base URL with the query map only when execution starts.
 * Each verb method, such as post or postAsync, first overwrites the method field and then
 * executes, so the same object can be sent again with another verb. The blocking variants must run
 * off the main thread.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    private static final String CHARSET = "UTF-8";

    /**
     * Holds the application context, so a request kept by a background task does not keep an
     * Activity alive.
     */
    Context context;
    String url;
    HttpMethod method;
    /**
     * Values here are already URL-encoded; keys are stored as given.
     */
    Map<String, String> queryParams;
    /**
     * Created lazily by withHeader; execute skips headers while it is still null.
     */
    Map<String, String> headers;
    String body;
    int connectTimeout;
    int readTimeout;
    boolean secureNetworkingEnabled;
    /**
     * When true, the listener runs on the pool thread that performed the request instead of on the
     * main thread.
     */
    boolean handleResponseInBackground;

    HttpRequest(Context context) {
        // getApplicationContext is called at once, so context must not be null.
        this.context = context.getApplicationContext();
        withMethod(HttpMethod.GET);
        withConnectTimeout(30 * 1000);
        withReadTimeout(30 * 1000);
        withSecureNetworking(true);
        withHandleResponseInBackground(false);
    }

    HttpRequest withMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * Left unencoded because URL encoding would turn the slash and semicolon in a value like
     * application/json; charset=utf-8 into percent escapes.
     */
    public HttpRequest withContentType(String contentType) {
        return withHeader("Content-Type", contentType, false);
    }

    public HttpRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Encodes the value by default, so a value of a b arrives as a+b and a=b arrives as a%3Db.
     */
    public HttpRequest withHeader(String param, Object value) {
        return withHeader(param, value, true);
    }

    /**
     * The map keeps one value per name, so a later call with the same name replaces the earlier
     * value. String.valueOf turns a null value into the text null.
     */
    public HttpRequest withHeader(String param, Object value, boolean urlEncode) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        try {
            String valueText = String.valueOf(value);
            if (urlEncode) {
                valueText = URLEncoder.encode(valueText, CHARSET);
            }
            headers.put(param, valueText);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid header: " + param + "=" + value, e);
        }
        return this;
    }

    /**
     * Applies the same urlEncode choice to every entry and overwrites headers already set under
     * the same names.
     */
    public HttpRequest withHeaders(Map<String, Object> headers, boolean urlEncode) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            withHeader(header.getKey(), header.getValue(), urlEncode);
        }
        return this;
    }

    public HttpRequest withHeaders(Map<String, Object> headers) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            withHeader(header.getKey(), header.getValue());
        }
        return this;
    }

    /**
     * Passed unencoded because Base64 output can contain +, / and =, which URL encoding would
     * alter. For example, user alice with password pw becomes alice:pw and is encoded as
     * YWxpY2U6cHc=.
     */
    public HttpRequest withBasicAuth(String username, String password) {
        String credentials = username.concat(":").concat(password);
        String authorization = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        withHeader("Authorization", "Basic ".concat(authorization), false);
        return this;
    }

    /**
     * The value is always URL-encoded, while the name is used as given; a repeated name replaces
     * the earlier value.
     */
    public HttpRequest withQueryParam(String param, Object value) {
        if (queryParams == null)
            queryParams = new HashMap<>();
        try {
            String valueText = String.valueOf(value);
            valueText = URLEncoder.encode(valueText, CHARSET);
            queryParams.put(param, valueText);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid query param: " + param + "=" + value, e);
        }
        return this;
    }


    public HttpRequest withBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Only sets the text and adds no Content-Type header, so callers pair it with withContentType
     * when the server needs one.
     */
    public HttpRequest withBody(JSONObject body) {
        this.body = body.toString();
        return this;
    }

    /**
     * Note: default value is 30000
     */
    public HttpRequest withConnectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    /**
     * Note: default value is 30000
     */
    public HttpRequest withReadTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    public HttpRequest withSecureNetworking(boolean enabled) {
        this.secureNetworkingEnabled = enabled;
        return this;
    }

    public HttpRequest withHandleResponseInBackground(boolean enabled) {
        this.handleResponseInBackground = enabled;
        return this;
    }

    /**
     * Parameters come out in HashMap iteration order, not in call order. For example, base url
     * /api with param q set to a b gives /api?q=a+b. With no parameters the url is returned
     * unchanged.
     */
    public String buildUrl() {
        if (queryParams != null && !queryParams.isEmpty()) {
            boolean first = true;
            StringBuilder queryParamsSb = new StringBuilder();
            for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                queryParamsSb.append(first ? '?' : '&').append(queryParam.getKey()).append('=').append(queryParam.getValue());
                first = false;
            }
            return url + queryParamsSb.toString();
        } else {
            return url;
        }
    }

    @WorkerThread
    HttpResponse execute() {
        return HttpClient.instance.execute(context, this);
    }

    /**
     * Returns at once; the listener, if given, is called later on the thread chosen by
     * withHandleResponseInBackground.
     */
    void executeAsync(@Nullable final ResponseListener listener) {
        HttpClient.instance.executeAsync(context, this, listener);
    }

    @WorkerThread
    public HttpResponse get() {
        return withMethod(HttpMethod.GET).execute();
    }

    public void getAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.GET).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse post() {
        return withMethod(HttpMethod.POST).execute();
    }

    public void postAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.POST).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse head() {
        return withMethod(HttpMethod.HEAD).execute();
    }

    public void headAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.HEAD).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse options() {
        return withMethod(HttpMethod.OPTIONS).execute();
    }

    public void optionsAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.OPTIONS).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse put() {
        return withMethod(HttpMethod.PUT).execute();
    }

    public void putAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.PUT).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse delete() {
        return withMethod(HttpMethod.DELETE).execute();
    }

    public void deleteAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.DELETE).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse trace() {
        return withMethod(HttpMethod.TRACE).execute();
    }

    public void traceAsync(@Nullable final ResponseListener listener) {
        withMethod(HttpMethod.TRACE).executeAsync(listener);
    }

    /**
     * The returned request already carries the defaults set in the constructor.
     */
    public static HttpRequest create(Context context) {
        return new HttpRequest(context);
    }
}
