package com.eldatec.libs.billing;

/**
 * Asked for the player id that travels in the developer payload of each purchase request.
 */
public interface CustomPlayerIdProvider {
    String onCustomPlayerIdRequested();
}
