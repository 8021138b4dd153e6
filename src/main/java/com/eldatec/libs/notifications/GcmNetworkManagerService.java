/*
 * Runs the tasks GcmController schedules on GcmNetworkManager's background thread. It dispatches
 * on the task tag to the matching registration stage and maps the outcome to a scheduler result.
 */
package com.eldatec.libs.notifications;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.eldatec.libs.core.Logger;

public class GcmNetworkManagerService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.log(this, "Running task: tag=%s", taskParams.getTag());

        GcmController gcmController = GcmController.getInstance(this);

        switch (taskParams.getTag()) {
            case GcmController.TAG_REG_GOOGLE:
                // A false result returns RESULT_RESCHEDULE, so GcmNetworkManager retries the stage
                // later.
                return gcmController.registerOnGoogle() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;

            case GcmController.TAG_REG_TFG:
                return gcmController.registerOnTfg() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;

            default:
                // An unknown tag is reported as a failure and is not retried.
                return GcmNetworkManager.RESULT_FAILURE;
        }
    }
}
