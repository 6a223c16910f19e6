package com.calbemex.lab.eventbus;

import com.calbemex.library.eventbus.EventBus;
import com.calbemex.library.eventbus.EventBusBuilder;

/**
 * The app's one event bus, shared by native code and pages.
 */
public class LABEventBus extends EventBus<LABEvent> {
    private static LABEventBus instance;

    private LABEventBus(EventBusBuilder builder) {
        super(builder);
    }

    public static void installEventBus(EventBusBuilder builder) {
        instance = new LABEventBus(builder);
    }

    public static LABEventBus getInstance() {
        return instance;
    }
}
