package com.eldatec.libs.core;

public interface EventListener {
    /**
     * @return true when the event is handled, so no later listener receives it
     */
    boolean onEventReceived(Object event);
}
