package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eldatec.libs.core.Logger;

/**
 * Opens the app's launch activity for a notification that targets the main activity, handing
 * on the notification info, then finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            Logger.warn(this, "No launch activity to open");
        } else {
            launchIntent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO,
                    getIntent().getStringExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO));
            startActivity(launchIntent);
        }
        finish();
    }
}
