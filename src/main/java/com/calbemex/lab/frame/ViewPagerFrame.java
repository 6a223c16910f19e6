/*
 * Shows a pager whose pages are child frames built from a JSON array of frame entries passed as
 * extInfo. The constructor parses the entries and picks the pager type from the name ("static" in
 * any case); onCreateView builds the pager and posts the creation of child frames to the UI
 * thread, and the adapter is set after they exist. pageItems is the list the adapter reads, so
 * changeData and reloadData detach the old children, rebuild the list and notify the adapter. Page
 * scripts reach this frame through ViewPagerFrameJSObj.
 */
package com.calbemex.lab.frame;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FrameEntry;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.jsobjs.ViewPagerFrameJSObj;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;
import com.calbemex.lab.widget.NoScrollViewPager;
import com.calbemex.lab.widget.StaticViewPager;
import com.calbemex.lab.widget.ViewPagerProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerFrame extends NativeFrame {
    private static final String TAG = "ViewPagerFrame";
    private ViewPagerProxy viewPagerProxy;
    private MyAdapter adapter;
    private List<Frame> pageItems = new ArrayList<>();
    private List<FrameEntry> frameEntryList;
    private boolean isStatic;   // static、dynamic
    public ViewPagerFrame(String typeName, String id, String name, String uri, CallbackInterface callbackInterface,
            String extInfo) {
        super(typeName, id, name, uri, callbackInterface, extInfo);
        frameEntryList = parseData(extInfo);
        isStatic = "static".equalsIgnoreCase(name);
        L.i(TAG, "ViewPagerFrame isStatic=", isStatic);
    }

    /**
     * Returns null instead of throwing when extInfo is not a valid JSON array, because every
     * exception is caught; initItems then creates no pages and never sets the adapter.
     */
    private List<FrameEntry> parseData(String extInfo) {
        List<FrameEntry> frameEntryList = null;

        try {
            frameEntryList = parseAndSetDefaultId(new JSONArray(extInfo));
        } catch (Exception e) {
            L.e(TAG, e, "parseData extInfo=", extInfo);
        }

        return frameEntryList;
    }

    /**
     * Entries without an id get one made from this frame's id and their index: a frame "main" with
     * two entries lacking ids gives main_page0 and main_page1. Ids given in the JSON are kept as
     * they are.
     */
    private List<FrameEntry> parseAndSetDefaultId(JSONArray jsonArray) throws JSONException {
        List<FrameEntry> frameEntryList = FrameEntry.from(jsonArray);
        for (int i = 0; i < frameEntryList.size(); ++i) {
            if (frameEntryList.get(i).id == null) {
                frameEntryList.get(i).id = getId() + "_page" + i;
            }
        }

        return frameEntryList;
    }

    @Override
    protected void onAttach(Window window) {
        super.onAttach(window);
        L.i(TAG, "onAttach");
    }

    @Override
    public View onCreateView() {
        L.i(TAG, "onCreateView");

        adapter = new MyAdapter();

        // The static pager is used only on KitKat (API 19) or newer; dynamic mode and older
        // devices get a NoScrollViewPager.
        if(isStatic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            viewPagerProxy = new ViewPagerProxy(new StaticViewPager(getActivity()));
        } else {
            final NoScrollViewPager noScrollViewPager = new NoScrollViewPager(getActivity());
            // The pager keeps up to 32 pages on each side of the current one, so for typical page
            // counts every child view stays instantiated while switching.
            noScrollViewPager.setOffscreenPageLimit(32);
            noScrollViewPager.setNoScroll(true);      // 禁止手动左右滑动
            viewPagerProxy = new ViewPagerProxy(noScrollViewPager);
        }

        // Runs after onCreateView has returned, so the frame may be detached by then; initItems
        // checks for that.
        UiThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                initItems();
            }
        });
        return viewPagerProxy.getView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i(TAG, "onPause");

    }

    @Override
    protected void onDetach() {
        super.onDetach();
        L.i(TAG, "onDetach");

        // Clearing the adapter makes the pager destroy its current items, which removes the child
        // views from the container.
        if (viewPagerProxy != null) {
            viewPagerProxy.setAdapter(null);
        }
    }

    /**
     * Child views are added by MyAdapter.instantiateItem, so nothing happens here.
     */
    @Override
    protected void onAddFrame(Frame childFrame, FramePositionParams framePositionParams) {
    }

    @Override
    protected void onRemoveFrame(Frame childFrame) {
        if (viewPagerProxy != null) {
            viewPagerProxy.removeView(childFrame.getView());
        }
    }

    private Frame createFrame(FrameEntry frameEntry) {
        Frame frame = getWindow().createFrame(frameEntry);
        // 为了内部Frame的Resume和NoResume是跟随着ViewPagerFrame的，所以把内部Frame的State和ViewPagerFrame设置成一样
        getWindow().moveToState(frame, this);
        return frame;
    }

    private void initItems() {
        if (isDetached) {
            L.e(TAG, "initItems isDetached");
            return;
        }
        if (frameEntryList != null) {
            for (FrameEntry frameEntry : frameEntryList) {
                pageItems.add(createFrame(frameEntry));
            }
            // The adapter is set only after pageItems is filled, so the pager's first getCount
            // already sees every page.
            viewPagerProxy.setAdapter(adapter);
        }
    }

    @Override
    public Object newJavascriptInterface(LABWebView webView) {
        return new ViewPagerFrameJSObj(this, webView);
    }

    public void setCurrentItem(int position) {
        if(isDetached || viewPagerProxy == null) {
            L.e(TAG, "setCurrentItem isDetached || viewPagerProxy == null");
            return;
        }
        // Scrolling is instant only for a static pager before KitKat, which is the case where a
        // NoScrollViewPager was built.
        boolean smoothScroll = (!isStatic) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        viewPagerProxy.setCurrentItem(position, smoothScroll);
    }

    /**
     * Expects an object such as {"data": [...], "force": true}, where force is false when absent.
     * A missing or malformed data array is logged and the call does nothing.
     */
    public void changeData(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            boolean force = false;
            if (jsonObject.has("force")) {
                force = jsonObject.getBoolean("force");
            }

            changeData(parseAndSetDefaultId(jsonObject.getJSONArray("data")), force);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Acts only when the frame is attached, onCreateView has created the adapter and the new list
     * is non-empty, so an empty list never clears the pager. The new entries replace
     * frameEntryList, so a later reloadData rebuilds these pages.
     */
    public void changeData(List<FrameEntry> frameEntryList, boolean force) {
        if (isDetached) {
            L.e(TAG, "changeData isDetached");
        } else if (adapter == null) {
            L.w(TAG, "changeData adapter == null");
        } else if (frameEntryList == null || frameEntryList.isEmpty()) {
            L.w(TAG, "changeData frameEntryList == null || frameEntryList.isEmpty()");
        } else {
            this.frameEntryList = frameEntryList;

            // detach旧的frame
            for (Frame frame : pageItems) {
                getWindow().detachFrame(frame, ViewPagerFrame.this);
            }

            pageItems.clear();
            for (FrameEntry frameEntry : frameEntryList) {
                pageItems.add(createFrame(frameEntry));
            }

            // getItemPosition returns POSITION_NONE, so the pager destroys every current page view
            // and instantiates the new frames' views.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the child frames from the current entries and jumps to the first page without
     * animation. It does nothing before onCreateView or when extInfo could not be parsed.
     */
    public void reloadData() {
        if(isDetached) {
            return;
        }
        if (frameEntryList == null || viewPagerProxy == null) {
            return;
        }

        for (Frame frame : pageItems) {
            getWindow().detachFrame(frame, ViewPagerFrame.this);
        }

        pageItems.clear();
        for (FrameEntry frameEntry : frameEntryList) {
            pageItems.add(createFrame(frameEntry));
        }

        adapter.notifyDataSetChanged();
        viewPagerProxy.setCurrentItem(0, false);
    }

    /**
     * Each page object is the child frame's own view, so isViewFromObject compares identity.
     * getCount and instantiateItem read pageItems directly, so every change to that list is
     * followed by notifyDataSetChanged.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Frame childFrame = pageItems.get(position);
            View view = childFrame.getView();
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container,
                int position, Object object) {
            container.removeView((View) object);
        }
    }
}
