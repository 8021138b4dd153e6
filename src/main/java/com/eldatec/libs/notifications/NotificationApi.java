/*
 * Blocking HTTP client for the push server. registerTokenSync posts the device's GCM token along
 * with the app version, locale, region, time zone and analytics identifiers. sendPushSync asks the
 * server to deliver a named message with parameters to one user. Both build a JSON body, POST it
 * with basic auth and count only one exact status code as success. The Async variants run the same
 * calls on a single background thread and drop the result.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class NotificationApi {

    /**
     * With a single thread, async requests run one at a time in the order they were submitted.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    static boolean registerTokenSync(String token, String userId, String gcmAppName, Context context, boolean isDebug) {
        Logger.log(NotificationApi.class, "Registering on Acme");

        String urlString = getBaseUrl(isDebug) + "apps/%s/notifiers/gcm/device";
        // gcmAppName goes into the path as is; for example "myapp" produces the base URL followed
        // by "apps/myapp/notifiers/gcm/device".
        String url = String.format(Locale.US, urlString, gcmAppName);

        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("build_n", DeviceInfoRetriever.getAppVersionCode(context));
            body.put("user_id", userId);
            body.put("locale", DeviceInfoRetriever.getLanguageCode());
            body.put("region", DeviceInfoRetriever.getRegionCode());
            body.put("tz", DeviceInfoRetriever.getRegionTimezone());
            body.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
            body.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));
        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
                .post();

        // Only exactly 200 counts as registered. Any other code, such as 201, returns false and
        // makes the scheduled task retry.
        if (response.getStatusCode() != 200) {
            Logger.warn(NotificationApi.class, "Couldn't register on Acme server (response=%d)", response.getStatusCode());
            return false;
        }

        Logger.log(NotificationApi.class, "Successfully registered on Acme server");
        return true;
    }

    static void registerTokenAsync(final String token, final String userId, final String gcmAppName, final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The result is discarded; a failure shows up only in the log.
                registerTokenSync(token, userId, gcmAppName, context, isDebug);
            }
        });
    }

    static boolean sendPushSync(String userId, String messageName, Map<String,String> messageParams,
                                String appName, Context context, boolean isDebug) {
        Logger.log(NotificationApi.class, "Registering on Acme");

        String urlString = getBaseUrl(isDebug) + "apps/%s/users/%s/notifications";
        String url = String.format(Locale.US, urlString, appName, userId);

        if (messageParams == null) {
            // A null map becomes an empty one, so "params" is still sent, as an empty JSON object.
            messageParams = new HashMap<>();
        }

        JSONObject body = new JSONObject();
        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("name", messageName);
            JSONObject messageParamsJson = new JSONObject(messageParams);
            messageJson.put("params", messageParamsJson);

            JSONObject notificationJson = new JSONObject();
            notificationJson.put("message", messageJson);

            // The resulting body has the shape
            // {"notification":{"message":{"name":...,"params":{...}}}}.
            body.put("notification", notificationJson);
        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
                .post();

        // This endpoint must answer 202; any other code, including 200, counts as failure.
        if (response.getStatusCode() != 202) {
            Logger.warn(NotificationApi.class, "Couldn't send push notification (response=%d)", response.getStatusCode());
            return false;
        }

        Logger.log(NotificationApi.class, "Successfully sent push notification");
        return true;
    }

    static void sendPushAsync(final String userId, final String messageName, final Map<String,String> messageParams,
                              final String appName, final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sendPushSync(userId, messageName, messageParams, appName, context, isDebug);
            }
        });
    }

    private static String getAuthUser(boolean isDebug) {
        // The same user name is used for both servers; only the password depends on isDebug.
        return Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA==");
    }

    private static String getAuthPass(boolean isDebug) {
        // Both credentials are decrypted by Cipher again on every request.
        return isDebug ?
                Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF") :
                Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po");
    }

    /**
     * isDebug selects the staging server. The system property PUSH_SERVER_URL_PROPERTY, when
     * set, points both at another server, e.g. "https://localhost:8443/".
     */
    static final String PUSH_SERVER_URL_PROPERTY = "com.eldatec.libs.notifications.pushServerUrl";

    private static String getBaseUrl(boolean isDebug) {
        // The property is read on every call. Its value is used verbatim, and the endpoint paths
        // are appended with no separator, so it must end with a slash.
        String pushServerUrl = System.getProperty(PUSH_SERVER_URL_PROPERTY);
        if (pushServerUrl != null) {
            return pushServerUrl;
        }
        return isDebug ?
                "https://push-staging.example/" :
                "https://push.example/";
    }
}
