package com.eldatec.libs.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Listeners are called in registration order until one handles the
 * event. Safe to use from any thread.
 */
public class EventManager {
    private static final EventManager instance = new EventManager();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventManager get() {
        return instance;
    }

    public void register(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes every listener of the given class.
     */
    public void unregister(Class<? extends EventListener> listenerClass) {
        for (EventListener listener : listeners) {
            if (listener.getClass() == listenerClass) {
                listeners.remove(listener);
            }
        }
    }

    public void fire(Object event) {
        for (EventListener listener : listeners) {
            if (listener.onEventReceived(event)) {
                return;
            }
        }
    }
}
