/*
 * Runs push registration as two stages whose progress is saved in a NotificationState: first get a
 * GCM token from InstanceID, then send that token to the app's server. requestRegistration checks
 * the preconditions and schedules the stage still missing as a one-off GcmNetworkManager task.
 * GcmNetworkManagerService later runs that task off the main thread and calls registerOnGoogle or
 * registerOnTfg. A successful first stage schedules the second one itself. getInstance hands out
 * one shared controller, so the service and the app work on the same state object.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.iid.InstanceID;
import com.eldatec.libs.core.Logger;

class GcmController {

    /**
     * GcmNetworkManagerService switches on these tag values to choose which stage to run.
     */
    static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    static final String TAG_REG_TFG = "GCM:registerOnTfg";

    static GcmController instance;

    private final NotificationState state;
    private final InstanceID instanceID;
    private final Context context;

    private GcmController(Context context) {
        // The application context is kept because the instance lives in a static field and would
        // otherwise hold on to whatever context created it first.
        this.context = context.getApplicationContext();
        instanceID = InstanceID.getInstance(context);
        state = NotificationState.load(context);
    }

    void requestRegistration() {
        NotificationConfig config = state.getConfig();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        // Any nonzero result code means Play Services cannot be used on this device.
        if (0 != availability.isGooglePlayServicesAvailable(context)) {
            Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");
        } else if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
            Logger.warn(this, "Cannot activate push messages: no project number specified");
        } else if (TextUtils.isEmpty(state.getUserId())) {
            Logger.warn(this, "Cannot activate push messages: no user ID specified");
        } else if (TextUtils.isEmpty(config.getGcmAppName())) {
            Logger.warn(this, "Cannot activate push messages: no app name specified");
        } else if (state.isRegistered()) {
            Logger.warn(this, "No need to register");
        } else if (!state.isRegisteredOnGoogle()) {
            requestRegistrationOnGoogle();
        } else if (!state.isRegisteredOnTfg()) {
            requestRegistrationOnTfg();
        }
    }

    void requestRegistrationRenewal() {
        Logger.log(this, "Renewing registration");
        // Wipes the stored token and the server registration time and saves them, then reruns the
        // normal checks so the stages get scheduled again.
        state.setGcmToken(null);
        state.setRegisteredOnTfg(0L);
        state.save();
        requestRegistration();
    }

    private void requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        // Cancels any pending task of this service first, so a stale task for the other stage does
        // not run alongside this one.
        gcmNetworkManager.cancelAllTasks(GcmNetworkManagerService.class);
        gcmNetworkManager.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(0)
                .setExecutionWindow(0L, 3L)
                .setTag(TAG_REG_GOOGLE).build());
    }

    private void requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on Acme");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        gcmNetworkManager.cancelAllTasks(GcmNetworkManagerService.class);
        gcmNetworkManager.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(0)
                .setExecutionWindow(0L, 3L)
                .setTag(TAG_REG_TFG)
                .setUpdateCurrent(true).build());
    }

    @WorkerThread
    boolean registerOnGoogle() {
        Logger.log(this, "Registering on Google");

        try {
            String gcmProjectNumber = state.getConfig().getGcmProjectNumber();
            String gcmScope = "GCM";
            // getToken does blocking network I/O, hence @WorkerThread. Any exception returns
            // false, which makes the service reschedule the task.
            String token = instanceID.getToken(gcmProjectNumber, gcmScope);
            state.setGcmToken(token);
            state.save();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't register on GCM server", e);
            return false;
        }

        Logger.log(this, "Successfully registered on GCM server");

        // Chains straight into stage two, so one successful token fetch leads to server
        // registration without another requestRegistration call.
        requestRegistrationOnTfg();

        return true;
    }

    @WorkerThread
    boolean registerOnTfg() {
        Logger.log(this, "Registering on Acme");

        // Sends the token that registerOnGoogle saved; state.isDebug selects which server receives
        // it.
        boolean registered = NotificationApi.registerTokenSync(
                state.getGcmToken(), state.getUserId(), state.getConfig().getGcmAppName(), context, state.isDebug());

        if (!registered) {
            Logger.warn(this, "Couldn't register on Acme server");
            return false;
        }

        Logger.log(this, "Successfully registered on Acme server");

        // Stores the registration time in milliseconds; requestRegistrationRenewal writes 0 here
        // to undo it.
        state.setRegisteredOnTfg(System.currentTimeMillis());
        state.save();

        return true;
    }

    /**
     * Synchronized so that concurrent first calls build only one controller. Once the instance
     * exists, the context passed in is ignored.
     */
    static synchronized GcmController getInstance(Context context) {
        if (instance == null) {
            instance = new GcmController(context);
        }
        return instance;
    }
}
