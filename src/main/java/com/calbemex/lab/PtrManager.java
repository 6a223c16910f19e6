package com.calbemex.lab;

import android.view.View;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull to refresh on a page. The top edge goes through the PtrFrameLayout around the web view; the
 * bottom edge starts when the page is scrolled to its end. A refresh is told to the page as
 * $.lab.labWindow.trigger('ptr', direction).
 */
public class PtrManager {
    public static final String DIRECTION_TOP = "top";
    public static final String DIRECTION_BOTTOM = "bottom";

    private final LABWebView webView;
    private final PtrFrameLayout ptrFrameLayout;
    private boolean installed;
    private boolean topEnabled;
    private boolean bottomEnabled;
    private boolean bottomRefreshing;

    public PtrManager(LABWebView webView, PtrFrameLayout ptrFrameLayout) {
        this.webView = webView;
        this.ptrFrameLayout = ptrFrameLayout;
    }

    /**
     * A type of 0 turns that edge off; distance is the pull in page units that starts a refresh,
     * 0 keeps the default.
     */
    public void installPtr(int topType, int bottomType, int distance) {
        installed = true;
        topEnabled = topType != 0;
        bottomEnabled = bottomType != 0;
        if (topEnabled) {
            ptrFrameLayout.setEnabled(true);
            final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(webView.getContext());
            ptrFrameLayout.setHeaderView(header);
            ptrFrameLayout.addPtrUIHandler(header);
            // ultra-ptr works the offset out again from the header's height at each measure, so the
            // asked distance is kept there; 0 keeps the default ratio of the header's height.
            final int offsetToRefresh = distance > 0 ? FramePositionParams.dp2px(distance) : 0;
            ptrFrameLayout.setPtrIndicator(new PtrIndicator() {
                @Override
                protected void updateHeight() {
                    super.updateHeight();
                    if (offsetToRefresh > 0) {
                        mOffsetToRefresh = offsetToRefresh;
                    }
                }
            });
            ptrFrameLayout.setPtrHandler(new PtrHandler() {
                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    notifyPage(DIRECTION_TOP);
                }
            });
        }
        if (bottomEnabled) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY > oldScrollY && !webView.canScrollVertically(1)) {
                        startBottomRefresh();
                    }
                }
            });
        }
    }

    public boolean isInstalled() {
        return installed;
    }

    private void startBottomRefresh() {
        if (!bottomRefreshing) {
            bottomRefreshing = true;
            notifyPage(DIRECTION_BOTTOM);
        }
    }

    private void notifyPage(String direction) {
        webView.loadUrl("javascript:$.lab.labWindow.trigger('ptr', '" + direction + "');");
    }

    public void refreshComplete(String direction) {
        if (DIRECTION_TOP.equals(direction)) {
            ptrFrameLayout.refreshComplete();
        } else if (DIRECTION_BOTTOM.equals(direction)) {
            bottomRefreshing = false;
        }
    }

    public void autoRefresh(String direction) {
        if (topEnabled && DIRECTION_TOP.equals(direction)) {
            ptrFrameLayout.autoRefresh();
        } else if (bottomEnabled && DIRECTION_BOTTOM.equals(direction)) {
            startBottomRefresh();
        }
    }

    /**
     * The page finished loading: any refresh under way is over.
     */
    public void reset() {
        refreshComplete(DIRECTION_TOP);
        refreshComplete(DIRECTION_BOTTOM);
    }

    public void onDestroy() {
        reset();
        ptrFrameLayout.setEnabled(false);
        webView.setOnScrollChangeListener(null);
    }
}
