/*
 * Stand-in for Google Play services' GCM network manager (a device service, not served by any
 * registry): the parameters of a task run.
 */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
