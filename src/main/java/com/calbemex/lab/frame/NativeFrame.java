/*
 * Base class for native frames: it passes every constructor argument unchanged to Frame and makes
 * isNativeFrame return true for all subclasses.
 */
package com.calbemex.lab.frame;

import com.calbemex.lab.Frame;

public abstract class NativeFrame extends Frame {
    public NativeFrame(String typeName, String id, String name, String uri, CallbackInterface callbackInterface,
            String extInfo) {
        super(typeName, id, name, uri, callbackInterface, extInfo);
    }

    @Override
    public boolean isNativeFrame() {
        return true;
    }
}
