package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

/**
 * Builder for the notification manager.
 *
 * <p>Apart from the context, this class allows to specify the analytics manager, the remote
 * config, the user ID, the debug mode and the initial {@link NotificationConfig} to be used
 * by the manager.</p>
 */
public class NotificationManagerBuilder {
    private final Context context;
    private AnalyticsManager analyticsManager;
    private String userId;
    private NotificationConfig defaultConfig;
    private RemoteConfig remoteConfig;
    private boolean debug;

    /**
     * Only the context is checked here. Every other requirement is checked in build.
     */
    public NotificationManagerBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;
    }

    /**
     * Sets the analytics manager to use by the notification module to send its events.
     *
     * @param analyticsManager The analytics manager implementation to use
     * @return The builder instance
     */
    public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * Sets the remote config to use when fetching config data.
     *
     * <p>The manager reads the "TFGNotifications" configuration and listens for its updates.
     * If no default value is defined for that key in the remote config instance given, then
     * the default configuration is defined for it.</p>
     *
     * @param remoteConfig The RemoteConfig instance to use/modify
     * @return The builder instance
     */
    public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    /**
     * Sets the base notification configuration to use.
     *
     * <p>This basic "default configuration" tells the local library some important properties,
     * such as the remote project number to use or the default notification icon. It is used
     * as a fallback when the remote config has no default value for the notifications.</p>
     *
     * @param defaultConfig The default configuration to apply
     * @return The builder instance
     */
    public NotificationManagerBuilder withDefaultConfig(NotificationConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        return this;
    }

    /**
     * Sets the user ID to be registered in the TFG GCM project.
     *
     * <p>This is required if the {@link NotificationConfig#isRemoteEnabled()}
     * property (remote notifications) is set to true in the default config.</p>
     *
     * @param userId The user ID.
     * @return The builder instance
     */
    public NotificationManagerBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Sets the debug mode for GCM messages.
     *
     * @param debug Use debug mode for sending GCM messages?
     * @return The instance builder
     */
    public NotificationManagerBuilder withDebug(boolean debug) {
        // Debug stays false unless it is set here.
        this.debug = debug;
        return this;
    }

    /**
     * Builds and initializes the notification manager.
     *
     * <p>
     *     This process involves a few operations in order to set all the config, as well as
     *     some additional tasks like registering in the GCM system (if remote is enabled).
     *     See {@link NotificationManager#setConfig(NotificationConfig)} for further info.
     * </p>
     *
     * @return The notification manager module instance
     */
    public NotificationManager build() {
        // Analytics, remote config and default config are mandatory. Analytics throws
        // IllegalStateException and the other two throw IllegalArgumentException.
        if (analyticsManager == null) {
            throw new IllegalStateException("Analytics manager cannot be null");
        }

        if (remoteConfig == null) {
            throw new IllegalArgumentException("Remote config cannot be null");
        }

        if (defaultConfig == null) {
            throw new IllegalArgumentException("Default config cannot be null");
        }

        // Check whether remote notifications is enabled
        if (defaultConfig.isRemoteEnabled()) {
            if (TextUtils.isEmpty(defaultConfig.getGcmProjectNumber())) {
                throw new IllegalArgumentException("The GCM project number in the default config "
                        + "must be specified");
            }

            // This uses the userId given to the builder, not a field of the config.
            if (TextUtils.isEmpty(userId)) {
                throw new IllegalArgumentException("The TFG user ID in the default config must be"
                        + " specified");
            }

            if (TextUtils.isEmpty(defaultConfig.getGcmAppName())) {
                throw new IllegalArgumentException("The TFG app name in the default config must be"
                        + " specified");
            }
        }

        // The constructor registers the singleton, and it processes pending events, clears
        // notifications and applies the config before returning. After this, init throws.
        return new NotificationManager(context, userId, analyticsManager, remoteConfig,
                defaultConfig, debug);
    }
}
