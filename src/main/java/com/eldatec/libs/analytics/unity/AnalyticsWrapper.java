package com.eldatec.libs.analytics.unity;

import com.eldatec.libs.analytics.AnalyticsManager;

public class AnalyticsWrapper {
    /**
     * Set by the game's analytics bridge; null until then.
     */
    public static AnalyticsManager instance;
}
