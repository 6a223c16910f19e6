/*
 * Runs a chat screen whose messages come as JSON objects from extInfo or from JavaScript calls,
 * and whose send button posts the typed text on the event bus. The constructor only parses the
 * data, and onCreateView fills the list once the adapter exists. Later initialize calls replace
 * the messages, and add calls prepend, append or reset them. Scrolling to the top of an
 * overflowing list posts a refresh event and sets isRefreshing. A later add whose type is not
 * append clears that flag. Rows whose sid matches my_id are drawn with the right-hand layout, and
 * all other rows with the left-hand one.
 */
package com.calbemex.hym.frame.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbemex.hym.R;
import com.calbemex.lab.Frame;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.frame.NativeFrame;
import com.calbemex.lab.util.KeyBoardUtils;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.PicassoProvider;
import com.calbemex.lab.util.UiThreadHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFrame extends NativeFrame implements View.OnClickListener {
    private static final String TAG = "ChatFrame";
    /**
     * These are the values of add's type argument. Prepend puts older messages above the current
     * ones, append adds at the end, and reset replaces the whole list.
     */
    private static final int TYPE_PREPEND = 0;
    private static final int TYPE_APPEND = 1;
    private static final int TYPE_RESET = -1;
    private List<JSONObject> chatData = new ArrayList<>();
    private ChatAdapter adapter;
    private ListView listView;
    private EditText chatInputView;
    /**
     * Set when a refresh event is posted, which keeps one request pending at a time while the user
     * stays at the top.
     */
    private boolean isRefreshing;
    private String myId = "";
    private JSONObject dataObj;
    private String myAvatar;

    public ChatFrame(String typeName, String id, String name, String uri, Frame.CallbackInterface callback, String extInfo) {
        super(typeName, id, name, uri, callback, extInfo);
        // At this point listView is still null, so this only stores dataObj, myId and myAvatar,
        // and onCreateView applies chat_list later.
        if (!TextUtils.isEmpty(extInfo)) {
            initChatData(extInfo);
        }
    }

    @Override
    protected View onCreateView() {
        View frameView = LayoutInflater.from(getActivity()).inflate(R.layout.frame_chat, null);
        listView = (ListView) frameView.findViewById(R.id.chat_list);
        chatInputView = (EditText) frameView.findViewById(R.id.chat_input);
        chatInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the input jumps to the newest message. Returning false lets the EditText
                // still take focus and open the keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int selection = listView.getCount() - 1;
                    if (selection >= 0) {
                        listView.setSelection(selection);
                    }
                }
                return false;
            }
        });
        frameView.findViewById(R.id.send_btn).setOnClickListener(this);
        //点击空白处收起键盘
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    KeyBoardUtils.closeKeyboard(chatInputView);
                }
                // Returning false leaves scrolling and item handling to the list.
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the first row is at the top. canScrollVertically(1) is true only if
                // rows extend below the screen, so a short chat that fits on one screen never asks
                // for older messages.
                if (!isRefreshing && firstVisibleItem < 1 && visibleItemCount > 0 && visibleItemCount <= totalItemCount) {
                    if (listView.canScrollVertically(1)) {
                        L.i(TAG, "onScrolled top refresh");
                        isRefreshing = true;
                        LABEvent labEvent = LABEvent.emptyEvent();
                        labEvent.setType("hym.chat.refresh");
                        LABEventBus.getInstance().post(labEvent);
                    }
                }
            }
        });

        adapter = new ChatAdapter();
        listView.setAdapter(adapter);
        // Applies data parsed in the constructor, before the list and adapter existed.
        if (dataObj != null) {
            setChatData(dataObj.optJSONArray("chat_list"), TYPE_RESET);
        }

        framePositionParams.position = FramePositionParams.POSITION_FIXED;
        return frameView;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.send_btn) {
            sendMsg();
        }
    }


    /**
     * 设置聊天数据
     *
     * @param data 新的聊天数据
     */
    private void initChatData(String data) {
        L.i(TAG, "initChatData data=", data);
        try {
            dataObj = new JSONObject(data);
            myId = dataObj.optString("my_id", "");
            // A missing my_avatar gives "", which the rows show as the default avatar.
            myAvatar = dataObj.optString("my_avatar");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        L.i(TAG, "initChatData myId=", myId, " myAvatar=", myAvatar);
        // The list is only reset once the view exists; before that, onCreateView does it from
        // dataObj. A parse failure returns above and keeps the previous dataObj, myId and
        // myAvatar.
        if (listView != null) {
            setChatData(dataObj.optJSONArray("chat_list"), TYPE_RESET);
        }
    }

    private void setChatData(JSONArray jsonArray, final int type) {
        L.i(TAG, "setChatData jsonArray=", jsonArray, " type=", type);
        if (jsonArray != null) {
            List<JSONObject> list = new ArrayList<>();
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    list.add(jsonObject);
                }
            }
            // An empty or all-invalid array changes nothing, except that a reset with [] clears
            // the old messages.
            if (!list.isEmpty() || type == TYPE_RESET) {
                if (type == TYPE_RESET) {
                    // A reset takes the filtered list itself as the backing list.
                    chatData = list;
                } else {
                    if (chatData == null) {
                        chatData = new ArrayList<>();
                    }
                    if (type == TYPE_PREPEND) {
                        chatData.addAll(0, list);
                    } else {
                        chatData.addAll(list);
                    }
                }
                adapter.notifyDataSetChanged();
                if (type == TYPE_PREPEND) {
                    // Keeps the reader's place after older messages go on top. With row 0 visible
                    // and 10 messages prepended, the selection moves to row 10, which is the
                    // message that was at the top before.
                    listView.setSelection(listView.getFirstVisiblePosition() + list.size());
                } else {
                    // Append and reset both jump to the newest message.
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        }
    }

    private void sendMsg() {
        // Input that is empty after trimming is ignored and the field keeps its text.
        String msg = chatInputView.getText().toString().trim();
        if (!TextUtils.isEmpty(msg)) {
            chatInputView.setText(null);
            LABEvent labEvent = new LABEvent(msg);
            labEvent.setType("hym.chat.send_msg");
            LABEventBus.getInstance().post(labEvent);

            // The sent text is also shown at once, using the same keys as incoming rows. sid is
            // myId, so getItemViewType draws it on the right side.
            JSONObject msgObj = new JSONObject();
            try {
                msgObj.put("sender_avatar", myAvatar);
                msgObj.put("body", msg);
                msgObj.put("sid", myId);
                chatData.add(msgObj);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object newJavascriptInterface(LABWebView webView) {
        return new ChatJsObj();
    }

    public class ChatJsObj {

        @JavascriptInterface
        public void initialize(final String data) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initChatData(data);
                }
            });
        }

        @JavascriptInterface
        public void add(final String data, final int type) {
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any add other than append counts as the answer to a refresh, so a new
                    // top-of-list refresh may fire again. The flag is cleared even when data is
                    // empty or unparsable.
                    if (type != TYPE_APPEND) {
                        isRefreshing = false;
                    }
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            setChatData(jsonArray, type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private class ChatAdapter extends BaseAdapter {
        public static final int TYPE_LEFT = 0;
        public static final int TYPE_RIGHT = 1;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        @Override
        public int getViewTypeCount() {
            // With two view types the list only hands back a recycled row of the same type, so the
            // layout chosen at inflation in getView stays correct for reuse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = (JSONObject) getItem(position);
            // Rows whose sid equals the user's own id use the right-hand layout, and all others
            // use the left-hand one.
            return myId.equals(item.optString("sid")) ? TYPE_RIGHT : TYPE_LEFT;
        }

        @Override
        public int getCount() {
            return chatData == null ? 0 : chatData.size();
        }

        @Override
        public Object getItem(int position) {
            return chatData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChatViewHolder holder;
            if (convertView == null) {
                int viewType = getItemViewType(position);
                if (viewType == TYPE_LEFT) {
                    convertView = layoutInflater.inflate(R.layout.item_chat_left, parent, false);
                } else {
                    convertView = layoutInflater.inflate(R.layout.item_chat_right, parent, false);
                }
                holder = new ChatViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            JSONObject item = (JSONObject) getItem(position);
            holder.msg.setText(item.optString("body"));
            String avatarUrl = item.optString("sender_avatar");
            // Picasso rejects a blank path but accepts null, for which it shows only the
            // placeholder, so blank URLs are turned into null.
            if (avatarUrl != null) {
                avatarUrl = avatarUrl.trim();
                if (avatarUrl.length() == 0) {
                    avatarUrl = null;
                }
            }
            PicassoProvider.getInstance()
                    .load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .fit()
                    .into(holder.avatar);
            return convertView;
        }
    }

    /**
     * Caches a row's avatar and text views, so recycled rows skip findViewById.
     */
    private static class ChatViewHolder {
        private ImageView avatar;
        private TextView msg;

        public ChatViewHolder(View itemView) {
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            msg = (TextView) itemView.findViewById(R.id.msg);
        }
    }

}
