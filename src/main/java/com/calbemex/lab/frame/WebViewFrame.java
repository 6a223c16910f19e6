/*
 * Hosts one web page as a frame. It inflates a layout holding a web view and a progress wheel,
 * attaches web view and chrome clients plus five JavaScript bridge objects, and loads either a
 * template fetched by TemplatesManager or the frame URI directly. Page callbacks and bridge calls
 * drive one shared loading state (isPageLoadingShow, loadingCount and two delayed runnables) and
 * an error layout with a retry button. Events the page posts go onto the shared event bus, and
 * subscribed events come back through onEvent into the page. onCreateView must run before
 * onViewCreated, which loads the data, and recycle tears down the bridges and hands the instance
 * to the activity's recycler for reuse through initData.
 */
package com.calbemex.lab.frame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calbemex.lab.Config;
import com.calbemex.lab.Frame;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.JavaScriptHelper;
import com.calbemex.lab.LABActivity;
import com.calbemex.lab.LABWebChromeClient;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.LABWebViewClient;
import com.calbemex.lab.PtrManager;
import com.calbemex.lab.R;
import com.calbemex.lab.Window;
import com.calbemex.lab.eventbus.EventBusJSInterface;
import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.eventbus.LABEventCallback;
import com.calbemex.lab.jsobjs.FrameManagerJSObj;
import com.calbemex.lab.jsobjs.WebViewFrameJSObj;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.TemplatesManager;
import com.calbemex.lab.util.UiThreadHelper;
import com.calbemex.library.eventbus.Event;
import com.calbemex.library.eventbus.PostFilter;
import com.calbemex.library.eventbus.ThreadMode;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class WebViewFrame extends Frame implements LABEventCallback {
    private static final String TAG = "WebViewFrame";
    private LABWebView webView;//webView
    private LABEventBus eventBus = LABEventBus.getInstance();
    /**
     * Used by webViewPost so that an event the page posts is not echoed back into the same page
     * through onEvent.
     */
    private PostFilter postFilter = new PostFilter() {
        @Override
        public boolean accept(Event event, Object scope, ThreadMode threadMode) {
            return scope != WebViewFrame.this;//不发送给自己
        }
    };

    private LABWebChromeClient labWebChromeClient;
    private FrameLayout fixedFrameContainer;
    private TemplatesManager.LoadTemplateCall loadTemplateCall;
    /**
     * Cleared on attach and on view creation. The first doUpdateVisitedHistory after that clears
     * history and sets it, and until then canGoBack and goBack refuse to navigate.
     */
    private boolean isFirstLoadCompleted;
    private View progressWheel;
    private ViewGroup rootView;
    private PtrManager ptrManager;
    private View errorMsgLayout;
    /**
     * True from showPageLoading until hidePageLoading or forceHideLoading, which keeps page loads
     * to at most one pending or counted show at a time.
     */
    private boolean isPageLoadingShow;
    /**
     * Outstanding showLoading calls. The wheel hides only when hideLoading brings this to zero or
     * below, and it is then clamped to 0.
     */
    private int loadingCount;
    private LABActivity labActivity;

    public WebViewFrame() {
    }

    public WebViewFrame(String type, String id, String name, String uri, CallbackInterface callback, String extInfo) {
        super(type, id, name, uri, callback, extInfo);
    }

    @Override
    protected void onAttach(Window window) {
        super.onAttach(window);
        labActivity = (LABActivity) window.getActivity();
        isFirstLoadCompleted = false;
        L.i(TAG, "onAttach id=", id);
    }


    @Override
    public View onCreateView() {
        L.i(TAG, "onCreateView uri=", uri, " id=", id);
        // The root view is inflated once and kept, so a recycled instance reuses the same web
        // view, while initWebView still reattaches clients and bridges on every call.
        if (rootView == null) {
            rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.webview_frame, null);
            // The progress wheel is taken by position, as the second child of the layout root.
            progressWheel = rootView.getChildAt(1);
            webView = (LABWebView) rootView.findViewById(R.id.lab_web_view);
        }
        initWebView();
        return rootView;
    }

    @Override
    protected void onViewCreated(View view) {
        isFirstLoadCompleted = false;
        // The history flag is reset first, so the first history entry of this load is cleared
        // again.
        loadData();
    }


    /**
     * This must run after onCreateView has found the web view and after onAttach has set
     * labActivity, because the chrome client and the GlobalJSObj bridge both use it.
     */
    private void initWebView() {
        webView.init(this);
        webView.setWebViewClient(new LABWebViewClient(getActivity()) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.i(TAG, "shouldOverrideUrlLoading id=", id, " url=", url);
                // Any navigation drops every loading count at once, including counts raised by
                // async calls from the page being left.
                forceHideLoading();
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // URLs that TemplatesManager reports as carrying template info are skipped here,
                // because loadData decides the page loading for those itself.
                if (!isPageLoadingShow && !TemplatesManager.haveTemplateInfoParam(url)) {
                    showPageLoading();
                }
                // Starting a new page clears any error layout left over from an earlier failure.
                hideErrorMsgLayout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                hidePageLoading();
                if (ptrManager != null) {
                    // Resets the pull-to-refresh manager, if one was installed, after each
                    // finished page.
                    ptrManager.reset();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showErrorMsgLayout();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                L.i(TAG, "doUpdateVisitedHistory url=", url, " isReload=", isReload, " isFirstLoadCompleted=", isFirstLoadCompleted);
                // Only the first history update after a load clears history, so back navigation
                // cannot go past the page the frame opened with.
                if (!isFirstLoadCompleted) {
                    view.clearHistory();
                    isFirstLoadCompleted = true;
                }
            }
        });

        labWebChromeClient = new LABWebChromeClient(labActivity, webView) {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The loading state is dropped before the page fully finishes, once progress
                // passes 81 of 100. onPageFinished hides it again, but hidePageLoading then does
                // nothing because isPageLoadingShow is already false.
                if (newProgress > 81) {
                    hidePageLoading();
                }
            }

        };
        webView.setWebChromeClient(labWebChromeClient);
        initWebViewSettings();
        addJavascriptInterface();
    }

    private void initWebViewSettings() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Scale 0 leaves the initial zoom to the WebView default.
        webView.setInitialScale(0);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Debug builds load without the cache, while release builds use the default cache mode.
        settings.setCacheMode(Config.DEBUG ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        // A failure here is only printed, so the settings below are still applied.
        try {
            settings.setSavePassword(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        settings.setSaveFormData(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
    }

    /**
     * Registers five bridges under fixed names. removeJavascriptInterface removes the same five
     * names when the frame is recycled, so the two lists must stay in step.
     */
    private void addJavascriptInterface() {
        webView.addJavascriptInterface(new EventBusJSInterface(this), "__EventBus");
        webView.addJavascriptInterface(labActivity.newGlobalJSObj(webView), "GlobalJSObj");
        webView.addJavascriptInterface(window.getWindowManager().newWindowManagerJSObj(webView), "WindowMgrJSObj");
        webView.addJavascriptInterface(new FrameManagerJSObj(this, webView), "FrameMgrJSObj");
        webView.addJavascriptInterface(new WebViewFrameJSObj(this, webView), "__Frame");
    }

    private void removeJavascriptInterface() {
        webView.removeJavascriptInterface("__EventBus");
        webView.removeJavascriptInterface("GlobalJSObj");
        webView.removeJavascriptInterface("WindowMgrJSObj");
        webView.removeJavascriptInterface("FrameMgrJSObj");
        webView.removeJavascriptInterface("__Frame");
    }

    private void loadData() {
        L.i(TAG, "loadData uri=", uri);
        if (webView == null) {
            // Reaching here before onCreateView has inflated the view is treated as a hard error.
            throw new IllegalStateException("webView == null");
        }
        TemplatesManager.TemplateInfo templateInfo = TemplatesManager.parseTemplateInfo(uri);
        if (templateInfo.useTemplate) {
            // On the template path the page loading is raised only when remote templates are
            // enabled.
            if (Config.isLoadRemoteTpl())
                showPageLoading();
            // The returned call is kept so that onDetach can cancel a fetch that is still running.
            loadTemplateCall = TemplatesManager.getInstance().loadTemplate(templateInfo.templateName, new TemplatesManager.LoadTemplateCallback() {

                @Override
                public void onComplete(String data) {
                    if (Config.DEBUG) {
                        if (data == null) {
                            L.w(TAG, "LoadTemplateCallback onComplete data == null");
                        } else {
                            L.i(TAG, "LoadTemplateCallback onComplete data = [...]");
                        }
                    }
                    // Cleared before anything else, so that onDetach never cancels a call that has
                    // already completed.
                    loadTemplateCall = null;
                    if (isDetached) {
                        L.w(TAG, "LoadTemplateCallback onComplete isDetached");
                        // 加载完成的時候這個frame已經被detach, 不需要再刷新了
                        return;
                    }

                    if (data != null) {
                        // The frame URI serves as both the base URL and the history URL, so
                        // relative links in the template resolve against it.
                        webView.loadDataWithBaseURL(uri, data, null, "UTF-8", uri);
                    } else {
                        // On failure the loading state is dropped and the error layout with its
                        // retry button is shown.
                        hidePageLoading();
                        showErrorMsgLayout();
                        Toast.makeText(getActivity(), "加载模板失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showPageLoading();
            L.w(TAG, "loadData 不使用模板 uri=", uri);
            webView.loadUrl(uri);
        }
    }

    @Override
    protected void onAddFrame(Frame frame, FramePositionParams positionParams) {
        L.i(TAG, "onAddFrame() called with frame = ", frame, ", positionParams = ", positionParams);
        // A fixed position places the child in the fixed container, outside the scrolling page; any
        // other value adds it inside the web view so it scrolls with the content.
        if (positionParams.position == FramePositionParams.POSITION_FIXED) {
            // The fixed container is looked up on the first fixed child and then cached.
            // onResizeFrame compares each child's parent against this field.
            if (fixedFrameContainer == null) {
                fixedFrameContainer = (FrameLayout) rootView.findViewById(R.id.fixed_frame_container);
            }
            fixedFrameContainer.addView(frame.getView(), positionParams.createFrameLayoutParams());
        } else {
            webView.addView(frame.getView(), positionParams.createLABWebViewLayoutParams());
        }
        // Once a child is placed, the page loading is ended.
        hidePageLoading();
    }

    @Override
    protected void onRemoveFrame(Frame frame) {
        // The view is removed from whichever container holds it, so this works for fixed and
        // scrolling children alike. A view that is null or has no parent is skipped.
        View frameView = frame.getView();
        if (frameView != null) {
            ViewGroup parent = (ViewGroup) frameView.getParent();
            if (parent != null) {
                parent.removeView(frameView);
            }
        }
    }

    @Override
    protected void onResizeFrame(Frame frame, FramePositionParams newParams, @Nullable FramePositionParams oldParams) {
        // If no fixed child was ever added, fixedFrameContainer is null and every child gets web
        // view layout params.
        View view = frame.getView();
        // A fixed frame sits in the FrameLayout container, the others in the web view.
        view.setLayoutParams(view.getParent() == fixedFrameContainer ? newParams.createFrameLayoutParams() : newParams.createLABWebViewLayoutParams());
    }

    /**
     * 网页的加载状态
     */
    private Runnable showLoadingDelayRunnable = new Runnable() {
        @Override
        public void run() {
            showLoading();
        }
    };

    private void showPageLoading() {
        if (!isPageLoadingShow) {
            // The show is delayed 25 ms, so a page that finishes within that window never shows
            // the wheel, because hidePageLoading removes the pending runnable.
            UiThreadHelper.postDelayedOnUiThread(showLoadingDelayRunnable, 25);
            isPageLoadingShow = true;
        }
    }

    private void hidePageLoading() {
        // hideLoading is called even if the delayed show never ran. loadingCount then goes below
        // zero and is clamped back to 0 there.
        if (isPageLoadingShow) {
            UiThreadHelper.removeCallbacks(showLoadingDelayRunnable);
            isPageLoadingShow = false;
            hideLoading();
        }
    }

    private Runnable timeoutHideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            forceHideLoading();
        }
    };

    /**
     * Drops every outstanding show at once, a pending delayed one included. Used on navigation,
     * reload, detach and the 30 s timeout.
     */
    private void forceHideLoading() {
        loadingCount = 0;
        if (progressWheel.getVisibility() != View.GONE) {
            progressWheel.setVisibility(View.GONE);
        }
        // The flag is cleared as well, so the next page start can raise the page loading again.
        isPageLoadingShow = false;
        UiThreadHelper.removeCallbacks(showLoadingDelayRunnable);
        UiThreadHelper.removeCallbacks(timeoutHideLoadingRunnable);
    }

    /**
     * 异步消息状态
     */
    public void showLoading() {
        // Each call adds one to the count and restarts the timeout, so the wheel disappears 30 s
        // after the most recent show even if the matching hides never arrive.
        loadingCount++;
        if (progressWheel.getVisibility() != View.VISIBLE) {
            progressWheel.setVisibility(View.VISIBLE);
        }
        UiThreadHelper.removeCallbacks(timeoutHideLoadingRunnable);
        UiThreadHelper.postDelayedOnUiThread(timeoutHideLoadingRunnable, 30 * 1000);
    }

    public void hideLoading() {
        // For example, two shows followed by one hide leave the count at 1 and the wheel visible.
        // The second hide reaches 0, hides the wheel and cancels the timeout.
        loadingCount--;
        if (loadingCount <= 0) {
            progressWheel.setVisibility(View.GONE);
            loadingCount = 0;
            UiThreadHelper.removeCallbacks(timeoutHideLoadingRunnable);
        }
    }


    private void showErrorMsgLayout() {
        // On the first failure the error layout is inflated and inserted at index 1 of the root
        // layout. Later failures only make it visible again.
        if (errorMsgLayout == null) {
            ViewGroup rootLayout = (ViewGroup) getView();
            errorMsgLayout = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.layout_net_error, rootLayout, false);
            errorMsgLayout.findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry goes through reload, which clears the loading state and then chooses
                    // between the web view's reload and loadData.
                    reload();
                }
            });
            rootLayout.addView(errorMsgLayout, 1);
        } else {
            if (errorMsgLayout.getVisibility() != View.VISIBLE)  {
                errorMsgLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideErrorMsgLayout() {
        if (errorMsgLayout != null && errorMsgLayout.getVisibility() != View.GONE) {
            errorMsgLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Object newJavascriptInterface(LABWebView webView) {
        return new WebViewFrameJSObj(this, webView);
    }

    @Override
    public void reload() {
        if (webView != null) {
            forceHideLoading();
            String currUrl = webView.getUrl();
            L.i(TAG, "reload url=", currUrl);
            // The web view's own reload is used only when it has moved to a URL other than the
            // frame URI and has history. Otherwise, for example with an empty URL after a failed
            // first load, loadData starts over from the URI, template path included.
            if (!TextUtils.isEmpty(currUrl) && !currUrl.equals(uri) && webView.canGoBack()) {
                webView.reload();
            } else {
                loadData();
            }
        }
    }

    @Override
    public boolean canGoBack() {
        // Back navigation is refused until the first history update has cleared history.
        return isFirstLoadCompleted && webView != null && webView.canGoBack();
    }

    @Override
    public void goBack() {
        if (webView != null && isFirstLoadCompleted) {
            webView.goBack();
        }
    }

    @Override
    protected void onResume() { // 对应webView.onResume()
        L.i(TAG, "onResume id=", id);
        // WebView.onResume and onPause exist from API 11, hence the version check, which onPause
        // repeats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    @Override
    protected void onShown(boolean resumed) { // 对应JS {show: fn}
        L.i(TAG, "onShown id=", id);
        if (webView != null) {
            // Fires the page's show handler by running a javascript: URL on the $.lab.labWindow
            // object, and onHidden does the same for hide.
            webView.loadUrl("javascript:$.lab.labWindow.trigger('show');");
        }
    }

    @Override
    protected void onHidden(boolean resumed) { // 对应JS {hide: fn}
        L.i(TAG, "onHidden id=", id);
        if (webView != null) {
            webView.loadUrl("javascript:$.lab.labWindow.trigger('hide');");
        }
    }

    @Override
    protected void onPause() { // 对应webView.onPause()
        L.i(TAG, "onPause id=", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onDetach() {
        L.i(TAG, "onDetach id=", id);
        super.onDetach();
        webView.stopLoading();
        webView.reset();
        labWebChromeClient.onDestroy();
        // Unregistering stops onEvent deliveries, and cancelling the template call keeps its
        // callback from loading into the torn-down web view.
        eventBus.unregister(this);
        if (loadTemplateCall != null) {
            loadTemplateCall.cancel();
            loadTemplateCall = null;
        }
        forceHideLoading();
        hideErrorMsgLayout();
        if (ptrManager != null) {
            ptrManager.onDestroy();
            ptrManager = null;
        }
    }

    public LABWebView getWebView() {
        return webView;
    }

    @Override
    public boolean isNativeFrame() {
        return false;
    }

    public void evaluateJavascript(String jsText) {
        // After detach the script is dropped, so a frame that is gone receives no JavaScript.
        if (webView == null || isDetached) {
            L.w(TAG, "evaluateJavascript webView == null || isDetached");
            return;
        }
        webView.evaluateJavascript(jsText);
    }

    public void webViewSubscribe(String type, boolean sticky) {
        if (type == null) {
            L.e(TAG, "webViewSubscribe eventType == null frame=", this);
            return;
        }
        // A type already subscribed by this frame is not subscribed twice, so each event reaches
        // the page once.
        if (eventBus.isSubscribed(type, this, this)) {
            L.w(TAG, "webViewSubscribe eventType=", type, " 已经订阅 frame=", this);
            return;
        }
        // Events are delivered on the main thread, which onEvent needs in order to touch the web
        // view.
        eventBus.subscribe(type, this, this, ThreadMode.MainThread, sticky);
    }

    public void webViewUnsubscribe(String type) {
        if (type == null) {
            L.w(TAG, "webViewSubscribe eventType == null");
            return;
        }
        eventBus.unsubscribe(type, this, this);
    }

    public void webViewPost(String type, String rawArgs) {
        L.i(TAG, "webViewPost() eventType = ", type, ", rawArgs = ", rawArgs, " frame=", this);
        if (type == null) {
            L.e(TAG, "webViewPost eventType == null");
            return;
        }
        // The arguments arrive encoded from the page and are decoded into an event, whose type is
        // then set from the separate argument.
        LABEvent event = LABEvent.fromEncodedStr(rawArgs);
        event.setType(type);
        eventBus.post(event, postFilter);
    }

    @Override
    public void onEvent(LABEvent event, Object scope, ThreadMode threadMode) {
        L.i(TAG, "onEvent() event = ", event, ", threadMode = ", threadMode, " frame=", this);
        if (webView == null || isDetached) {
            L.w(TAG, "onEvent webView == null || isDetached");
            return;
        }
        JavaScriptHelper.eventBusEventToWebView(webView, event);
    }

    public PtrManager getPtrManager() {
        return ptrManager;
    }

    public void installPtr(int topType, int bottomType, int distance) {
        // Installing is allowed once and not after detach. onDetach destroys the manager and
        // clears it.
        if (ptrManager != null) {
            L.e(TAG, "installPtr 已安装ptr! id=", id);
            return;
        }
        if (isDetached) {
            L.e(TAG, "installPtr isDetached id=", id);
            return;
        }

        ptrManager = new PtrManager(webView, (PtrFrameLayout) getView().findViewById(R.id.ptr_frame_layout));
        ptrManager.installPtr(topType, bottomType, distance);
    }

    public boolean isPtrInstalled() {
        return ptrManager != null && ptrManager.isInstalled();
    }

    /**
     * Fills the same fields as the six-argument constructor, so a recycled instance can take a new
     * frame description while keeping its inflated view.
     */
    public void initData(String type, String id, String name, String uri, CallbackInterface callback, String extInfo) {
        this.typeName = type;
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.callback = callback;
        this.extInfo = extInfo;
    }

    @Override
    protected void recycle() {
        L.v(TAG, "recycle " + toString());
        resetForRecycle();
        // Bridges and clients are detached only if a view was ever created. After that the
        // instance goes to the activity's recycler and drops its activity reference.
        if (rootView != null) {
            removeJavascriptInterface();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            labWebChromeClient = null;
        }
        labActivity.getWebViewFrameRecycler().recycleWebViewFrame(this);
        labActivity = null;
    }
}
