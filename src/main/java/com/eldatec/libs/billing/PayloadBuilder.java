package com.eldatec.libs.billing;

import java.util.Map;

/**
 * Asked for the custom values that travel in the developer payload of each purchase request.
 */
public interface PayloadBuilder {
    Map<String, String> onPayloadRequested();
}
