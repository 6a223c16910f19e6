package com.calbemex.library.eventbus;

/**
 * An event is delivered to the subscribers of its type.
 */
public interface Event {
    String getType();
}
