/*
 * Handles the three notification broadcasts. On display it drops the matching stored schedule,
 * records a received event and hands the original JSON extra to NotificationDisplayService. On
 * open it records an accepted event and launches the target activity, and on dismiss it records a
 * dismissed event. Each path first decodes a NotificationInfo from the intent and writes the
 * shared NotificationState, whose addPendingEvent lets NotificationManager flush the events to
 * analytics.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action strings matched in onReceive; NotificationManager builds DISPLAY_ACTION intents with
     * them, both for immediate broadcasts and for alarm PendingIntents.
     */
    static final String DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY";
    static final String OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN";
    static final String DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        switch (intent.getAction()) {
            case DISPLAY_ACTION:
                display(context, info, intent);
                break;

            case OPEN_ACTION:
                open(context, info);
                break;

            case DISMISS_ACTION:
                dismiss(context, info);
                break;

            default:
                Logger.warn(this, "Unknown action: %s", intent.getAction());
        }
    }

    private void display(Context context, NotificationInfo info, Intent broadcastIntent) {
        Logger.log(this, "Notification displayed: %s", info);

        // Removing the fired entry keeps NotificationManager.reschedule from arming it again;
        // List.remove matches it by NotificationInfo.equals.
        NotificationState.load(context)
                .removeSchedule(info)
                .addPendingEvent(NotificationEvent.forDisplayEvent(info))
                .save();

        Intent displayIntent = new Intent(context, NotificationDisplayService.class);
        // Passes the original JSON string through unchanged rather than re-serialising the decoded
        // info.
        displayIntent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO,
                broadcastIntent.getStringExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO));
        context.startService(displayIntent);
    }

    private void open(Context context, NotificationInfo info) {
        Logger.log(this, "Notification opened: %s", info);

        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forOpenEvent(info))
                .save();

        String targetActivity;

        // Notifications targeting the main activity are opened through NotificationActivity
        if (info.isTargetMain()) {
            targetActivity = NotificationActivity.class.getName();
        } else {
            targetActivity = info.getTargetActivity();
        }

        // Reached with an empty value when an info that does not target main carries no target
        // activity; the open event is still recorded.
        if (TextUtils.isEmpty(targetActivity)) {
            Logger.warn(this, "No target defined");
        } else {
            // Launch the given activity
            Intent openIntent;

            // A class name that cannot be loaded ends the method without launching anything; the
            // open event has already been saved by then.
            try {
                Class<?> target = Class.forName(targetActivity);
                openIntent = new Intent(context, target);
            } catch (Exception e) {
                Logger.warn(this, "Unable to find target activity: " + targetActivity, e);
                return;
            }

            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity;
            // CLEAR_TOP finishes the activities above an existing instance of the target so that
            // it comes to the front.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts intent resolution to this app's own package.
            openIntent.setPackage(context.getPackageName());

            // Save the notification info into the extras, to let the
            // activity recover it
            openIntent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO, info.toJson());

            try {
                context.startActivity(openIntent);
            } catch (Exception e) {
                Logger.warn(this, "No suitable activity to open", e);
            }
        }
    }

    private void dismiss(Context context, NotificationInfo info) {
        Logger.log(this, "Notification dismissed: %s", info);

        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forDismissEvent(info))
                .save();
    }
}
