/*
 * Collects EventBus options through chained setters; the bus reads the package-private fields
 * directly in its constructor.
 */
package com.calbemex.library.eventbus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventBusBuilder {
    /**
     * Defaults: posts with no subscribers are logged, no fallback type is used, and no executor is
     * set.
     */
    boolean logNoSubscriberMessages = true;
    boolean sendNoSubscriberEvent = false;
    String noSubscriberEventType;
    ExecutorService executorService;

    public EventBusBuilder logNoSubscriberMessages(boolean logNoSubscriberMessages) {
        this.logNoSubscriberMessages = logNoSubscriberMessages;
        return this;
    }

    /**
     * When on, an event that no one subscribes to is handed to the subscribers of
     * noSubscriberEventType.
     */
    public EventBusBuilder sendNoSubscriberEvent(boolean sendNoSubscriberEvent, String noSubscriberEventType) {
        this.sendNoSubscriberEvent = sendNoSubscriberEvent;
        this.noSubscriberEventType = noSubscriberEventType;
        return this;
    }

    public EventBusBuilder executorService(ExecutorService executorService) {
        this.executorService = executorService;
        return this;
    }

    ExecutorService getExecutorService() {
        // Each call made without an executor set creates a new pool, so every EventBus built from
        // this builder gets its own.
        return executorService != null ? executorService : Executors.newCachedThreadPool();
    }
}
