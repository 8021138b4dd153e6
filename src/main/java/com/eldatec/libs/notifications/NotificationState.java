/*
 * Holds the notification module's persistent data as one process-wide instance. load lazily builds
 * it from a JSON blob in the NotificationManager preferences file, or creates an empty one, and
 * save writes the whole object back as JSON. Callers change it through chainable setters and must
 * call save to persist the changes. addPendingEvent also fires NotificationEventAddedEvent, which
 * NotificationManager's listener answers by sending and clearing the pending events.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.core.EventManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * This class encapsulates all the module's persistent data, like config, schedule table, user ID,
 * etc. The state is saved as a blob in preferences (a serialized JSON, actually). The load
 * operation is synchronized and returns a single shared instance.
 */
class NotificationState {
    /**
     * Marker object fired through EventManager each time an event is queued.
     */
    static class NotificationEventAddedEvent {}

    private static final String PREF_CONTENT = "NotificationState";
    private static NotificationState instance;

    /**
     * Transient so Gson leaves it out of the JSON; load reattaches it after deserialising.
     */
    private transient SharedPreferences sharedPrefs;

    private NotificationConfig config;
    private int nextId;
    private List<NotificationInfo> schedules = new LinkedList<>();
    private List<NotificationEvent> pendingEvents = new LinkedList<>();
    /**
     * Null until a first status is stored, which NotificationManager treats as a change.
     */
    private Boolean lastToggleStatus;
    /**
     * Time of the last TFG registration in epoch millis; zero means none.
     */
    private long tfgRegTimestamp;
    private String gcmToken;
    private String userId;
    private boolean debug;

    NotificationConfig getConfig() {
        return config;
    }

    NotificationState setConfig(NotificationConfig config) {
        this.config = config;
        return this;
    }

    int getNextId() {
        // Pre-increment, so a fresh state hands out 1, then 2, and the counter persists on the
        // next save.
        return ++nextId;
    }

    List<NotificationInfo> getSchedules() {
        return schedules;
    }

    NotificationState addSchedule(NotificationInfo info) {
        /*
         * Store a copy of the given info, since the instance is mutable and may be changed
         * later by the caller.
         */
        Gson gson = NotificationManager.GSON;
        NotificationInfo infoCopy = gson.fromJson(gson.toJson(info), NotificationInfo.class);
        schedules.add(infoCopy);
        return this;
    }

    NotificationState removeSchedule(NotificationInfo info) {
        // List.remove matches by NotificationInfo.equals and removes at most the first equal
        // entry.
        schedules.remove(info);
        return this;
    }

    List<NotificationEvent> getPendingEvents() {
        return pendingEvents;
    }

    NotificationState addPendingEvent(NotificationEvent event) {
        pendingEvents.add(event);

        // Notifies the analytics system (if necessary) that a new event is here
        EventManager.get().fire(new NotificationEventAddedEvent());

        return this;
    }

    NotificationState clearPendingEvents() {
        pendingEvents.clear();
        return this;
    }

    Boolean getLastToggleStatus() {
        return lastToggleStatus;
    }

    NotificationState setLastToggleStatus(Boolean status) {
        lastToggleStatus = status;
        return this;
    }

    String getGcmToken() {
        return gcmToken;
    }

    NotificationState setGcmToken(String token) {
        gcmToken = token;
        return this;
    }

    boolean isRegisteredOnGoogle() {
        return !TextUtils.isEmpty(gcmToken);
    }

    boolean isRegisteredOnTfg() {
        // True only for a positive timestamp no older than seven days, e.g. one set eight days ago
        // reads as unregistered; setRegisteredOnTfg(0) forces false.
        return tfgRegTimestamp > 0 && System.currentTimeMillis() - tfgRegTimestamp <=
                TimeUnit.DAYS.toMillis(7);
    }

    NotificationState setRegisteredOnTfg(long timestamp) {
        tfgRegTimestamp = timestamp;
        return this;
    }

    boolean isRegistered() {
        return isRegisteredOnGoogle() && isRegisteredOnTfg();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    void save() {
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        sharedPrefs.edit().putString(PREF_CONTENT, NotificationManager.GSON.toJson(this)).apply();
    }

    static synchronized NotificationState load(Context context) {
        if (instance == null) {
            // The context is used only on the first call; later calls return the cached instance
            // whatever context they pass.
            SharedPreferences sharedPrefs = context.getSharedPreferences(NotificationManager
                    .PREFS_NAME, Context.MODE_PRIVATE);

            if (sharedPrefs.contains(PREF_CONTENT)) {
                String contentAsJson = sharedPrefs.getString(PREF_CONTENT, null);
                instance = NotificationManager.GSON.fromJson(contentAsJson, NotificationState.class);
            } else {
                instance = new NotificationState();
            }

            instance.sharedPrefs = sharedPrefs;
        }
        return instance;
    }
}
