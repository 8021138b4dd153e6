/*
 * Mutable settings holder, filled through chained withX methods and read by getters. Each withX
 * assigns a field and returns the same instance. Only remoteEnabled and defaultTitle also have
 * plain setters. Arrays are stored and returned by reference, so editing an array that was passed
 * in or returned changes this config too.
 */
package com.eldatec.libs.notifications;

import java.util.Arrays;

/**
 * The "TFGNotifications" configuration: what is enabled, the GCM settings, the defaults for
 * notifications and the retention notifications. It is stored as JSON in the state.
 */
public class NotificationConfig {
    private boolean enabled;
    private boolean remoteEnabled;
    private boolean showRemoteNotifications;
    private boolean scheduleRetentionNotifications;
    /**
     * Kept as a String, not a number.
     */
    private String gcmProjectNumber;
    private String gcmAppName;
    /**
     * Boxed, so null stands for "no icon given".
     */
    private Integer defaultIcon;
    private String defaultTitle;
    private String retentionTitle;
    /**
     * Nothing in this class ties this array's length to retentionDays, or requires either array to
     * be set.
     */
    private String[] retentionMessages;
    /**
     * One retention notification per entry, that many days after the config is applied.
     */
    private int[] retentionDays;

    /**
     * Calls chain on one object. For example, new
     * NotificationConfig().withEnabled(true).withRetentionDays(1, 3, 7) leaves enabled true and a
     * three-entry days array.
     */
    public NotificationConfig withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public NotificationConfig withRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
        return this;
    }

    public NotificationConfig withShowRemoteNotifications(boolean showRemoteNotifications) {
        this.showRemoteNotifications = showRemoteNotifications;
        return this;
    }

    public NotificationConfig withScheduleRetentionNotifications(boolean scheduleRetentionNotifications) {
        this.scheduleRetentionNotifications = scheduleRetentionNotifications;
        return this;
    }

    public NotificationConfig withGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    public NotificationConfig withGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    public NotificationConfig withDefaultIcon(Integer defaultIcon) {
        this.defaultIcon = defaultIcon;
        return this;
    }

    public NotificationConfig withDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    public NotificationConfig withRetentionTitle(String retentionTitle) {
        this.retentionTitle = retentionTitle;
        return this;
    }

    /**
     * Calling this with no arguments stores an empty array. A config where this is never called
     * keeps null.
     */
    public NotificationConfig withRetentionMessages(String... retentionMessages) {
        this.retentionMessages = retentionMessages;
        return this;
    }

    public NotificationConfig withRetentionDays(int... retentionDays) {
        this.retentionDays = retentionDays;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    /**
     * Unlike withRemoteEnabled, this returns nothing, so it cannot be chained. It writes the same
     * field.
     */
    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public boolean shouldShowRemoteNotifications() {
        return showRemoteNotifications;
    }

    public boolean shouldScheduleRetentionNotifications() {
        return scheduleRetentionNotifications;
    }

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public String getGcmAppName() {
        return gcmAppName;
    }

    /**
     * May return null when no icon was given.
     */
    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * Writes the same field as withDefaultTitle, without returning the instance.
     */
    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    /**
     * Returns the stored array itself, which may be null.
     */
    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    /**
     * Returns the stored array itself, which may be null. Each entry is a count of days.
     */
    public int[] getRetentionDays() {
        return retentionDays;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as "null" and otherwise lists each element, so this
        // works on an unfilled config.
        return "NotificationConfig[enabled=" + enabled +
                ", remoteEnabled=" + remoteEnabled +
                ", showRemoteNotifications=" + showRemoteNotifications +
                ", scheduleRetentionNotifications=" + scheduleRetentionNotifications +
                ", gcmProjectNumber='" + gcmProjectNumber + '\'' +
                ", gcmAppName='" + gcmAppName + '\'' +
                ", defaultIcon=" + defaultIcon +
                ", defaultTitle='" + defaultTitle + '\'' +
                ", retentionTitle='" + retentionTitle + '\'' +
                ", retentionMessages=" + Arrays.toString(retentionMessages) +
                ", retentionDays=" + Arrays.toString(retentionDays) +
                ']';
    }
}
