/*
 * Callbacks for the start, end, skip or failure of a config update.
 */
package com.eldatec.libs.remoteconfig;

public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateUnnecessary();

    void onUpdateFailed();
}
