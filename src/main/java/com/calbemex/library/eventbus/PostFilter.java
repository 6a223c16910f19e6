package com.calbemex.library.eventbus;

/**
 * Decides, per subscription, whether a posted event is delivered to it.
 */
public interface PostFilter {
    boolean accept(Event event, Object scope, ThreadMode threadMode);
}
