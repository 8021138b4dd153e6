/*
 * Builds the analytics events recorded when a notification is received, accepted or dismissed. The
 * three factories fill the same Id, Message, When and Remote params and differ only in the event
 * name; NotificationManager later adds LastSessionTime before sending the name and params.
 */
package com.eldatec.libs.notifications;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NotificationEvent {
    /**
     * Created on first use by getWhen and reused for every later timestamp.
     */
    static SimpleDateFormat dateFormat;

    private String name;
    private Map<String,String> params = new HashMap<>();

    String getName() {
        return name;
    }

    Map<String,String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "NotificationEvent[" +
                "name='" + name +
                ", params=" + params +
                ']';
    }

    static NotificationEvent forDisplayEvent(NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationReceived";
        event.params.put("Id", info.getCode());
        // String concatenation turns a null title or text into the word null, e.g. title "Hi" with
        // null text gives "Hi - null".
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        // Stored as the string "true" or "false".
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    static NotificationEvent forOpenEvent(NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationAccepted";
        event.params.put("Id", info.getCode());
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    static NotificationEvent forDismissEvent(NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationDismissed";
        event.params.put("Id", info.getCode());
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss in GMT; Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    private static String getWhen() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return dateFormat.format(new Date());
    }
}
