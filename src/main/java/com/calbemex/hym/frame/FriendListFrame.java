/*
 * Shows a friend list with sticky section headers and a letter index, built from a JSON array of
 * sections that arrives as extInfo or later from JavaScript through refresh. setData flattens the
 * sections into one row list plus each section's first-row index and letter, then hands them to
 * the adapter. A letter picked on the index view scrolls to its position. Tapping a row posts that
 * row's JSON object on the event bus. The adapter must exist before setData runs, which is why
 * onCreateView creates it first.
 */
package com.calbemex.hym.frame;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;

import com.calbemex.hym.R;
import com.calbemex.lab.Frame;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.frame.NativeFrame;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendListFrame extends NativeFrame implements AdapterView.OnItemClickListener,
        IndexView.OnWordChangedListener {
    private static final String TAG = "FriendListFrame";
    private StickyListHeadersListView stickyListHeadersListView;
    private FriendListAdapter adapter;
    private IndexView indexView;

    public FriendListFrame(String typeName, String id, String name, String uri, Frame.CallbackInterface callback, String extInfo) {
        super(typeName, id, name, uri, callback, extInfo);
    }

    @Override
    protected View onCreateView() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frame_friend_list, null);
        stickyListHeadersListView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
        stickyListHeadersListView.setVerticalScrollBarEnabled(false);
        stickyListHeadersListView.setOnItemClickListener(this);

        adapter = new FriendListAdapter(getActivity());
        // Filled before setAdapter, so the list's first layout already sees the sections parsed
        // from extInfo.
        setData(extInfo);
        stickyListHeadersListView.setAdapter(adapter);
        indexView = (IndexView) rootView.findViewById(R.id.index_view);
        indexView.setTextSize(18);
        indexView.setTextColor(getActivity().getResources().getColor(R.color.friend_list_text_color));
        indexView.setOnWordChangedListener(this);
        return rootView;
    }

    /**
     * Each section needs a string "group" and may hold a "rows" array of row objects, which are
     * flattened in order. For section A with 2 rows and section B with 3, data holds 5 rows,
     * sectionIndices is [0, 2] and sectionLetters is [A, B].
     */
    private void setData(String friendListDataStr) {
        L.i(TAG, "setData friendListDataStr=", friendListDataStr);
        JSONArray friendListData = null;
        try {
            friendListData = new JSONArray(friendListDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared first, so the list ends up empty rather than keeping the old rows if the text is
        // not a JSON array, the array is empty, or any section fails to parse (for example a
        // missing "group").
        adapter.setData(null, null, null);
        if (friendListData != null) {
            int sectionLen = friendListData.length();
            if (sectionLen > 0) {
                List<JSONObject> data = new ArrayList<>();
                int[] sectionIndices = new int[sectionLen];
                String[] sectionLetters = new String[sectionLen];
                try {
                    for (int i = 0; i < sectionLen; i++) {
                        JSONObject sectionData = friendListData.getJSONObject(i);
                        // Recorded before this section's rows are added, so it is the flat index
                        // of the section's first row. A section without rows shares its index with
                        // the next section.
                        sectionIndices[i] = data.size();
                        sectionLetters[i] = sectionData.getString("group");

                        JSONArray sectionRows = sectionData.optJSONArray("rows");
                        if (sectionRows != null) {
                            int rowLen = sectionRows.length();
                            for (int j = 0; j < rowLen; j++) {
                                data.add(sectionRows.getJSONObject(j));
                            }
                        }
                    }
                    L.i(TAG, "setData data=", data, "\nsectionIndices=", Arrays.toString(sectionIndices), "\nsectionLetters=", Arrays.toString(sectionLetters));
                    adapter.setData(data, sectionIndices, sectionLetters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs on every path, including the cleared ones, so the list redraws after each call.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWordChanged(String word) {
        if (adapter != null) {
            int position = adapter.getLetterPosition(word);
            // Positions outside the adapter's range are ignored, so a letter the adapter cannot
            // place leaves the list where it is.
            if (position >= 0 && position < adapter.getCount()) {
                stickyListHeadersListView.setSelection(position);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            // The raw row object from the input JSON becomes the event payload, and listeners pick
            // this event out by its type string.
            JSONObject item = (JSONObject) adapter.getItem(position);
            LABEvent event = new LABEvent(item);
            event.setType("hym.friend_list_click");
            LABEventBus.getInstance().post(event);
        }

    }

    @Override
    public Object newJavascriptInterface(LABWebView webView) {
        return new FriendListJsObj();
    }

    public class FriendListJsObj {

        @JavascriptInterface
        public void refresh(final String newDataStr) {
            // JavaScript interface methods are called off the UI thread, so the rebuild is posted
            // to it. newDataStr uses the same section format as extInfo.
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setData(newDataStr);
                }
            });

        }
    }

}
