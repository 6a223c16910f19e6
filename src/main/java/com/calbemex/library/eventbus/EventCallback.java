/*
 * Receives a delivered event with its subscription's scope and thread mode.
 */
package com.calbemex.library.eventbus;

public interface EventCallback<E extends Event> {
    void onEvent(E event, Object scope, ThreadMode threadMode);
}
