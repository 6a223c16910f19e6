/*
 * Hosts a nested stack of windows inside a frame. On attach it inflates a layout with a fragment
 * stack view and builds a child WindowManager on it, and on view creation it sets a web view root
 * window loaded from the frame URI. Back navigation and the JavaScript window manager object are
 * delegated to that nested manager, which stays null until onAttach has run.
 */
package com.calbemex.lab.frame;

import android.view.View;

import com.calbemex.lab.Frame;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.R;
import com.calbemex.lab.Window;
import com.calbemex.lab.WindowManager;
import com.calbemex.lab.jsobjs.WindowManagerJSObj;
import com.calbemex.lab.jsobjs.WindowsFrameJSObj;
import com.calbemex.lab.widget.FragmentStackView;

public class WindowsFrame extends NativeFrame {
    private WindowManager wm;
    private Window rootWindow;
    private View rootView;

    public WindowsFrame(String type, String id, String name, String uri, CallbackInterface callback, String extInfo) {
        super(type, id, name, uri, callback, extInfo);
    }

    @Override
    protected void onAttach(Window parentWindow) {
        rootView = parentWindow.getActivity().getLayoutInflater().inflate(R.layout.windows_frame, null);
        // The nested manager hosts its windows in this frame's own fragment stack view, through
        // the parent window's child fragment manager. It links to the parent manager and inherits
        // its base URI.
        wm = new WindowManager(parentWindow.getActivity(), parentWindow.getChildFragmentManager(),
                (FragmentStackView) rootView.findViewById(R.id.fragment_stack_view),
                parentWindow.getWindowManager(),
                parentWindow.getWindowManager().getBaseUri());
    }

    @Override
    public View onCreateView() {
        // The root window gets the fixed id and name "root", and takes this frame's URI and extra
        // info.
        rootWindow = wm.setRoot("WebView", "root", "root", uri, extInfo);
        return rootView;
    }

    public WindowManagerJSObj newWindowManagerJSObj(LABWebView mainWebView) {
        return wm == null ? null : wm.newWindowManagerJSObj(mainWebView); // 有可能在onAttach前被调用
    }

    @Override
    public Object newJavascriptInterface(LABWebView mainWebView) {
        return new WindowsFrameJSObj(this, mainWebView);
    }

    @Override
    public boolean canGoBack() {
        // Both back methods do nothing before onAttach has created the nested manager.
        return wm != null && wm.canGoBack();
    }

    @Override
    public void goBack() {
        if (wm != null) {
            wm.goBack();
        }
    }
}
