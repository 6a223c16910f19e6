/*
 * Routes events to subscriptions keyed by the event's type string. subscribe, unsubscribe,
 * unregister and post share two maps under the bus's own lock, and callbacks run outside it. Async
 * subscriptions run on the builder's executor; the others run on the main thread, inline when
 * already there and otherwise through a main-looper Handler. post records each event as its type's
 * sticky one before delivery, so a later sticky subscribe replays it until removeStickyEvent
 * clears the type.
 */
package com.calbemex.library.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * A bus of string-typed events. A subscription is a type, a scope and a callback; the last event
 * posted of each type is kept for sticky subscribers until removeStickyEvent.
 */
public class EventBus<E extends Event> {
    private static final String TAG = "EventBus";

    /**
     * Each type's list is copy-on-write, so post can iterate a snapshot after leaving the lock
     * while other threads subscribe or unsubscribe.
     */
    private final Map<String, CopyOnWriteArrayList<Subscription<E>>> subscriptionsByType = new HashMap<>();
    /**
     * Holds one event per type: a later post of the same type overwrites the earlier entry.
     */
    private final Map<String, E> stickyEvents = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executorService;
    private final boolean logNoSubscriberMessages;
    private final boolean sendNoSubscriberEvent;
    private final String noSubscriberEventType;

    private static class Subscription<E extends Event> {
        final Object scope;
        final EventCallback<E> callback;
        final ThreadMode threadMode;

        Subscription(Object scope, EventCallback<E> callback, ThreadMode threadMode) {
            this.scope = scope;
            this.callback = callback;
            this.threadMode = threadMode;
        }
    }

    /**
     * If the builder has no executor, getExecutorService creates a new cached thread pool for this
     * bus.
     */
    public EventBus(EventBusBuilder builder) {
        executorService = builder.getExecutorService();
        logNoSubscriberMessages = builder.logNoSubscriberMessages;
        sendNoSubscriberEvent = builder.sendNoSubscriberEvent;
        noSubscriberEventType = builder.noSubscriberEventType;
    }

    public void subscribe(String type, Object scope, EventCallback<E> callback, ThreadMode threadMode) {
        subscribe(type, scope, callback, threadMode, false);
    }

    /**
     * A sticky subscription gets the last event of its type at once, if one is kept.
     */
    public void subscribe(String type, Object scope, EventCallback<E> callback, ThreadMode threadMode, boolean sticky) {
        Subscription<E> subscription = new Subscription<>(scope, callback, threadMode);
        E stickyEvent;
        synchronized (this) {
            CopyOnWriteArrayList<Subscription<E>> subscriptions = subscriptionsByType.get(type);
            if (subscriptions == null) {
                subscriptions = new CopyOnWriteArrayList<>();
                subscriptionsByType.put(type, subscriptions);
            }
            subscriptions.add(subscription);
            // The sticky event is read under the same lock as the add, then delivered after the
            // lock is released, so the callback does not run while the bus is locked.
            stickyEvent = sticky ? stickyEvents.get(type) : null;
        }
        if (stickyEvent != null) {
            deliver(subscription, stickyEvent);
        }
    }

    public synchronized boolean isSubscribed(String type, Object scope, EventCallback<E> callback) {
        List<Subscription<E>> subscriptions = subscriptionsByType.get(type);
        if (subscriptions != null) {
            for (Subscription<E> s : subscriptions) {
                // Matching is by reference for both scope and callback, not by equals, so an equal
                // but distinct callback object is not found.
                if (s.scope == scope && s.callback == callback) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void unsubscribe(String type, Object scope, EventCallback<E> callback) {
        List<Subscription<E>> subscriptions = subscriptionsByType.get(type);
        if (subscriptions != null) {
            // Removing inside the for-each works because a CopyOnWriteArrayList iterator walks a
            // snapshot; every matching entry is removed, duplicates included.
            for (Subscription<E> s : subscriptions) {
                if (s.scope == scope && s.callback == callback) {
                    subscriptions.remove(s);
                }
            }
        }
    }

    /**
     * Drops every subscription whose scope or callback is the object.
     */
    public synchronized void unregister(Object object) {
        for (List<Subscription<E>> subscriptions : subscriptionsByType.values()) {
            for (Subscription<E> s : subscriptions) {
                // An object matches if it was passed as either the scope or the callback, so one
                // call clears an owner's subscriptions across every type.
                if (s.scope == object || s.callback == object) {
                    subscriptions.remove(s);
                }
            }
        }
    }

    public void post(E event) {
        post(event, null);
    }

    /**
     * Keeps the event as its type's sticky one, then delivers it to each subscription the filter
     * accepts.
     */
    public void post(E event, PostFilter filter) {
        List<Subscription<E>> subscriptions;
        synchronized (this) {
            // The event is stored before any subscriber check, so an event with no subscribers is
            // still kept for a later sticky subscribe.
            stickyEvents.put(event.getType(), event);
            subscriptions = subscriptionsByType.get(event.getType());
            // Example: with sendNoSubscriberEvent on and noSubscriberEventType "fallback", posting
            // type "x" with no subscribers delivers that same event to the subscribers of
            // "fallback".
            if ((subscriptions == null || subscriptions.isEmpty()) && sendNoSubscriberEvent && noSubscriberEventType != null) {
                subscriptions = subscriptionsByType.get(noSubscriberEventType);
            }
        }
        // Reached when neither the type nor the fallback type has subscribers; the event stays
        // sticky all the same.
        if (subscriptions == null || subscriptions.isEmpty()) {
            if (logNoSubscriberMessages) {
                Log.d(TAG, "No subscribers registered for event type " + event.getType());
            }
            return;
        }
        for (Subscription<E> s : subscriptions) {
            if (filter == null || filter.accept(event, s.scope, s.threadMode)) {
                deliver(s, event);
            }
        }
    }

    public synchronized void removeStickyEvent(String type) {
        stickyEvents.remove(type);
    }

    private void deliver(final Subscription<E> s, final E event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                s.callback.onEvent(event, s.scope, s.threadMode);
            }
        };
        // Any mode other than Async is treated as main-thread delivery.
        if (s.threadMode == ThreadMode.Async) {
            executorService.execute(runnable);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * A readable dump of the subscriptions and the sticky events.
     */
    public synchronized String debug() {
        StringBuilder sb = new StringBuilder("EventBus subscriptions:\n");
        for (Map.Entry<String, CopyOnWriteArrayList<Subscription<E>>> entry : subscriptionsByType.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(":\n");
            for (Subscription<E> s : entry.getValue()) {
                sb.append("    scope=").append(s.scope).append(" callback=").append(s.callback)
                        .append(" threadMode=").append(s.threadMode).append('\n');
            }
        }
        sb.append("sticky events:\n");
        for (E event : new ArrayList<>(stickyEvents.values())) {
            sb.append("  ").append(event).append('\n');
        }
        return sb.toString();
    }
}
