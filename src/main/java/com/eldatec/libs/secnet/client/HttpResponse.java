/*
 * Holds the outcome of one request as HttpClient fills it in: status code, status message and body
 * text. A status of 0 with a message starting "Client failure:" marks a request that failed before
 * a valid HTTP reply was read, and such responses have a null body.
 */
package com.eldatec.libs.secnet.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    int statusCode;
    String statusMessage;
    String body;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns null for a null or empty body and for text that is not a JSON object, logging only
     * the parse failure.
     */
    public @Nullable JSONObject getBodyAsJson() {
        if (!TextUtils.isEmpty(body)) {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                Logger.warn(this, "Couldn't parse body", e);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
    }

    public static HttpResponse forClientFailure(Throwable throwable) {
        HttpResponse response = new HttpResponse();
        response.statusCode = 0;
        response.statusMessage = "Client failure: " + throwable.getMessage();
        return response;
    }
}
