/*
 * Static helpers that read the app's version code from the package manager, plus the default
 * locale's language and country and the default time zone id.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfoRetriever {

    /**
     * Looks up the app's own package name with no flags and returns its integer version code.
     */
    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegionCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getRegionTimezone() {
        return TimeZone.getDefault().getID();
    }
}
