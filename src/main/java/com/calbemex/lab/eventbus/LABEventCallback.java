/*
 * Narrows the generic event callback to LAB events for the app's event bus.
 */
package com.calbemex.lab.eventbus;

import com.calbemex.library.eventbus.EventCallback;

public interface LABEventCallback extends EventCallback<LABEvent> {
}
