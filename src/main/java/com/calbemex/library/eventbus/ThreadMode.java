package com.calbemex.library.eventbus;

public enum ThreadMode {
    /**
     * Delivered on the main thread: at once when posted there, else through its looper.
     */
    MainThread,
    /**
     * Delivered on the builder's executor.
     */
    Async
}
