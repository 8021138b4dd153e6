/*
 * Turns an incoming GCM message into a displayed notification. It reloads the saved
 * NotificationState and stops if the config disables remote notifications. It then pulls a title
 * and text from the payload and hands a serialized NotificationInfo to
 * NotificationBroadcastReceiver in an explicit broadcast.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.eldatec.libs.core.Logger;

public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.log(this, "GCM message received; from=%s, data=%s", from, data);

        // State is loaded from storage for each message, so changes saved elsewhere are seen.
        NotificationState state = NotificationState.load(this);
        NotificationConfig config = state.getConfig();
        if (!config.shouldShowRemoteNotifications()) {
            Logger.warn(this, "Won't show remote notification: feature disabled");
            return;
        }

        String title = null;
        String text = null;

        /*
        Title and text may come either at the top level of the `data` payload
        or inside a `notification` bundle, so both are checked.
        */

        if (data.containsKey("title")) {
            title = data.getString("title");

            // The text falls back from subtitle to body to the title itself; for example, a
            // payload holding only title "Sale" shows "Sale" as both title and text.
            if (data.containsKey("subtitle")) {
                text = data.getString("subtitle");
            } else if (data.containsKey("body")) {
                text = data.getString("body");
            } else {
                text = title;
            }
        } else if (data.containsKey("notification")) {
            // Only title and body are read from the nested bundle; a missing key yields null. If
            // neither branch matches, a notification is still built with a null title and text.
            title = data.getBundle("notification").getString("title");
            text = data.getBundle("notification").getString("body");
        }

        NotificationInfo info = new NotificationInfo()
                .withSmallIcon(config.getDefaultIcon())
                .withTitle(title)
                .withText(text)
                .withRemote(true)
                .withTargetMain(true);
        info.prepareForDisplay(state);

        Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
        // setClass makes the broadcast explicit, so only this receiver gets it.
        intent.setClass(this, NotificationBroadcastReceiver.class);
        // NotificationInfo crosses the broadcast as a JSON string under this extra.
        intent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO, info.toJson());
        sendBroadcast(intent);
    }
}
