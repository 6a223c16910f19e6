/*
 * Manages the stack of Window fragments for an activity through a FragmentStackView, plus a side
 * path that adds hidden windows straight through the FragmentManager. setRoot, push and replace
 * resolve the uri against baseUri and, when no id is given, use it as the window id. That id is
 * also the fragment tag used to find windows again. The pop operations keep the root window at
 * index 0, except popAllIncludeRoot. Back navigation first lets the top window go back within its
 * own frames, and only then pops a window.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calbemex.lab.jsobjs.WindowManagerJSObj;
import com.calbemex.lab.util.L;
import com.calbemex.lab.widget.FragmentStackView;

import java.util.Iterator;
import java.util.List;

public class WindowManager {

    private static final String TAG = "WindowManager";

    public static final String ROOT_WINDOW_ID = "root";

    private static final int ANIM_ENTER = R.anim.slide_in_from_right;
    private static final int ANIM_EXIT = R.anim.slide_out_to_left;
    private static final int ANIM_POP_ENTER = R.anim.slide_in_from_left;
    private static final int ANIM_POP_EXIT = R.anim.slide_out_to_right;

    private Activity activity;
    private WindowManager parentWindowManager;
    private FragmentManager fm;
    private FragmentStackView fragmentStackView;
    private String baseUri;

    public WindowManager(Activity activity, FragmentManager fm, FragmentStackView fragmentStackView, WindowManager parentWindowManager, String baseUri) {
        this.activity = activity;
        this.parentWindowManager = parentWindowManager;
        this.fm = fm;
        this.fragmentStackView = fragmentStackView;
        fragmentStackView.setShadow(R.drawable.left_edge_shadow);
        fragmentStackView.setFragmentManager(fm);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            fragmentStackView.setBehindOffsetScale(0);
        }
        this.baseUri = baseUri;
    }

    public Activity getActivity() {
        return activity;
    }

    public WindowManager getParentWindowManager() {
        return parentWindowManager;
    }

    public WindowManagerJSObj newWindowManagerJSObj(LABWebView labWebView) {
        return new WindowManagerJSObj(this, labWebView);
    }

    public Window prepareWindow(String typeName, String windowId, String name, String uri, String extInfo) {
        return Window.newInstance(this, typeName, windowId, name, uri, extInfo);
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public Window setRoot(String typeName, String windowId, String name, String uri, String extInfo) {
        // Only logs the error; the root is pushed anyway, without animation.
        if (fragmentStackView.getStackSize() != 0) { //必须在没有window的条件下
            L.e(TAG, "setRoot fragmentStackView.getStackSize() != 0");
        }
        uri = LABWebView.absolutizeURI(baseUri, uri);
        if (windowId == null) {
            // Defaults the id to the absolute uri, so two windows for the same uri share one id.
            windowId = uri;
        }
        Window win = prepareWindow(typeName, windowId, name, uri, extInfo);
        fragmentStackView.push(win, windowId, false);
        return win;
    }

    public Window push(String typeName, String windowId, String name, String uri, String extInfo) {
        uri = LABWebView.absolutizeURI(baseUri, uri);
        if (windowId == null) {
            windowId = uri;
        }
        // An id already on the stack is not pushed twice. Instead, the stack is popped back to
        // that index with include false, and null is returned instead of a new Window.
        if (windowId != null) {
            int idx = fragmentStackView.getIndexByTag(windowId);
            if (idx >= 0) {
                fragmentStackView.popByIndex(idx, false, true);
                return null;
            }
        }
        Window win = prepareWindow(typeName, windowId, name, uri, extInfo);
        fragmentStackView.push(win, windowId, true);
        return win;
    }

    public Window replace(String typeName, String windowId, String name, String uri, String extInfo) {
        uri = LABWebView.absolutizeURI(baseUri, uri);
        if (windowId == null) {
            windowId = uri;
        }
        Window win = prepareWindow(typeName, windowId, name, uri, extInfo);
        fragmentStackView.replace(win, windowId, true);
        return win;
    }

    public void pop() {
        // The last window is never popped here.
        if (fragmentStackView.getStackSize() > 1) {
            fragmentStackView.pop(true);
        }
    }

    public void pop(String windowId, boolean include) {
        int index = fragmentStackView.getIndexByTag(windowId);
        if (index >= 0) {
            fragmentStackView.popByIndex(index, include, true);
        }
    }

    public void popAll() {
        if (fragmentStackView.getStackSize() > 1) {
            // Index 0 with include false keeps the root window.
            fragmentStackView.popByIndex(0, false, true);
        }
    }

    public void popAllIncludeRoot() {
        // The only pop that includes index 0, and it runs without animation.
        fragmentStackView.popByIndex(0, true, false);
    }

    public void popByIndex(int index, boolean include) {
        //根window的索引是0 不能include
        if (index == 0) {
            include = false;
        }
        fragmentStackView.popByIndex(index, include, true);
    }

    public void popByCount(int count) {
        // Only negative counts do anything. For example, size 5 and count -2 pop from index 3 with
        // include true. A count of -10 gives index -5, which is clamped to 1, so the root stays.
        if (count < 0) {
            int size = fragmentStackView.getStackSize();
            if (size > 0) {
                int index = size + count;
                if (index < 1) { // 不能把root window pop掉
                    index = 1;
                }
                fragmentStackView.popByIndex(index, true, true);
            }
        }
    }

    public Window openHideWindow(String typeName, String windowId, String name, String uri, String extInfo) {
        // Bypasses the stack view. The uri is not resolved against baseUri and the id gets no
        // default, and the window is added to R.id.content and hidden in the same transaction.
        Window win = prepareWindow(typeName, windowId, name, uri, extInfo);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content, win, windowId);
        ft.hide(win);
        ft.commit();
        return win;
    }

    public Window show(String windowId) {
        Window win = (Window) fm.findFragmentByTag(windowId);
        // Only a hidden window is shown. A missing or already visible window is returned as found,
        // possibly null, with no transaction.
        if (win != null && win.isHidden()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.setCustomAnimations(ANIM_ENTER, ANIM_EXIT, ANIM_POP_ENTER, ANIM_POP_EXIT);
            // Hiding and showing share one transaction, so both are committed together.
            hideAll(ft); //先隐藏所有显示中的window
            ft.show(win);
            ft.commit();
        }
        return win;
    }

    public Window hide(String windowId) {
        Window win = (Window) fm.findFragmentByTag(windowId);
        if (win == null) {
            return null;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.setCustomAnimations(ANIM_ENTER, ANIM_EXIT, ANIM_POP_ENTER, ANIM_POP_EXIT);
        ft.hide(win);
        ft.commit();
        return win;
    }

    public void hideAll(FragmentTransaction ft) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                // Only fragments that are added and visible are hidden, so none is hidden twice.
                if (f != null && f.isAdded() && !f.isHidden()) {
                    ft.hide(f);
                }
            }
        }
    }

    public void hideAll() {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        hideAll(ft);
        ft.commit();
    }

    public Window findShowingWindow() {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment f = iterator.next();
                // Returns the first non-null visible fragment in FragmentManager order, assuming
                // every fragment there is a Window.
                if (f != null && !f.isHidden()) {
                    return (Window) f;
                }
            }
        }
        return null;
    }

    public boolean canGoBack() {
        if (fragmentStackView.isInAnimation()) {
            // Reports true during an animation so the back press counts as handled, while goBack
            // ignores it.
            return true;
        } else {
            if (fragmentStackView.getStackSize() > 1) {
                return true;
            } else {
                Window win = (Window) fragmentStackView.peek();
                // With a single window, only that window's focused frame decides.
                return win != null && win.canGoBack();
            }
        }
    }

    public void goBack() {
        if (fragmentStackView.isInAnimation()) {
            return;
        }
        Window win = (Window) fragmentStackView.peek();
        // The window's own frame history is used before a window is popped, and the last window is
        // never popped.
        if (win != null && win.canGoBack()) {
            win.goBack();
        } else {
            if (fragmentStackView.getStackSize() > 1) {
                fragmentStackView.pop();
            }
        }
    }

    public void saveState() {

    }

    public void restoreState() {

    }
}
