/*
 * Base node of the frame tree. A Frame holds descriptive strings, an owning Window, a parent,
 * position params and one View. It moves through the status codes kept in FrameParent. The order
 * of calls is attach to a Window, then performCreateView, which asks the subclass for its view.
 * detach clears the view, the window and the position and marks the frame detached. Visibility is
 * held as a flag, so it can be set before the view exists and is applied when the view is made.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.util.L;

import org.json.JSONObject;

/**
 * 所有 Frame 的基类,包括本地 Frame 和 Web Frame。
 * <p>
 * 每个 Frame 都包含一个 View，这个 View 来自 js 或者 native。Frame 可以包括 addFrame 方法加载其
 * 它子 Frame，添加子 Frame 时可以设置相应的位置参数。
 * <p>
 * 每个 Frame 都有一个 id，用于索引。
 */
public abstract class Frame extends FrameParent {
    private static final String TAG = "Frame";

    /**
     * Values stored in mStatus; attach, performCreateView and dispatchResume raise it,
     * dispatchPause drops it back to VIEW_CREATED and detach to INITIALIZING.
     */
    public static final int INITIALIZING = 0;
    public static final int ATTACHED = 1;
    public static final int VIEW_CREATED = 2;
    public static final int RESUMED = 3;

    /**
     * 父亲节点
     */
    protected FrameParent parent;

    protected Window window;
    /**
     * 位置参数
     */
    protected FramePositionParams framePositionParams;

    /**
     * Set to false by attach and to true by detach.
     */
    protected boolean isDetached;

    /**
     * 是否为本地 Frame
     */
    public abstract boolean isNativeFrame();

    protected String typeName;
    protected String id;
    protected String name;
    protected String uri;
    protected CallbackInterface callback;
    protected String extInfo;

    /**
     * Null before performCreateView and again after detach.
     */
    View view;

    public Frame() {
    }

    public Frame(String typeName, String id, String name, String uri, CallbackInterface callback, String extInfo) {
        this.typeName = typeName;
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.callback = callback;
        this.extInfo = extInfo;
    }

    /**
     * A second attach without a detach in between throws, since window is still set. The window
     * field is set before onAttach runs, so the hook can already use getWindow and getActivity.
     */
    @CallSuper
    public final void attach(Window win) {
        if (window != null) {
            throw new IllegalStateException("window != null");
        } else {
            super.attach(win);
        }
        this.window = win;
        isDetached = false;

        onAttach(win);
    }

    /**
     * 被放到某一个Window上时调用，每个 Frame 同时只对应一个 Window。
     */
    protected void onAttach(Window win) {
    }

    protected abstract View onCreateView();

    /**
     * View 被创建
     */
    protected void onViewCreated(View v) {

    }

    @CallSuper
    public final void performCreateView() {
        if (window == null) {
            throw new IllegalStateException("window == null");
        }

        if (view != null) {
            L.e(TAG, "performCreateView view != null!");
        }

        if (view == null) {
            view = onCreateView();
            onViewCreated(view);
        }

        // A frame hidden before its view exists starts INVISIBLE, whereas setVisible(false) later
        // uses GONE. A visible one shows even when its view is a kept one that was hidden.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        super.performCreateView();
    }

    @CallSuper
    protected final void detach() {
        onDetach();

        framePositionParams = null;
        view = null;
        window = null;

        isDetached = true;

        super.detach();
    }

    /**
     * 当前Frame从Frame树中删除时调用，在该方法中需释放自身占用的资源。
     */
    protected void onDetach() {
    }

    /**
     * Delegates to the window, so it throws NullPointerException while the frame is not attached.
     */
    public Activity getActivity() {
        return window.getActivity();
    }

    public Context getApplicationContext() {
        return LABApplication.getInstance();
    }

    public Window getWindow() {
        return window;
    }

    /**
     * 是否是 window 的直接孩子
     */
    public boolean isWindowChild() {
        return parent != null && !(parent instanceof Frame);
    }

    public View getView() {
        return view;
    }

    public String getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUri() {
        return uri;
    }

    public FrameParent getParent() {
        return parent;
    }

    /**
     * Decodes the encoded string with LABEvent.fromEncodedStr and forwards the result to the
     * LABParams overload, which does nothing unless overridden.
     */
    public void execute(String action, String params) {
        execute(action, LABEvent.fromEncodedStr(params));
    }

    public void execute(String action, LABParams params) {

    }

    public interface CallbackInterface {
        void execute(JSONObject data, int keep);
    }

    /**
     * 当有新的子Frame被添加时调用
     */
    @CallSuper
    protected void onAddFrame(Frame frame, FramePositionParams framePositionParams) {
        L.e(TAG, "onAddFrame not supported!");
    }

    @CallSuper
    protected void onRemoveFrame(Frame frame) {
        L.e(TAG, "onRemoveFrame not supported!");
    }

    public FramePositionParams getFramePositionParams() {
        return framePositionParams;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The flag is stored even without a view. Hiding an existing view uses GONE, so it takes no
     * layout space.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean visible = true;


    /**
     * Only unlinks the view from its ViewGroup; the frame keeps its view reference.
     */
    protected void removeViewFromParent() {
        if (view != null) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }
    }

    @CallSuper
    public Object newJavascriptInterface(LABWebView labWebView) {
        return null;
    }

    public void reload() {
    }

    public boolean canGoBack() {
        return false;
    }

    public void goBack() {

    }

    /**
     * Clears only the descriptive fields. Window and view are cleared by detach, and the visible
     * flag is reset by neither, so a hidden frame stays hidden until setVisible is called.
     */
    protected void resetForRecycle() {
        this.typeName = null;
        this.id = null;
        this.name = null;
        this.uri = null;
        this.callback = null;
        this.extInfo = null;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "window=" + window +
                ", parent=" + (parent == null ? "null" : parent.getClass().getSimpleName()) +
                ", typeName='" + typeName + '\'' +
                ", id='" + id + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
