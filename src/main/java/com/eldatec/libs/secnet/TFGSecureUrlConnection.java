/*
 * Opens a URL string as an HttpsURLConnection, and throws IOException for any scheme other than
 * https before anything is opened.
 */
package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connections for secure networking: HTTPS only, trusting what the platform trusts.
 */
public class TFGSecureUrlConnection {

    public static HttpsURLConnection getSecureURLConnection(Context context, String url) throws IOException {
        URL target = new URL(url);
        if (!"https".equalsIgnoreCase(target.getProtocol())) {
            throw new IOException("Secure networking needs an https URL: " + url);
        }
        return (HttpsURLConnection) target.openConnection();
    }
}
