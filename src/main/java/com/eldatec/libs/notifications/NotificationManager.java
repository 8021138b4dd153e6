package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.Iterator;
import java.util.Map;

/**
 * Main interface to the notification system.
 *
 * <p>This module provides an interface for showing local and remote push notifications on
 * Android applications.</p>
 *
 * <p>The main purpose of this library is to provide a centralized and easy way to
 * retrieve and send notifications on Android. It also aims to eliminate much of the boiler
 * code associated to notifications, like intent broadcasting and capturing, extras encoding
 * and decoding, etc.</p>
 *
 * <p>The notification manager provides three main remote entities to the developer:</p>
 *
 * <ul>
 *     <li>Notifications registration</li>
 *     <li>Sending push notifications</li>
 *     <li>Option to remotely enable and disable push notifications</li>
 * </ul>
 */
public class NotificationManager {

    /**
     * PREFS_NAME is the SharedPreferences file that NotificationState reads and writes. Renaming
     * it orphans any stored state. RETENTION_CODE tags retention notifications so that setConfig
     * clears only those.
     */
    static final String PREFS_NAME = "NotificationManager";
    static final String RETENTION_CODE = "retention";
    static final Gson GSON = new Gson();

    private final AlarmManager alarmManager;
    private final NotificationState state;
    private final Context context;
    private AnalyticsManager analyticsManager;

    /**
     * This is set by the base constructor, not by init. Once any manager has been constructed,
     * init throws.
     */
    private static NotificationManager instance;

    /**
     * Constructs the notification manager base: application context, alarm manager and the
     * persisted state. Also registers this instance as the singleton.
     */
    NotificationManager(Context context) {
        // The application context is kept so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // load returns the process-wide instance, so this manager and the broadcast receiver
        // mutate the same object.
        this.state = NotificationState.load(context);
        instance = this;
    }

    /**
     * Package access constructor.
     *
     * <p>Receives the external objects required by the module, applies the initial state and
     * config, and listens for remote config updates.</p>
     */
    NotificationManager(Context context, String userId,
                        @NonNull AnalyticsManager analyticsManager,
                        @NonNull RemoteConfig remoteConfig,
                        @NonNull NotificationConfig defaultConfig,
                        boolean debug) {
        this(context);

        state.setUserId(userId);
        state.setDebug(debug);
        // This must be set before processPendingEvents and publishToggleStatus, because both send
        // through it.
        this.analyticsManager = analyticsManager;

        // Process already-logged pending events, if any
        processPendingEvents();

        // Refresh the notification permissions state
        publishToggleStatus();

        // Clear all pending notifications and visible alerts
        clear();

        // Register the analytics event handler for new notification events
        EventManager.get().unregister(NotificationAnalyticsEventListener.class);
        // Any listener of this class is removed before a new one is added, so repeated
        // construction does not stack listeners.
        EventManager.get().register(new NotificationAnalyticsEventListener());

        // Register the remote config listener and apply its current value
        if (!remoteConfig.hasDefaultValue("TFGNotifications")) {
            // A default defined before build takes precedence over defaultConfig.
            remoteConfig.defineDefaultValue("TFGNotifications", defaultConfig);
        }

        setConfig((NotificationConfig) remoteConfig.getData("TFGNotifications"));
        remoteConfig.registerListener(new UpdateListener() {
            @Override
            public void onUpdateStarted() {}

            @Override
            public void onUpdateFinished() {
                // Each finished update reapplies the whole config, which clears and re-creates the
                // retention schedules.
                NotificationConfig currentConfig = (NotificationConfig) remoteConfig.getData("TFGNotifications");
                NotificationManager.this.setConfig(currentConfig);
            }

            @Override
            public void onUpdateUnnecessary() {}

            @Override
            public void onUpdateFailed() {}
        });
    }

    public Context getContext() {
        return context;
    }

    /**
     * Transmits all the pending notification events to the analytics system.
     *
     * <p>The events are sent one by one, with the "LastSessionTime" param added to each.
     * Afterwards the pending list is cleared and the state saved.</p>
     */
    private synchronized void processPendingEvents() {
        // With no pending events, nothing is sent and the state is not saved.
        if (!state.getPendingEvents().isEmpty()) {
            Logger.log(this, "Flushing pending notification events");

            for (NotificationEvent event : state.getPendingEvents()) {
                // Add LastSessionTime field
                event.getParams().put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
                analyticsManager.sendEvent(event.getName(), event.getParams());
            }

            // The list is cleared only after every event has been sent.
            state.clearPendingEvents().save();
        }
    }

    /**
     * Publishes the notification system status as an analytics event.
     *
     * <p>
     *     The event is sent only if the system notification permission state (whether it's
     *     enabled or not) differs from the previously stored one.
     * </p>
     */
    private synchronized void publishToggleStatus() {
        boolean enabled = NotificationUtils.areNotificationsEnabled(context);
        // A null stored status means no earlier check, so the event is always sent. The null test
        // comes first so the Boolean is never unboxed while null.
        if (state.getLastToggleStatus() == null || state.getLastToggleStatus() != enabled) {
            String eventName = enabled ? "NotificationPermissionYes" : "NotificationPermissionNo";
            analyticsManager.sendEvent(eventName);
        }

        // The status is stored even when it has not changed.
        state.setLastToggleStatus(enabled).save();
    }

    /**
     * Sets a new notification configuration.
     *
     * <p>Saves the config, clears the scheduled retention notifications and, if notifications
     * are enabled, schedules new retention notifications and checks the GCM registration as
     * the config requires.</p>
     *
     * @param config The new configuration to apply.
     */
    private synchronized void setConfig(NotificationConfig config) {
        Logger.log(this, "Applying notification config: %s", config);

        // Use the name of the app as the default title if necessary
        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            // The app label is written into the config object itself, so after this the title
            // check in notify always passes.
            PackageManager pm = context.getPackageManager();
            String defaultTitle = context.getApplicationInfo().loadLabel(pm).toString();
            config.setDefaultTitle(defaultTitle);
        }

        state.setConfig(config).save();

        // Reschedule the retention notification and GCM registration
        clearSchedules(RETENTION_CODE);

        // When notifications are disabled, retention schedules stay cleared and GCM registration
        // is not requested.
        if (config.isEnabled()) {

            if (config.shouldScheduleRetentionNotifications()) {
                Logger.log(this, "Scheduling retention notifications");

                NotificationInfo retentionInfo =
                        new NotificationInfo()
                                .withCode(RETENTION_CODE)
                                .withSmallIcon(config.getDefaultIcon())
                                .withTitle(config.getRetentionTitle())
                                .withRandomTexts(config.getRetentionMessages())
                                .withDelayInDays(config.getRetentionDays())
                                .withTargetMain(true);
                notify(retentionInfo);
            }

            if (config.isRemoteEnabled()) {
                Logger.log(this, "Checking GCM registration");
                GcmController.getInstance(context).requestRegistration();
            }
        }
    }

    /**
     * Enables push notifications and sets the given user ID.
     *
     * <p>Marks remote notifications as enabled in the config, resets the TFG registration
     * and requests a new GCM registration.</p>
     *
     * @param userId The user ID to use for registration
     */
    public synchronized void enablePush(String userId) {
        Logger.log(this, "Enabling push notifications for user: %s", userId);
        // This edits the current config object in place. The next setConfig replaces that object,
        // so the flag lasts only until then.
        state.getConfig().setRemoteEnabled(true);
        state.setUserId(userId);
        // A zero timestamp makes isRegisteredOnTfg false, so registration runs again.
        state.setRegisteredOnTfg(0);
        state.save();
        GcmController.getInstance(context).requestRegistration();
    }

    /**
     * Adds a new scheduled local notification.
     *
     * <p>The notification might be immediate or scheduled, depending on whether
     * {@link NotificationInfo#isTimestamped()} returns true or false.</p>
     *
     * <p>In order for this method to actually show or schedule the notification, several
     * validations need to be passed first:</p>
     *
     * <ol>
     *     <li>NotificationInfo instance is not null.</li>
     *     <li>Notifications are enabled in the state configuration.</li>
     *     <li>NotificationInfo has a smallIcon, or a defaultIcon is set in the state
     *     configuration.</li>
     *     <li>NotificationInfo has a valid notification code set.</li>
     *     <li>NotificationInfo has a title, or a defaultTitle is set in the state
     *     configuration.</li>
     *     <li>NotificationInfo has at least one text or random text set.</li>
     * </ol>
     *
     * @see NotificationInfo An explanation of how to build a
     * notification info. instance
     *
     * @param info  The NotificationInfo instance with the specific display information for the
     * notification. Please see that class' documentation for further information.
     */
    public synchronized void notify(NotificationInfo info) {
        // The checks run in order. The first one that fails logs and nothing is shown or
        // scheduled. A small icon of 0 means none was set.
        if (info == null) {
            Logger.warn(this, "Can't show: null NotificationInfo given");
        } else if (!state.getConfig().isEnabled()) {
            Logger.warn(this, "Can't show: notifications are disabled");
        } else if (info.getSmallIcon() == 0 && state.getConfig().getDefaultIcon() == null) {
            Logger.warn(this,
                    "Can't show: NotificationInfo must have a small icon, or the config should "
                    + "specify a default one");
        } else if (TextUtils.isEmpty(info.getCode())) {
            Logger.warn(this, "Can't show: NotificationInfo must have a code");
        } else if (TextUtils.isEmpty(info.getTitle()) &&
                TextUtils.isEmpty(state.getConfig().getDefaultTitle())) {
            Logger.warn(this,
                    "Can't show: NotificationInfo must have a title, or the remote config should "
                    + "specify a default title");
        } else if (TextUtils.isEmpty(info.getText()) && (info.getRandomTexts() == null ||
                info.getRandomTexts().length == 0)) {
            Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts");
        } else {
            if (info.isTimestamped()) {
                displayLater(info);
            } else {
                displayNow(info);
            }
        }
    }

    /**
     * Sends a remote notification to the target user.
     *
     * @param toUserId The ID of the target user
     * @param messageName The message name
     * @param messageParams A map containing the parameters to include in the message
     */
    public void sendPush(String toUserId, String messageName, Map<String, String> messageParams) {
        NotificationApi.sendPushAsync(toUserId, messageName, messageParams,
                state.getConfig().getGcmAppName(), context, state.isDebug());
    }

    /**
     * Displays a notification right away using a broadcast.
     *
     * @param info The NotificationInfo instance to use for displaying
     */
    private void displayNow(NotificationInfo info) {
        // prepareForDisplay runs before toJson so the broadcast carries whatever it sets on the
        // info.
        info.prepareForDisplay(state);
        Intent intent = createDisplayIntent(info);
        context.sendBroadcast(intent);

    }

    /**
     * Registers the given notification to be displayed in the future.
     *
     * @param info The NotificationInfo instance to use for display
     */
    private void displayLater(NotificationInfo info) {
        // One alarm is set per delay on the same info object. addSchedule stores a copy, so later
        // iterations do not alter earlier entries.
        for (Long delayInMillis : info.getDelayInMillis()) {
            info.prepareForDisplay(state);
            info.setSchedule(System.currentTimeMillis() + delayInMillis);
            schedule(info);
            state.addSchedule(info);
        }

        // All entries are saved once, after the loop.
        state.save();
    }

    /**
     * Actually schedules an alarm for the given notification info.
     *
     * @param info The NotificationInfo to schedule
     */
    private void schedule(NotificationInfo info) {
        Logger.log(this, "Scheduling notification: %s", info);
        Intent intent = createDisplayIntent(info);
        // The info id is the request code. FLAG_CANCEL_CURRENT replaces any PendingIntent with the
        // same id and intent, so its extras are the new JSON. RTC_WAKEUP uses wall-clock time and
        // wakes the device.
        PendingIntent pi = PendingIntent.getBroadcast(context, info.getId(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, info.getSchedule(), pi);
    }

    /**
     * Creates an intent for displaying a notification of the given notification info.
     *
     * @return The intent corresponding to the notification display broadcast.
     */
    private Intent createDisplayIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
        // The explicit component means only NotificationBroadcastReceiver receives it.
        intent.setClass(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO, info.toJson());
        return intent;
    }

    /**
     * Removes all the currently visible notifications and all pending ones.
     */
    public synchronized void clear() {
        Logger.log(this, "Clearing all notifications");
        NotificationManagerCompat.from(context).cancelAll();
        clearSchedules(null);
    }

    /**
     * Clears the scheduled notifications based on the given code.
     *
     * @param code The code to remove scheduled alarms based on (could be null to mean all)
     */
    public void clearSchedules(@Nullable String code) {
        Logger.log(this, "Clearing schedules by code: %s", code);

        Iterator<NotificationInfo> it = state.getSchedules().iterator();
        while (it.hasNext()) {
            NotificationInfo schedule = it.next();

            // Skip schedules whose code doesn't match the given one
            if (code == null || code.equals(schedule.getCode())) {
                Logger.log(this, "Cancelling scheduled notification: %s", schedule);
                // PendingIntent matching ignores extras, so this intent without the JSON matches
                // the scheduled one when action, component and id are equal.
                Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
                intent.setClass(context, NotificationBroadcastReceiver.class);

                PendingIntent pi = PendingIntent.getBroadcast(context, schedule.getId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pi);

                // Removing through the iterator avoids a ConcurrentModificationException.
                it.remove();
            }
        }

        state.save();
    }

    /**
     * Reschedules all the currently scheduled notifications.
     *
     * <p>This is a convenience method which simply goes through the schedules array, and
     * calls {@link #schedule(NotificationInfo)} for every item it contains.</p>
     */
    synchronized void reschedule() {
        Logger.log(this, "Rescheduling notifications");
        // Re-registers alarms from the stored schedules without changing them. Times already in
        // the past are handed to AlarmManager as they are.
        for (NotificationInfo schedule : state.getSchedules()) {
            schedule(schedule);
        }

    }

    /**
     * Initializes the notification module instance.
     *
     * <p>This method returns a notification builder instance, which must be used to set the
     * initialization parameters to be used in the manager's startup phase.</p>
     *
     * @param context The context to use within the module.
     * @return A builder utility to start the setup procedure
     */
    public static NotificationManagerBuilder init(Context context) {
        if (instance != null) {
            throw new IllegalStateException(
                    "NotificationManager.init is being called more than once.");
        }

        return new NotificationManagerBuilder(context);
    }

    /**
     * Returns the singleton instance of the notification manager.
     *
     * @return The notification manager instance
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager module before "
                    + "calling this method. Start by calling NotificationManager.init(context).");
        }

        return instance;
    }

    /**
     * Flushes the pending events whenever the state reports a new one, and returns true to mark
     * the event as handled.
     */
    private class NotificationAnalyticsEventListener implements EventListener {
        @Override
        public boolean onEventReceived(Object event) {
            if (event instanceof NotificationState.NotificationEventAddedEvent) {
                processPendingEvents();
                return true;
            }

            return false;
        }
    }
}
