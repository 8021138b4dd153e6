/*
 * Receives the HttpResponse of an asynchronous request such as deleteAsync.
 */
package com.eldatec.libs.secnet.client;

public interface ResponseListener {
    void onResult(HttpResponse response);
}
