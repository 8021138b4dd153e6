/*
 * Runs HTTP requests described by an HttpRequest, either on the calling thread or on a shared pool
 * of worker threads. execute opens a connection, through TFGSecureUrlConnection when the request
 * asks for secure networking or a plain URL connection otherwise. It then copies headers and
 * timeouts, writes any body as UTF-8, and reads the status and body into an HttpResponse. Failures
 * while opening, writing or reading are logged and become a client-failure response with status 0
 * rather than an exception. executeAsync wraps execute in a pool task and hands the result to a
 * listener on that worker thread or on the main looper.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    /**
     * Single shared instance used by HttpRequest.execute and executeAsync; the private constructor
     * keeps it the only one.
     */
    static final HttpClient instance = new HttpClient();

    /**
     * At most four requests run at once; further async submissions wait in the pool's queue until
     * a thread frees up.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * Bound to the main looper so listeners can be called back on the UI thread whatever thread
     * submitted the request.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private HttpClient() {

    }

    /**
     * Blocks until the whole response is read, so it must not run on the main thread. The result
     * is never null, and a status code of 0 marks a client-side failure rather than an HTTP
     * status.
     */
    @WorkerThread
    HttpResponse execute(final Context context, final HttpRequest request) {
        String url = request.buildUrl();

        Logger.log(this, "Invoking: " + url);

        final HttpURLConnection connection;
        try {
            // Set to true by the HttpRequest constructor; the plain branch runs only after
            // withSecureNetworking(false).
            if (request.secureNetworkingEnabled) {
                connection = TFGSecureUrlConnection.getSecureURLConnection(context, url);
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            // Inside the try so that a method name rejected by setRequestMethod also yields a
            // client-failure response.
            connection.setRequestMethod(request.method.toString());
        } catch (Exception e) {
            Logger.warn(this, "Unable to open connection", e);
            return HttpResponse.forClientFailure(e);
        }

        // headers stays null until the first withHeader call, hence the check.
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        connection.setDoInput(true);
        // Timeouts are in milliseconds; HttpRequest defaults both to 30000, and 0 would mean wait
        // indefinitely.
        connection.setConnectTimeout(request.connectTimeout);
        connection.setReadTimeout(request.readTimeout);

        // Only a non-null body switches the connection to output mode; an empty string still
        // enables output and sends zero bytes.
        if (request.body != null) {
            connection.setDoOutput(true);
            DataOutputStream outputStream = null;
            try {
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(request.body.getBytes("UTF-8"));
                outputStream.flush();
            } catch (Exception e) {
                Logger.warn(this, "Unable to output data", e);
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
                return HttpResponse.forClientFailure(e);
            } finally {
                // Closing runs on success and failure alike, and a close error is swallowed so it
                // cannot replace the result already chosen.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        HttpResponse response;
        // Fallback text for the log when no error stream can be read after a failure.
        String errorBody = "unknown";
        try {
            response = new HttpResponse();
            // getResponseCode sends the request. For error statuses (400 and above) the body comes
            // from the error stream, which is null when the server sent none.
            response.statusCode = connection.getResponseCode();
            response.statusMessage = connection.getResponseMessage();
            InputStream bodyStream = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.body = bodyStream == null ? null : readStream(bodyStream);
            Logger.log(this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage());
        } catch (Exception ex) {
            // After an exception such as a timeout, the error stream may still hold a server
            // message; it is read only for the log and is not put into the returned response.
            InputStream errorStream;
            try {
                errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorBody = readStream(errorStream);
                }
            } catch (Exception ignored) {
            }
            Logger.warn(this, "Communication error: " + errorBody, ex);
            return HttpResponse.forClientFailure(ex);
        }

        return response;
    }

    void executeAsync(Context context, HttpRequest request) {
        executeAsync(context, request, null);
    }

    /**
     * Returns at once. With a null listener the request still runs, but its response is discarded.
     */
    void executeAsync(final Context context, final HttpRequest request, final @Nullable ResponseListener listener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = execute(context, request);
                if (listener != null) {
                    // With handleResponseInBackground false, the default, the callback is posted
                    // to the main thread and runs after any work already queued there.
                    if (request.handleResponseInBackground) {
                        listener.onResult(response);
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(response);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads 1024 chars at a time until read reports end of stream, decoding with the platform
     * default charset because no charset is given to the reader.
     */
    private String readStream(InputStream inputStream) throws IOException {
        StringBuilder outputBuilder = new StringBuilder();

        InputStreamReader reader = new InputStreamReader(inputStream);
        char[] buffer = new char[1024];
        int readLen;
        while ((readLen = reader.read(buffer)) > 0) {
            outputBuilder.append(buffer, 0, readLen);
        }
        try {
            reader.close();
        } catch (IOException ignored) {
        }

        return outputBuilder.toString();
    }
}
