package com.eldatec.libs.remoteconfig;

/**
 * The app's remote config, handed in by the caller.
 */
public interface RemoteConfig {
    boolean hasDefaultValue(String key);

    void defineDefaultValue(String key, Object value);

    Object getData(String key);

    void registerListener(UpdateListener listener);
}
