/*
 * Walks the notifications library through its main flows in one Robolectric test. A local push
 * server is started and its URL is put in a system property. A launcher activity is registered,
 * and a NotificationManager is built with a console analytics sink, a map-backed remote config and
 * a default config. Each step then prints what followed: scheduled alarms, posted notifications,
 * started services and activities, and the push server's devices and pushes. runDevice() plays the
 * device's part after a step, because Robolectric only records started services and activities and
 * doesn't run them.
 */
package com.eldatec.libs.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pushserver.PushServer;

/**
 * Notifications example: the app's part, and the device's part that Android would
 * do (delivering broadcasts, starting services and activities). Run:
 * mvn -q test -Dtest=NotificationsExample [-Dexample.user=...] [-Dexample.friend=...] [-Dexample.title=...] [-Dexample.text=...]
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {
    /**
     * Each can be overridden with a -D system property. USER is the id the manager is built with
     * and the target of the first push; FRIEND is passed to enablePush and sent as the push's from
     * parameter.
     */
    private static final String USER = System.getProperty("example.user", "player-1");
    private static final String FRIEND = System.getProperty("example.friend", "player-2");
    private static final String TITLE = System.getProperty("example.title", "Daily reward");
    private static final String TEXT = System.getProperty("example.text", "Your chest is ready");
    private static final String APP_NAME = System.getProperty("example.app", "puzzle-game");

    /**
     * Kept in a field because runDevice, printAlarms and printNotifications all read it.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started and its URL placed in the system property before the manager is built, so the
        // URL is already set when init runs.
        PushServer pushServer = PushServer.start();
        System.setProperty(NotificationApi.PUSH_SERVER_URL_PROPERTY, pushServer.getUrl());
        Logger.setEnabled(true);

        // The app's launch activity
        ComponentName mainActivity = new ComponentName(app, "com.example.game.MainActivity");
        // Robolectric's package manager knows no activities of its own, so a main activity with a
        // MAIN/LAUNCHER filter is added to give launch-intent lookups something to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mainActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mainActivity, launcher);

        AnalyticsManager analytics = new AnalyticsManager() {
            @Override
            public void sendEvent(String name) {
                System.out.println("  analytics: " + name);
            }

            @Override
            public void sendEvent(String name, Map<String, String> params) {
                System.out.println("  analytics: " + name + " " + params);
            }
        };
        // Kept as the concrete type so the test can write into values and call finishUpdate later.
        MapRemoteConfig remoteConfig = new MapRemoteConfig();
        // Retention notifications are on, with two messages and retention days 1 and 3;
        // printAlarms lists whatever schedules exist after build.
        NotificationConfig defaultConfig = new NotificationConfig()
                .withEnabled(true)
                .withRemoteEnabled(true)
                .withShowRemoteNotifications(true)
                .withScheduleRetentionNotifications(true)
                .withGcmProjectNumber("123456789")
                .withGcmAppName(APP_NAME)
                .withDefaultIcon(android.R.drawable.ic_dialog_info)
                .withRetentionTitle("We miss you")
                .withRetentionMessages("Come back for a bonus", "New levels are waiting")
                .withRetentionDays(1, 3);

        System.out.println("== init and build");
        NotificationManager manager = NotificationManager.init(app)
                .withAnalyticsManager(analytics)
                .withRemoteConfig(remoteConfig)
                .withDefaultConfig(defaultConfig)
                .withUserId(USER)
                .build();
        printAlarms();
        // Building may start services or send broadcasts, so the device loop runs them before the
        // push server's device list is printed.
        runDevice();
        System.out.println("  push server devices: " + pushServer.getDevices());

        System.out.println("== a remote config update without retention notifications");
        // A replacement config under the key TFGNotifications that leaves out every retention
        // setting. finishUpdate then calls each registered listener, and printAlarms shows the
        // schedules as they stand after that.
        remoteConfig.values.put("TFGNotifications", new NotificationConfig().withEnabled(true)
                .withGcmProjectNumber("123456789").withGcmAppName(APP_NAME)
                .withDefaultIcon(android.R.drawable.ic_dialog_info).withShowRemoteNotifications(true));
        remoteConfig.finishUpdate();
        printAlarms();

        System.out.println("== notify now: " + TITLE + " / " + TEXT);
        // runDevice delivers what this call started, and the last posted notification is kept for
        // the tap and dismiss steps below.
        manager.notify(new NotificationInfo().withCode("reward").withTitle(TITLE).withText(TEXT).withTargetMain(true));
        runDevice();
        Notification posted = printNotifications();

        System.out.println("== notify in 2 days, then clearSchedules(\"reminder\")");
        // A two-day delay gives a schedule that printAlarms shows as 48 h. clearSchedules is then
        // called with the same code, and the second listing shows what remains.
        manager.notify(new NotificationInfo().withCode("reminder").withTitle(TITLE).withText(TEXT).withDelayInDays(2));
        printAlarms();
        manager.clearSchedules("reminder");
        printAlarms();

        System.out.println("== tap the notification");
        // Sending the notification's PendingIntents does what a tap and a swipe would; runDevice
        // then runs the services and activities they start.
        posted.contentIntent.send();
        runDevice();
        System.out.println("== dismiss the notification");
        posted.deleteIntent.send();
        runDevice();

        System.out.println("== enablePush(\"" + FRIEND + "\")");
        manager.enablePush(FRIEND);
        runDevice();
        System.out.println("  push server devices: " + pushServer.getDevices());

        System.out.println("== sendPush to " + USER + " (registered) and to nobody-" + USER + " (unknown)");
        Map<String, String> params = new HashMap<>();
        params.put("from", FRIEND);
        // One target is the registered user and one is an unknown id. The outcomes are read from
        // the NotificationApi log, waiting until two lines mention a push notification.
        manager.sendPush(USER, "gift", params);
        manager.sendPush("nobody-" + USER, "gift", params);
        awaitLogs("NotificationApi", "push notification", 2);
        System.out.println("  push server notifications: " + pushServer.getNotifications());

        System.out.println("== a GCM message arrives");
        // A message with the from extra equal to the configured project number 123456789, plus a
        // title and a body.
        Intent message = new Intent().putExtra("from", "123456789").putExtra("title", "Friend request")
                .putExtra("body", FRIEND + " wants to play");
        // The service is built with the message as its intent and started directly, with start id
        // 1, as the system would on delivery.
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        runDevice();
        printNotifications();

        pushServer.stop();
    }

    /**
     * What the device does: delivers the pending broadcasts, runs the services and activities
     * started, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    private void runDevice() throws Exception {
        // Each pass idles the main looper first, since a broadcast or service can queue more work.
        // It then runs a started service if one is queued, and otherwise handles a started
        // activity. The loop ends only when a pass finds neither.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service != null) {
                System.out.println("  device starts service " + service.getComponent().getShortClassName()
                        + (service.hasExtra("tag") ? " tag=" + service.getStringExtra("tag") : ""));
                // The intent names the service class only by string, so it is loaded by
                // reflection; Robolectric builds it with that intent, runs create and
                // onStartCommand, then destroys it.
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1).destroy();
            } else if (activity != null) {
                System.out.println("  device starts activity " + activity.getComponent().getClassName()
                        + " with info " + activity.getStringExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO));
                // Only NotificationActivity is created; other activities, such as the main
                // activity, are only printed.
                if (activity.getComponent().getClassName().equals(NotificationActivity.class.getName())) {
                    Robolectric.buildActivity(NotificationActivity.class, activity).create();
                }
            } else {
                return;
            }
        }
    }

    private void printAlarms() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The count comes from what Robolectric recorded in AlarmManager, while the loop below
        // reads the schedules kept in the library's saved state.
        System.out.println("  alarms set: " + shadowOf(alarmManager).getScheduledAlarms().size());
        for (NotificationInfo schedule : NotificationState.load(app).getSchedules()) {
            // Hours until the schedule, with 30 s of leeway before the integer division. A
            // schedule 48 h ahead read 100 ms later is 172,799,900 ms; adding 30,000 gives
            // 172,829,900, which divides to 48 instead of 47.
            System.out.println("    in " + (schedule.getSchedule() - System.currentTimeMillis() + 30000) / 3600000 + " h: "
                    + schedule.getCode() + " / " + schedule.getTitle() + " / " + schedule.getText());
        }
    }

    private Notification printNotifications() {
        android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        // Prints every posted notification and returns the last one, or null when none was posted.
        for (Notification notification : shadowOf(system).getAllNotifications()) {
            System.out.println("  posted notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " icon=" + notification.getSmallIcon().getResId());
            last = notification;
        }
        return last;
    }

    private static void awaitLogs(String tag, String containing, int count) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // Polls up to 500 times at 10 ms, about 5 s. Each round rescans the whole log for the tag
        // until at least count lines contain the text. On timeout it prints whatever matched.
        for (int i = 0; i < 500 && lines.size() < count; i++) {
            Thread.sleep(10);
            lines.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(containing)) {
                    lines.add(item.msg);
                }
            }
        }
        for (String line : lines) {
            System.out.println("  " + tag + ": " + line);
        }
    }

    /**
     * The app's remote config, backed by maps.
     */
    private static class MapRemoteConfig implements RemoteConfig {
        /**
         * Values written here take precedence over defaults in getData, so putting a key overrides
         * its default.
         */
        final Map<String, Object> defaults = new HashMap<>();
        final Map<String, Object> values = new HashMap<>();
        final List<UpdateListener> listeners = Collections.synchronizedList(new ArrayList<UpdateListener>());

        @Override
        public boolean hasDefaultValue(String key) {
            return defaults.containsKey(key);
        }

        @Override
        public void defineDefaultValue(String key, Object value) {
            defaults.put(key, value);
        }

        @Override
        public Object getData(String key) {
            // containsKey rather than a null check, so a key put with a null value hides its
            // default.
            return values.containsKey(key) ? values.get(key) : defaults.get(key);
        }

        @Override
        public void registerListener(UpdateListener listener) {
            listeners.add(listener);
        }

        /**
         * Calls each registered listener in registration order, on the caller's thread. It changes
         * neither map, so values must be written before the call.
         */
        void finishUpdate() {
            for (UpdateListener listener : listeners) {
                listener.onUpdateFinished();
            }
        }
    }
}
