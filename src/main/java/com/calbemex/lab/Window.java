/*
 * Fragment that hosts one window's tree of frames and keeps every frame's lifecycle in step with
 * its own. Each lifecycle callback sets mStatus and runs moveToState on frameRootParent, which
 * passes resume, pause and detach down the tree. Frames opened later are driven straight to the
 * current mStatus, so a frame opened while resumed is attached, given a view, added to its parent
 * and resumed in one call. Operations by id look frames up from frameRootParent, and most refuse
 * the root and drawer ids through checkId. The window's strings are also kept in the argument
 * bundle so a recreated fragment can read them back in onAttach.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.L;

/**
 * Fragment holding a tree of frames. mStatus runs through the frame statuses (INITIALIZING, then
 * ATTACHED once created, VIEW_CREATED, RESUMED), and moveToState brings each frame to the same one.
 */
public class Window extends Fragment {

    private static final String TAG = "Window";

    public static final String ROOT_FRAME_ID = "root";

    /**
     * Starts at VIEW_CREATED, so it is never attached and only resume, pause and detach reach it.
     * Every frame opened without a parent is placed under it.
     */
    @SuppressWarnings("PackageVisibleField")
    FrameRootParent frameRootParent = new FrameRootParent();

    /**
     * Set by newInstance or setWindowManager. It is not in the argument bundle, so a fragment
     * recreated from its arguments has no manager until setWindowManager is called.
     */
    private WindowManager wm;

    /**
     * Found in onViewCreated before the root frame is opened, since FrameRootParent.onAddFrame
     * adds the root frame's view here.
     */
    private FrameLayout frameContainer;

    private String typeName;
    private String windowId;
    private String name;
    private String uri;
    private String extInfo;
    private DrawerManager drawerManager;

    /**
     * Kept across onCreateView calls so the same hierarchy is returned, and cleared in onDestroy.
     * installDrawer also casts it to DrawerLayout.
     */
    private ViewGroup view;

    private LABActivity labActivity;

    private Frame rootFrame;
    /**
     * Target of canGoBack and goBack. closeFrame resets it to rootFrame when the closed frame is
     * this frame or one of its ancestors.
     */
    private Frame focusFrame;

    // 0:初始化 1:已创建 2:View已创建 3:已resume
    private int mStatus = Frame.INITIALIZING;

    /**
     * Fields are set directly for immediate use and also copied into the arguments, because a
     * fragment the system recreates gets only its arguments. onAttach reads them back when
     * typeName is still null.
     */
    public static Window newInstance(WindowManager wm, String typeName, String windowId, String name, String uri, String extInfo) {
        Window win = new Window();
        win.wm = wm;
        win.typeName = typeName;
        win.windowId = windowId;
        win.name = name;
        win.uri = uri;
        win.extInfo = extInfo;
        Bundle args = new Bundle();
        args.putString("typeName", typeName);
        args.putString("windowId", windowId);
        args.putString("name", name);
        args.putString("uri", uri);
        args.putString("extInfo", extInfo);
        win.setArguments(args);
        return win;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a LABActivity. createFrame takes the web view recycler from it, so
        // no frame can be created before onAttach.
        labActivity = (LABActivity) getActivity();
        // A null typeName marks an instance not built by newInstance, whose values must come from
        // the Bundle.
        if (typeName == null) {
            Bundle args = getArguments();
            if (args != null) {
                typeName = args.getString("typeName");
                windowId = args.getString("windowId");
                name = args.getString("name");
                uri = args.getString("uri");
                extInfo = args.getString("extInfo");
            }
        }
    }

    void setWindowManager(WindowManager wm) {
        this.wm = wm;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = Frame.ATTACHED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and then reused. This keeps the existing frame views when the
        // fragment view is created again.
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.window, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatus = Frame.VIEW_CREATED;

        frameContainer = (FrameLayout) view.findViewById(R.id.frame_container);
        FramePositionParams rootFramePositionParams = new FramePositionParams(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // mStatus is VIEW_CREATED here, so the root frame is attached, gets its view and is added
        // to frameContainer. It reaches RESUMED in onResume. A recreated view is the kept one, which
        // already holds the root frame.
        if (frameRootParent.findFrameById(ROOT_FRAME_ID) == null) {
            // openFrameInternal is called directly because openFrame's checkId refuses
            // ROOT_FRAME_ID. Both rootFrame and focusFrame start at this frame.
            focusFrame = rootFrame = openFrameInternal(null, typeName, ROOT_FRAME_ID, ROOT_FRAME_ID, uri, rootFramePositionParams, null, extInfo, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatus = Frame.RESUMED;
        // FrameRootParent goes from VIEW_CREATED to RESUMED and dispatches resume. onPause brings it
        // back to VIEW_CREATED with dispatchPause, and onDestroy to INITIALIZING with dispatchDetach.
        moveToState(frameRootParent, null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        L.i(TAG, "onHiddenChanged hidden=", hidden, " isResumed=", isResumed());
        if (hidden) {
            frameRootParent.dispatchHidden(isResumed());
        } else {
            frameRootParent.dispatchShown(isResumed());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        L.i(TAG, "onPause()");
        mStatus = Frame.VIEW_CREATED;
        moveToState(frameRootParent, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.i(TAG, "onDestroy()");
        // The drawer is torn down before the frame tree is detached. Dropping view makes the next
        // onCreateView inflate a fresh layout.
        mStatus = Frame.INITIALIZING;
        if (drawerManager != null) {
            drawerManager.onDestroy();
            drawerManager = null;
        }
        moveToState(frameRootParent, null);
        view = null;
    }

    public WindowManager getWindowManager() {
        return wm;
    }

    public String getWindowId() {
        return windowId;
    }

    public String getWindowUri() {
        return uri;
    }

    public boolean canGoBack() {
        // Only the focused frame's history is consulted, not the other frames in the tree.
        return focusFrame != null && focusFrame.canGoBack();
    }

    public void goBack() {
        if (focusFrame != null) {
            focusFrame.goBack();
        }
    }

    public Frame createFrame(String typeName, String frameId, String name, String uri, Frame.CallbackInterface callbackInterface, String extInfo) {
        // Builds an unattached frame that is not yet placed anywhere. labActivity must already be
        // set by onAttach.
        return FrameHelper.createFrame(labActivity.getWebViewFrameRecycler(), typeName, frameId, name, uri, callbackInterface, extInfo);
    }

    public Frame createFrame(FrameEntry layout) {
        return createFrame(layout.typeName, layout.id, layout.name, layout.uri, null, layout.extInfo);
    }

    public Frame openFrame(Frame parent, String typeName, String frameId, String name, String uri, FramePositionParams params, Frame.CallbackInterface callbackInterface, String extInfo, boolean hidden) {
        // checkId rejects a null id, the root id and drawer ids. Here that throws, while the other
        // operations only log and return.
        if (!checkId(frameId)) {
            throw new RuntimeException("id:" + frameId + " 不可用");
        }
        Frame frame = frameRootParent.findFrameById(frameId);
        // A duplicate id returns the existing frame unchanged, and the given type, uri, params and
        // visibility are ignored.
        if (frame != null) {
            L.e(TAG, "openFrame 已存在相同id的frame id=", frameId);
        } else {
            frame = openFrameInternal(parent, typeName, frameId, name, uri, params, callbackInterface, extInfo, hidden);
        }
        return frame;
    }

    private Frame openFrameInternal(Frame parent, String typeName, String frameId, String name, String uri, FramePositionParams params, Frame.CallbackInterface callbackInterface, String extInfo, boolean hidden) {
        long start = SystemClock.elapsedRealtime();
        Frame frame = createFrame(typeName, frameId, name, uri, callbackInterface, extInfo);
        // Must be set before moveToState, which reads framePositionParams when it adds the frame
        // to its parent.
        frame.framePositionParams = params;
        // Visibility is set before the state change, so the frame already has it when it is
        // attached and resumed.
        frame.setVisible(!hidden);
        // The frame is driven to the window's current mStatus. While RESUMED it is attached, gets
        // its view, is added to the parent and is resumed. While only ATTACHED, it is just
        // attached.
        moveToState(frame, parent == null ? frameRootParent : parent);
        if (Config.DEBUG) {
            L.i(TAG, "openFrameInternal time=", SystemClock.elapsedRealtime() - start, " id=", frameId, " uri=", uri);
        }
        return frame;
    }

    public void closeFrame(String frameId) {
        if (!checkId(frameId)) {
            L.e(TAG, "closeFrame frame id:", frameId, " 不能关闭");
            return;
        }
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "closeFrame frame id:", frameId, " 不存在!");
            return;
        }
        if (focusFrame != null) {
            // Checks whether the focused frame lies inside the subtree being closed, so focus
            // never points at a detached frame.
            if (frame.findFrameById(focusFrame.getId()) != null) {
                focusFrame = rootFrame;
            }
        }
        // Moving to INITIALIZING pauses a resumed frame, removes it from its parent and detaches it.
        detachFrame(frame, frame.getParent());
    }

    public void resizeFrame(String frameId, FramePositionParams params) {
        if (!checkId(frameId)) {
            L.e(TAG, "resizeFrame frame id:", frameId, " 不能resize");
            return;
        }
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "resizeFrame frame id:", frameId, " 不存在!");
            return;
        }
        // Layout changes are left to the parent frame, which owns the child's placement.
        frame.getParent().resizeFrame(frame, params);
    }

    public void showFrame(String frameId) {
        if (!checkId(frameId)) {
            L.e(TAG, "showFrame frame id:", frameId, " 不能show");
            return;
        }
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "showFrame frame id:", frameId, " 不存在!");
            return;
        }
        // Nothing happens if the frame is already visible. Shown is dispatched only while the
        // window is resumed; otherwise only the flag changes.
        if (!frame.isVisible()) {
            frame.setVisible(true);
            if (isResumed()) {
                frame.dispatchShown(true);
            }
        }
    }

    public void hideFrame(String frameId) {
        if (!checkId(frameId)) {
            L.e(TAG, "hideFrame frame id:", frameId, " 不能hideFrame");
            return;
        }
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "hideFrame frame id:", frameId, " 不存在!");
            return;
        }
        // Mirrors showFrame: the flag always changes, but hidden is dispatched only while the
        // window is resumed.
        if (frame.isVisible()) {
            frame.setVisible(false);
            if (isResumed()) {
                frame.dispatchHidden(true);
            }
        }
    }

    public void setFocusFrame(String frameId) {
        // There is no checkId here, so the root and drawer frames can also take focus.
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame != null) {
            focusFrame = frame;
        } else {
            L.w(TAG, "setFocusFrame frame == null");
        }
    }

    /**
     * Moves the frame to INITIALIZING whatever the window's own status is.
     */
    public void detachFrame(FrameParent frame, FrameParent parent) {
        moveToState(Frame.INITIALIZING, frame, parent);
    }

    public void moveToState(FrameParent frameParent, FrameParent parent) {
        // Uses the window's own status as the target, so a frame added later catches up to the
        // window.
        moveToState(mStatus, frameParent, parent);
    }

    /**
     * Raises or lowers parent to status by falling through the steps. Going up, INITIALIZING
     * attaches, passing ATTACHED creates the view and adds it to parentParent, and passing
     * VIEW_CREATED resumes. Going down, leaving RESUMED pauses, and going below ATTACHED removes it
     * from parentParent and detaches it. A parent already RESUMED going up, or INITIALIZING going
     * down, is left alone. A null parentParent skips add and remove.
     */
    void moveToState(int status, FrameParent parent, FrameParent parentParent) {
        // Example: a new frame at INITIALIZING moving to RESUMED is attached, gets
        // performCreateView and addFrame, then breaks out and is resumed by the check after the
        // switch.
        if (status > parent.mStatus) {
            // 状态升高
            switch (parent.mStatus) {
                case Frame.INITIALIZING:
                    parent.attach(this); //attach
                    // fall through
                case Frame.ATTACHED:
                    // With ATTACHED as the target, only the attach step runs.
                    if (status > Frame.ATTACHED) {
                        parent.performCreateView(); //创建View
                        if (parentParent != null) {
                            parentParent.addFrame((Frame) parent, ((Frame) parent).framePositionParams);
                        }
                    }
                    break;
                case Frame.VIEW_CREATED:
                    break;
                default:
                    // A RESUMED frame cannot go higher, so nothing is done.
                    return;
            }
            if (status > Frame.VIEW_CREATED) {
                parent.dispatchResume();
            }
        } else if (status < parent.mStatus) {
            // Going down, only a RESUMED frame needs the pause. ATTACHED and VIEW_CREATED go
            // straight to the detach check below.
            switch (parent.mStatus) {
                case Frame.ATTACHED:
                case Frame.VIEW_CREATED:
                    break;
                case Frame.RESUMED:
                    if (status < Frame.RESUMED) {
                        parent.dispatchPause();
                    }
                    break;
                default:
                    // INITIALIZING cannot go lower, so nothing is done.
                    return;
            }
            // Only the INITIALIZING target removes and detaches. Calls with a non-null
            // parentParent must pass a Frame, because of the casts.
            if (status < Frame.ATTACHED) {
                if (parentParent != null) {
                    parentParent.removeFrame((Frame) parent);
                }
                parent.dispatchDetach();
            }
        }
    }

    /**
     * 直接初始化 并且attach的快捷方法
     */
    public Frame createAndAttachFrame(FrameEntry layout) {
        // Only attaches the frame. It gets no view and no parent, so the caller must place it.
        Frame frame = createFrame(layout.typeName, layout.id, layout.name, layout.uri, null, layout.extInfo);
        frame.attach(this);
        return frame;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> 抽屉菜单

    public void installDrawer(String leftFrameType, String leftFrameUri, float leftFrameWidth,
                              String rightFrameType, String rightFrameUri, float rightFrameWidth,
                              String tag) {
        L.i(TAG, "installDrawer() called with lType = [", leftFrameType, "], lUri = [", leftFrameUri,
                "], lWidth = [", leftFrameWidth, "], rType = [", rightFrameType, "], rUri = [", rightFrameUri,
                "], rWidth = [", rightFrameWidth, "], tag = [", tag, "]");
        // Only one drawer may be installed at a time.
        if (drawerManager != null) {
            L.e(TAG, "installDrawer 菜单已存在!");
            return;
        }
        // INITIALIZING means before onCreate or after onDestroy.
        if (mStatus == Frame.INITIALIZING) {
            L.e(TAG, "installDrawer mStatus == Frame.INITIALIZING");
            return;
        }
        // Requires the root of R.layout.window to be a DrawerLayout, and view to be already
        // inflated.
        drawerManager = new DrawerManager(this, (DrawerLayout) view, leftFrameType,
                leftFrameUri, leftFrameWidth, rightFrameType, rightFrameUri,
                rightFrameWidth, tag);
    }

    public void uninstallDrawer() {
        L.i(TAG, "uninstallDrawer");
        if (drawerManager == null) {
            L.e(TAG, "uninstallDrawer 未安装!");
            return;
        }
        if (mStatus == Frame.INITIALIZING) {
            L.e(TAG, "uninstallDrawer mStatus == Frame.INITIALIZING");
            return;
        }
        // The drawer is uninstalled from the window before its own teardown runs.
        drawerManager.uninstall(this);
        drawerManager.onDestroy();
        drawerManager = null;
    }

    public void evaluateFrameScript(String frameId, String script) {
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "evaluateFrameScript frame id:", frameId, " 不存在!");
            return;
        }
        // Native frames have no web view to run scripts in. Any other frame is assumed to be a
        // WebViewFrame.
        if (frame.isNativeFrame()) {
            L.w(TAG, "evaluateFrameScript 目标为NativeFrame 不能执行js!");
            return;
        }
        ((WebViewFrame) frame).evaluateJavascript(script);
    }

    public void frameExecute(String frameId, String methodName, String argsJson) {
        Frame frame = frameRootParent.findFrameById(frameId);
        if (frame == null) {
            L.w(TAG, "frameExecute frame id:", frameId, " 不存在!");
            return;
        }
        // Unlike the open, close, show, hide and resize operations, there is no checkId here, so
        // the root frame can also be targeted.
        frame.execute(methodName, argsJson);
    }

    public static boolean checkId(String id) {
        // Null, ROOT_FRAME_ID and any id DrawerManager claims are refused.
        return id != null && !Window.ROOT_FRAME_ID.equals(id) && !DrawerManager.isDrawerFrameId(id);
    }

    class FrameRootParent extends FrameParent {

        FrameRootParent() {
            mStatus = Frame.VIEW_CREATED;
        }

        /**
         * root frame直接加到FrameLayout中
         */
        @Override
        protected void onAddFrame(Frame frame, FramePositionParams params) {
            // Frames opened without a parent are all children of frameRootParent, but only the
            // root frame's view is put into frameContainer here.
            if (ROOT_FRAME_ID.equals(frame.getId())) {
                FrameLayout.LayoutParams layoutParams = params.createFrameLayoutParams();
                frameContainer.addView(frame.getView(), layoutParams);
            }
        }

        @Override
        protected void onRemoveFrame(Frame frame) {
            // Removal takes the view out of whatever view it sits in, whichever frame it is.
            frame.removeViewFromParent();
        }
    }

    @Override
    public String toString() {
        return "Window{" +
                "windowId=" + windowId +
                '}';
    }
}
