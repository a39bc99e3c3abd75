package com.bellatro.meets.uitls;

import de.greenrobot.event.EventBus;

/**
 * Holds the one bus that every screen registers on and posts to.
 */
public class EventBusManager {

    private static EventBusManager instance;

    private EventBusManager() {
    }

    public static synchronized EventBusManager getInstance() {
        if (instance == null) {
            instance = new EventBusManager();
        }
        return instance;
    }

    public EventBus getGlobalEventBus() {
        return EventBus.getDefault();
    }
}
