package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * The app's analytics system, handed in by the caller.
 */
public interface AnalyticsManager {
    void sendEvent(String name);

    void sendEvent(String name, Map<String, String> params);
}
