/*
 * Support fragment that hosts one pager page's frame and forwards its own lifecycle to that frame.
 * newInstance puts the window, entry and capture helper into fields, so onCreate depends on it
 * being used. onCreate creates and attaches the frame, and onCreateView builds the frame's view
 * and wraps it in a CachePageItemView. onResume, onPause and onDestroy dispatch resume, pause and
 * detach to the frame.
 */
package com.calbemex.lab.frame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FrameEntry;
import com.calbemex.lab.Window;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.ViewCapture;
import com.calbemex.lab.widget.CachePageItemView;

public class ViewPagerItemFragment extends Fragment {
    private static final String TAG = "ViewPagerItemFragment";
    private Frame frame;
    private Window window;
    private ViewPagerFrame viewPagerFrame;
    private FrameEntry frameEntry;
    CachePageItemView cachePageItemView;
    ViewCapture viewCapture;

    public static ViewPagerItemFragment newInstance(Window window, ViewPagerFrame viewPagerFrame,
            FrameEntry frameEntry, ViewCapture viewCapture) {
        final ViewPagerItemFragment fragment = new ViewPagerItemFragment();
        fragment.window = window;
        fragment.viewPagerFrame = viewPagerFrame;
        fragment.frameEntry = frameEntry;
        fragment.viewCapture = viewCapture;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = window.createAndAttachFrame(frameEntry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        frame.performCreateView();
        View rootView = frame.getView();
        // wrap the frame's view so it can be shown from a captured image
        cachePageItemView = new CachePageItemView(getActivity(), rootView, viewCapture);
        return cachePageItemView;
    }

    @Override
    public void onResume() {
        super.onResume();
        frame.dispatchResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        L.i(TAG, "onHiddenChanged hidden=", hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        frame.dispatchPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This detach matches the createAndAttachFrame call in onCreate, so the frame lives as
        // long as the fragment, not just as long as its view.
        frame.dispatchDetach();
    }

    /**
     * Null until onCreate has run.
     */
    public Frame getFrame() {
        return frame;
    }
}
