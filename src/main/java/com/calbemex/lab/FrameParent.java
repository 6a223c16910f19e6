/*
 * Holds the child list and lifecycle status shared by Frames and by parents that are not Frames.
 * Adding, removing and resizing check the parent links, then call subclass hooks. The dispatch
 * methods walk the tree depth-first and visit children before the node's own hook. findFrameById
 * checks the node and then its descendants in insertion order. dispatchDetach tears down a whole
 * subtree and ends with detach and recycle on each node.
 */
package com.calbemex.lab;

import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.calbemex.lab.util.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FrameParent {
    private static final String TAG = "FrameParent";

    /**
     * The frame is uninitialized. inactive.
     */
    int mStatus = Frame.INITIALIZING;

    /**
     * 所有子 Frame 的列表
     */
    protected List<Frame> children = new ArrayList<Frame>(4);

    /**
     * 在自身及所有子孙 Frame 中查找对应 id 的 Frame.
     */
    public final Frame findFrameById(String frameId) {
        // A null id matches nothing, and a parent that is not a Frame searches only its children.
        // Depth-first order decides duplicates: if child A has a descendant with id "m" and a
        // later child B also has id "m", the one under A is returned.
        if (frameId == null) {
            return null;
        }

        if (this instanceof Frame) {
            if (frameId.equals(((Frame) this).id)) {
                return (Frame) this;
            }
        }

        for (Frame frame : children) {
            Frame result = frame.findFrameTraversal(frameId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Called only on Frame children, so the cast holds; id is non-null because findFrameById has
     * already rejected null.
     */
    protected final Frame findFrameTraversal(String id) {
        Frame thisFrame = (Frame) this;
        if (!id.equals(thisFrame.id)) {
            for (Frame child : children) {
                thisFrame = child.findFrameTraversal(id);
                if (thisFrame != null) {
                    return thisFrame;
                }
            }
            return null;
        } else {
            return thisFrame;
        }
    }

    /**
     * 添加一个子 Frame
     */
    public final void addFrame(Frame frame, FramePositionParams framePositionParams) {
        if (frame == null) {
            throw new NullPointerException("frame == null");
        }

        // A frame must be removed from its old parent before it is added elsewhere, and adding it
        // twice throws. Position params and parent are set before onAddFrame, so the hook can read
        // them.
        if (frame.parent != null) {
            throw new IllegalStateException("frame.parent != null");
        }

        children.add(frame);

        frame.framePositionParams = framePositionParams;
        frame.parent = this;

        onAddFrame(frame, framePositionParams);
    }

    protected abstract void onAddFrame(Frame frame, FramePositionParams framePositionParams);

    public final void removeFrame(Frame frame) {
        if (frame == null) {
            return;
        }

        // A null frame is ignored, but a frame owned by another parent throws. The hook runs after
        // the parent link is cleared.
        if (frame.parent != this) {
            throw new IllegalStateException("frame.parent != this");
        }

        children.remove(frame);
        frame.parent = null;

        onRemoveFrame(frame);
    }

    public final void removeAllFrame() {
        // Children are unlinked and passed to the hook but not detached. The list is cleared only
        // after the loop, so a hook that changes children during it breaks the iteration.
        for (Frame frame : children) {
            frame.parent = null;
            onRemoveFrame(frame);
        }
        children.clear();
    }

    protected abstract void onRemoveFrame(Frame frame);

    /**
     * 重设 child 位置
     */
    public final void resizeFrame(Frame frame, FramePositionParams newPositionParams) {
        if (frame == null) {
            throw new NullPointerException("frame == null");
        }
        if (newPositionParams == null) {
            throw new NullPointerException("newParams == null");
        }
        if (frame.parent != this) {
            throw new IllegalStateException("frame.parent != this");
        }

        FramePositionParams oldPositionParams = frame.framePositionParams;
        // Unchanged params return early without calling onResizeFrame. Old params may be null when
        // the frame was added with none.
        if (newPositionParams.equals(oldPositionParams)) {
            L.i(TAG, "resizeFrame newParams.equals(oldParams");
            return;
        }
        frame.framePositionParams = newPositionParams;

        onResizeFrame(frame, newPositionParams, oldPositionParams);
    }

    protected void onResizeFrame(Frame child, FramePositionParams newParams, @Nullable FramePositionParams oldParams) {
    }

    /**
     * 被放到某一个Window上
     */
    @CallSuper
    public void attach(Window win) {
        mStatus = Frame.ATTACHED;
    }

    /**
     * 生成 View
     */
    @CallSuper
    public void performCreateView() {
        mStatus = Frame.VIEW_CREATED;
    }

    /**
     * 生命周期回调
     */
    protected void onResume() {
    }

    public final void dispatchResume() {
        // Status is set on this node before its children, but the onResume hooks fire children
        // first and this node last.
        mStatus = Frame.RESUMED;
        for (Frame frame : children) {
            frame.dispatchResume();
        }
        onResume();
    }

    protected void onShow(boolean appIsResumed) {
    }

    /**
     * Show and hide dispatches change no status; they only pass appIsResumed down the tree,
     * children before parent.
     */
    public final void dispatchShow(boolean appIsResumed) {
        for (Frame frame : children) {
            frame.dispatchShow(appIsResumed);
        }
        onShow(appIsResumed);
    }

    protected void onShown(boolean appIsResumed) {
    }

    public final void dispatchShown(boolean appIsResumed) {
        for (Frame frame : children) {
            frame.dispatchShown(appIsResumed);
        }
        onShown(appIsResumed);
    }

    protected void onHide(boolean appIsResumed) {
    }

    public final void dispatchHide(boolean appIsResumed) {
        for (Frame frame : children) {
            frame.dispatchHide(appIsResumed);
        }
        onHide(appIsResumed);
    }

    protected void onHidden(boolean appIsResumed) {
    }

    public final void dispatchHidden(boolean appIsResumed) {
        for (Frame frame : children) {
            frame.dispatchHidden(appIsResumed);
        }
        onHidden(appIsResumed);
    }

    protected void onPause() {
    }

    public final void dispatchPause() {
        // Pausing returns the status to VIEW_CREATED, with each child's onPause running before its
        // parent's.
        mStatus = Frame.VIEW_CREATED;
        for (Frame frame : children) {
            frame.dispatchPause();
        }
        onPause();
    }

    @CallSuper
    protected void detach() {
        mStatus = Frame.INITIALIZING;
    }

    @CallSuper
    protected void recycle() {

    }

    public final void dispatchDetach() {
        // Each child is unlinked and handed to onRemoveFrame, then its own subtree is torn down.
        // Descendants therefore detach before this node, which clears its children and runs detach
        // and recycle last. This node's own parent link is left for its parent to clear.
        for (Frame frame : children) {
            frame.parent = null;
            onRemoveFrame(frame);
            frame.dispatchDetach();
        }
        children.clear();

        detach();
        recycle();
    }
}
