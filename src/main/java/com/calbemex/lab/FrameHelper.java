/*
 * Creates frames by type name. A registry maps type names to NativeFrame subclasses, and any type
 * that is not registered falls back to a WebViewFrame. Native frames are built by reflection
 * through a six-argument constructor. Web frames come from the recycler when one is given, or are
 * constructed fresh. The registry is a static map, so a registration lasts for the whole process.
 */
package com.calbemex.lab;

import com.calbemex.lab.frame.NativeFrame;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.L;

import java.util.HashMap;

public class FrameHelper {
    private static final String TAG = "FrameHelper";

    public static Frame createFrame(
            WebViewFrameRecycler recycler,
            String typeName,
            String id,
            String name,
            String uri,
            Frame.CallbackInterface callback,
            String extInfo) {
        // A registered native type whose construction fails also returns null here, so it too
        // falls back to a web frame with the same uri.
        Frame frame = createNativeFrame(typeName, id, name, uri, callback, extInfo);
        if (frame == null) {
            frame = createWebViewFrame(recycler, id, name, uri, callback, extInfo);
        }
        return frame;
    }

    public static WebViewFrame createWebViewFrame(
            WebViewFrameRecycler recycler,
            String id,
            String name,
            String uri,
            Frame.CallbackInterface callback,
            String extInfo) {

        WebViewFrame frame;
        // The caller's type name is not used; every web frame carries "WebViewFrame".
        String typeName = "WebViewFrame";
        if (recycler != null) {
            // A recycled frame has its fields refilled by initData, while a new one receives them
            // in its constructor.
            frame = recycler.obtainWebViewFrame();
            frame.initData(typeName, id, name, uri, callback, extInfo);
        } else {
            frame = new WebViewFrame(typeName, id, name, uri, callback, extInfo);
        }
        return frame;
    }


    /**
     * Registering a type name again replaces the earlier class.
     */
    private static HashMap<String, Class<? extends NativeFrame>> nativeFrameClasses = new HashMap<String, Class<? extends NativeFrame>>();

    /**
     * 创建一个本地 Frame
     */
    public static NativeFrame createNativeFrame(
            String typeName,
            String id,
            String name,
            String uri,
            Frame.CallbackInterface callback,
            String extInfo) {

        Class<? extends NativeFrame> clazz = nativeFrameClasses.get(typeName);

        if (clazz == null) {
            return null;
        }

        try {
            // The subclass needs a public constructor taking (String, String, String, String,
            // CallbackInterface, String), since getConstructor finds only public ones. A missing
            // constructor, an abstract class or a throwing constructor is logged and yields null.
            return clazz.getConstructor(String.class, String.class, String.class, String.class, Frame.CallbackInterface.class, String.class)
                    .newInstance(typeName, id, name, uri, callback, extInfo);
        } catch (Exception e) {
            L.e(TAG, "createNativeFrame", e);
        }
        return null;
    }

    /**
     * 注册本地 Frame
     */
    public static void registerNativeFrame(String typeName, Class<? extends NativeFrame> clazz) {
        nativeFrameClasses.put(typeName, clazz);
    }

    public static boolean isRegisteredNativeFrame(String typeName) {
        return nativeFrameClasses.containsKey(typeName);
    }
}
