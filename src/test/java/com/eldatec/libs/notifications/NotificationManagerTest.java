/*
 * Exercises the notification module on Robolectric with analytics and remote config
 * implementations that record into lists, and checks posted notifications, scheduled alarms, saved
 * NotificationState and logged events. setUp clears the module's static singletons and its
 * analytics listener, so each test builds from scratch, and build wires the recorders into
 * NotificationManager. Work that the module hands to broadcasts and services only happens when
 * runDevice drains the main looper and runs each started service, so most tests call it before
 * asserting. Two tests talk to a local PushServer whose URL is passed through a system property.
 */
package com.eldatec.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private Application app;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Backing map of the RemoteConfig below: defaults the module defines land here and getData
     * reads them back, so a test can replace a value.
     */
    private final Map<String, Object> remoteValues = new HashMap<>();
    /**
     * Listeners the module registers; a test calls onUpdateFinished on them to play a finished
     * remote update.
     */
    private final List<UpdateListener> updateListeners = new ArrayList<>();

    private final AnalyticsManager analytics = new AnalyticsManager() {
        @Override
        public void sendEvent(String name) {
            events.add(name);
        }

        @Override
        public void sendEvent(String name, Map<String, String> params) {
            // Params are sorted by key so the events compare as fixed strings.
            events.add(name + " " + new java.util.TreeMap<>(params));
        }
    };

    private final RemoteConfig remoteConfig = new RemoteConfig() {
        @Override
        public boolean hasDefaultValue(String key) {
            return remoteValues.containsKey(key);
        }

        @Override
        public void defineDefaultValue(String key, Object value) {
            remoteValues.put(key, value);
        }

        @Override
        public Object getData(String key) {
            return remoteValues.get(key);
        }

        @Override
        public void registerListener(UpdateListener listener) {
            updateListeners.add(listener);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The module keeps process-wide singletons; each test is a new process.
        for (Class<?> type : new Class<?>[] {NotificationManager.class, NotificationState.class, GcmController.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The analytics listener is registered on the shared EventManager, which the field reset
        // above does not touch, so unregistering keeps an earlier build from reporting too.
        EventManager.get().unregister((Class<? extends EventListener>) Class.forName(
                NotificationManager.class.getName() + "$NotificationAnalyticsEventListener"));
    }

    private static NotificationConfig localConfig() {
        // Enabled, with a default icon and a default title that fill in what a NotificationInfo
        // leaves out, and with remote notifications shown.
        return new NotificationConfig().withEnabled(true).withDefaultIcon(android.R.drawable.ic_dialog_info)
                .withDefaultTitle("Game").withShowRemoteNotifications(true);
    }

    private NotificationManager build(NotificationConfig config, String userId) {
        return NotificationManager.init(app).withAnalyticsManager(analytics).withRemoteConfig(remoteConfig)
                .withDefaultConfig(config).withUserId(userId).build();
    }

    /** What the device does: delivers broadcasts and runs the started services, until none is left. */
    @SuppressWarnings("unchecked")
    private void runDevice() throws Exception {
        // Repeats until a pass starts no service, because a service can post work or start another
        // service.
        for (Intent service; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((service = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Robolectric records started services without running them, so each one is built by
            // class name and given one start command.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    private List<Notification> posted() {
        // Notifications held by the shadow of the platform NotificationManager.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void buildFlushesPendingEventsAndAppliesTheRemoteConfig() throws Exception {
        // A dismiss event saved as pending before build must be logged when build flushes the
        // state.
        NotificationState.load(app).addPendingEvent(NotificationEvent.forDismissEvent(
                new NotificationInfo().withCode("old").withTitle("T").withText("X"))).save();
        NotificationConfig retention = localConfig().withScheduleRetentionNotifications(true)
                .withRetentionTitle("Back?").withRetentionMessages("Come back").withRetentionDays(1, 7);

        // Retention days 1 and 7 give one alarm each, hence two alarms.
        build(retention, null);

        // Event 0 is the flushed dismissal; its LastSessionTime value varies, so only the prefix
        // is checked.
        assertTrue(events.get(0), events.get(0).startsWith("NotificationDismissed {Id=old, LastSessionTime="));
        assertEquals("NotificationPermissionYes", events.get(1));
        assertEquals(2, alarms().size());
        // build defines its default config as the remote default under TFGNotifications.
        assertEquals(retention, remoteValues.get("TFGNotifications"));

        // A remote update to a config without retention cancels both alarms once the listeners
        // hear onUpdateFinished.
        remoteValues.put("TFGNotifications", localConfig());
        updateListeners.get(0).onUpdateFinished();
        assertEquals(0, alarms().size());
    }

    @Test
    public void buildRejectsAMissingOrIncompleteSetup() {
        try {
            // With no analytics manager, build throws IllegalStateException.
            NotificationManager.init(app).withRemoteConfig(remoteConfig).withDefaultConfig(localConfig()).build();
            fail("no analytics");
        } catch (IllegalStateException expected) {
        }
        try {
            // Remote enabled with an app name but no project number is rejected as an argument
            // error.
            build(localConfig().withRemoteEnabled(true).withGcmAppName("app"), "user");
            fail("no project number");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void notifyNowPostsTheNotificationAndReportsIt() throws Exception {
        NotificationManager manager = build(localConfig(), null);
        // No title is given, so the default "Game" is used; with a single random text, that text
        // is the one shown.
        manager.notify(new NotificationInfo().withCode("c").withRandomTexts("only text"));
        runDevice();

        Notification notification = posted().get(0);
        assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("only text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        // The index is 1 because the permission event from build comes first.
        assertTrue(events.get(1), events.get(1).startsWith("NotificationReceived {Id=c, LastSessionTime="));
    }

    @Test
    public void notifyShowsNothingWhenAValidationFails() throws Exception {
        NotificationManager manager = build(localConfig(), null);
        // A missing text and a missing code each fail validation, so neither notification posts.
        manager.notify(new NotificationInfo().withCode("c").withTitle("no text"));
        manager.notify(new NotificationInfo().withTitle("no code").withText("text"));
        runDevice();
        assertEquals(0, posted().size());

        NotificationConfig disabled = localConfig().withEnabled(false);
        // setUp is rerun to reset the singletons, and the remote default stored by the first build
        // is cleared so the disabled config is the one used.
        setUp();
        remoteValues.clear();
        build(disabled, null).notify(new NotificationInfo().withCode("c").withText("text"));
        runDevice();
        assertEquals(0, posted().size());
    }

    @Test
    public void delayedNotificationsAreScheduledFiredAndCleared() throws Exception {
        NotificationManager manager = build(localConfig(), null);
        long before = System.currentTimeMillis();
        // Delays of 1 and 2 days schedule two alarms, and the 3-day delay adds one more, making
        // three.
        manager.notify(new NotificationInfo().withCode("later").withText("text").withDelayInDays(1, 2));
        manager.notify(new NotificationInfo().withCode("other").withText("text").withDelayInDays(3));

        assertEquals(3, alarms().size());
        long delay = alarms().get(0).triggerAtTime - before;
        // The first alarm is about one day after now; the 5 s slack covers the time spent
        // scheduling.
        assertTrue(delay >= TimeUnit.DAYS.toMillis(1) && delay < TimeUnit.DAYS.toMillis(1) + 5000);

        // The first alarm fires: its notification shows and leaves the schedule table
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        runDevice();
        assertEquals(1, posted().size());
        // Two schedules remain: the day-2 "later" one and "other".
        assertEquals(2, NotificationState.load(app).getSchedules().size());

        // Clearing by code removes the remaining "later" alarm and leaves only "other".
        manager.clearSchedules("later");
        assertEquals(1, alarms().size());
        assertEquals("other", NotificationState.load(app).getSchedules().get(0).getCode());
        manager.clear();
        assertEquals(0, alarms().size() + posted().size());
    }

    @Test
    public void openingAndDismissingReportAndOpenTheTarget() throws Exception {
        ComponentName main = new ComponentName(app, "com.example.MainActivity");
        // Registers a launcher activity so withTargetMain has an activity to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        NotificationManager manager = build(localConfig(), null);
        manager.notify(new NotificationInfo().withCode("main").withText("text").withTargetMain(true));
        manager.notify(new NotificationInfo().withCode("named").withText("text").withTargetActivity(NotificationActivity.class.getName()));
        runDevice();

        // A tap goes first to NotificationActivity, which on create starts the real target with
        // the notification info in its intent.
        posted().get(0).contentIntent.send();
        runDevice();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, opened).create();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        assertEquals("main", NotificationInfo.fromIntent(launched).getCode());
        // Index 3 follows the permission event and the two NotificationReceived events.
        assertTrue(events.toString(), events.get(3).startsWith("NotificationAccepted {Id=main"));

        posted().get(1).contentIntent.send();
        runDevice();
        assertEquals("named", NotificationInfo.fromIntent(shadowOf(app).getNextStartedActivity()).getCode());

        // The delete intent is what the platform sends when the notification is swiped away, and
        // it logs a dismissal.
        posted().get(0).deleteIntent.send();
        runDevice();
        assertTrue(events.get(5).startsWith("NotificationDismissed {Id=main"));
    }

    @Test
    public void pushRegistersTheDeviceAndSendsToRegisteredUsersOnly() throws Exception {
        PushServer server = PushServer.start();
        // The module reads the push server address from this system property.
        System.setProperty(NotificationApi.PUSH_SERVER_URL_PROPERTY, server.getUrl());
        try {
            NotificationManager manager = build(localConfig().withGcmProjectNumber("42").withGcmAppName("app"), null);
            manager.enablePush("ann");
            runDevice();
            // Registration stores the device under appName/userId, with a record that contains the
            // project number.
            assertTrue(server.getDevices().get("app/ann").contains("42"));
            assertTrue(NotificationState.load(app).isRegistered());

            // bob never registered, so only ann's message reaches the server.
            manager.sendPush("bob", "gift", null);
            manager.sendPush("ann", "gift", Collections.singletonMap("from", "bob"));
            // Sending is asynchronous, so the test polls up to 500 × 10 ms, about 5 s.
            for (int i = 0; i < 500 && server.getNotifications().isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(Collections.singletonList("app/ann {\"notification\":{\"message\":{\"name\":\"gift\",\"params\":{\"from\":\"bob\"}}}}"),
                    server.getNotifications());
        } finally {
            server.stop();
        }
    }

    @Test
    public void registrationFailsWhileThePushServerIsDown() throws Exception {
        PushServer server = PushServer.start();
        // The server is stopped before use, so its URL refuses connections.
        server.stop();
        System.setProperty(NotificationApi.PUSH_SERVER_URL_PROPERTY, server.getUrl());
        build(localConfig().withRemoteEnabled(true).withGcmProjectNumber("42").withGcmAppName("app"), "ann");
        runDevice();
        // Google registration still succeeds; only the TFG server step fails.
        assertTrue(NotificationState.load(app).isRegisteredOnGoogle());
        assertEquals(false, NotificationState.load(app).isRegisteredOnTfg());
        // Running the TFG registration task again returns RESULT_RESCHEDULE, which asks
        // GcmNetworkManager to retry later.
        assertEquals(com.google.android.gms.gcm.GcmNetworkManager.RESULT_RESCHEDULE,
                Robolectric.buildService(GcmNetworkManagerService.class).create().get()
                        .onRunTask(new com.google.android.gms.gcm.TaskParams(GcmController.TAG_REG_TFG)));
    }

    @Test
    public void gcmMessagesShowWhenTheConfigAllowsIt() throws Exception {
        build(localConfig(), null);
        // A GCM message with title and body extras, as the listener service receives it.
        Intent message = new Intent().putExtra("from", "42").putExtra("title", "Hi").putExtra("body", "Play?");
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        runDevice();
        assertEquals("Play?", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The received event marks a notification that came from GCM with Remote=true.
        assertTrue(events.get(1).contains("Remote=true"));

        // The config held in NotificationState is changed to hide remote notifications, and the
        // same message then posts nothing new.
        NotificationState.load(app).getConfig().withShowRemoteNotifications(false);
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        runDevice();
        assertEquals(1, posted().size());
    }
}
