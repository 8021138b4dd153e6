/*
 * Stand-in for Google Play services' GCM network manager (a device service, not served by any
 * registry): scheduling a task starts its service at once with the task's tag, as the device
 * would when the task is due.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "tag";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(OneoffTask task) {
        context.startService(new Intent(context, task.service).putExtra(EXTRA_TAG, task.tag));
    }

    /**
     * Nothing waits here to be cancelled: tasks are started when they are scheduled.
     */
    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
    }
}
