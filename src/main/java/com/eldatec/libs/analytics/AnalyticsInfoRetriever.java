package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Identifiers and dates that travel with analytics events and server registrations.
 */
public class AnalyticsInfoRetriever {
    private static final String PREFS_NAME = "AnalyticsInfoRetriever";
    private static final String FIRST_INSTALL_ID = "firstInstallId";
    private static final String LAST_ACCESS_DATE = "lastAccessDate";

    /**
     * The last access date of the run before this one, read once per run.
     */
    private static String lastAccessDate;

    /**
     * Made on the first call and kept, so it stays the same for the life of the install.
     */
    public static synchronized String getFirstInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String firstInstallId = prefs.getString(FIRST_INSTALL_ID, null);
        if (firstInstallId == null) {
            firstInstallId = UUID.randomUUID().toString();
            prefs.edit().putString(FIRST_INSTALL_ID, firstInstallId).apply();
        }
        return firstInstallId;
    }

    /**
     * Blocking, so keep it off the main thread. Null when the id can't be had.
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.warn(AnalyticsInfoRetriever.class, "Couldn't get the advertising id", e);
            return null;
        }
    }

    /**
     * When the app was last used before this run, e.g. "2026-12-01 10:00:00" (GMT). The first call
     * of a run records the current time for the next run; with no earlier run it returns now.
     */
    public static synchronized String getLastAccessDate(Context context) {
        if (lastAccessDate == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String now = dateFormat.format(new Date());

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            lastAccessDate = prefs.getString(LAST_ACCESS_DATE, now);
            prefs.edit().putString(LAST_ACCESS_DATE, now).apply();
        }
        return lastAccessDate;
    }
}
