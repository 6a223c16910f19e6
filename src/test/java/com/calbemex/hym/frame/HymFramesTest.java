/*
 * Tests the app's native friend-list and chat frames end to end under Robolectric. open starts
 * MainActivity, takes the FrameMgrJSObj interface from the root web view, subscribes this test to
 * the three event types the frames post, and opens a frame by type name with JSON extra info. Each
 * test then drives the frame's views or its returned JS object. It checks the shown rows through
 * friendRows or chatRows, and the recorded posts.
 */
package com.calbemex.hym.frame;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbemex.hym.MainActivity;
import com.calbemex.hym.R;
import com.calbemex.hym.frame.chat.ChatFrame;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.jsobjs.FrameManagerJSObj;
import com.calbemex.lab.widget.FragmentStackView;
import com.calbemex.library.eventbus.ThreadMode;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's native frames opened from the root page's FrameMgrJSObj as a page would.
 */
@RunWith(RobolectricTestRunner.class)
public class HymFramesTest {
    /**
     * Two groups, A with two rows and B with one, so three rows show, with a header on the first
     * row of each group.
     */
    private static final String FRIENDS = "[{\"group\":\"A\",\"rows\":[{\"name\":\"Ann\"},{\"name\":\"Amy\"}]},"
            + "{\"group\":\"B\",\"rows\":[{\"name\":\"Bob\"}]}]";
    /**
     * my_id is "me", so the message from "you" sits left and the one from "me" sits right.
     */
    private static final String CHAT = "{\"my_id\":\"me\",\"my_avatar\":\"\",\"chat_list\":"
            + "[{\"sid\":\"you\",\"body\":\"hi\"},{\"sid\":\"me\",\"body\":\"hello\"}]}";
    /**
     * Each entry is "type=encodedStr", and tests compare the list's toString, for example
     * [hym.chat.refresh=null].
     */
    private final List<String> posts = new ArrayList<>();
    private MainActivity main;
    private FrameManagerJSObj frameMgr;

    /** Starts the app, opens the frame full size from the root page and records the frames' posts. */
    private Object open(String typeName, String extInfo) {
        // A phone is in touch mode; out of it ListView drops the chat's first scroll to the bottom.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Window root = (Window) ((FragmentStackView) main.findViewById(R.id.fragment_stack_view)).peek();
        LABWebView webView = root.getView().findViewById(R.id.lab_web_view);
        frameMgr = (FrameManagerJSObj) shadowOf(webView).getJavascriptInterface("FrameMgrJSObj");
        for (String type : new String[]{"hym.friend_list_click", "hym.chat.send_msg", "hym.chat.refresh"}) {
            // Subscribed with this test as scope in main-thread mode, so posts made on the UI
            // thread are recorded inline, before the next assertion.
            LABEventBus.getInstance().subscribe(type, this,
                    (event, scope, mode) -> posts.add(event.getType() + "=" + event.getEncodedStr()), ThreadMode.MainThread);
        }
        // Opened under id f1 so later calls such as resize can address it; the returned object is
        // the frame's own JS object.
        Object jsObj = frameMgr.open(typeName, "f1", "f1", "", 0, 0, -1, -1, 0, 0, null, extInfo, false);
        idle();
        return jsObj;
    }

    private static void idle() {
        // Advancing 100 ms of looper time runs the tasks posted within it, such as layout passes
        // and data updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Shown rows as "[header]name", comma separated. */
    private String friendRows() {
        StickyListHeadersListView list = main.findViewById(R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getListChildCount(); i++) {
            // Each list child is a WrapperView; hasHeader marks the first row of a group, whose
            // header text goes in brackets.
            WrapperView row = (WrapperView) list.getListChildAt(i);
            sb.append(i > 0 ? "," : "").append(row.hasHeader() ? "[" + ((TextView) row.getHeader()).getText() + "]" : "")
                    .append(((TextView) row.getItem().findViewById(R.id.name)).getText());
        }
        return sb.toString();
    }

    /** Shown messages as "L:body" or "R:body" by where the avatar sits. */
    private String chatRows() {
        ListView list = main.findViewById(R.id.chat_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView msg = row.findViewById(R.id.msg);
            // The side comes from layout: an avatar left of the message text gives L, otherwise R.
            sb.append(i > 0 ? "," : "").append(row.findViewById(R.id.avatar).getLeft() < msg.getLeft() ? "L:" : "R:")
                    .append(msg.getText());
        }
        return sb.toString();
    }

    /**
     * Builds three groups A, B and C with rows named by letter and index; with rows 10 that puts
     * A0..A9 at positions 0-9, B0 at 10 and C0 at 20.
     */
    private static String sections(int rows) {
        StringBuilder sb = new StringBuilder("[");
        for (String letter : new String[]{"A", "B", "C"}) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"group\":\"").append(letter).append("\",\"rows\":[");
            for (int i = 0; i < rows; i++) {
                sb.append(i > 0 ? "," : "").append("{\"name\":\"").append(letter).append(i).append("\"}");
            }
            sb.append("]}");
        }
        return sb.append("]").toString();
    }

    @Test
    public void friendListLaysOutSectionsUnderTheirHeaders() {
        open("FriendListFrame", FRIENDS);
        assertEquals("[A]Ann,Amy,[B]Bob", friendRows());
    }

    @Test
    public void touchingALetterSelectsItsSection() {
        open("FriendListFrame", sections(10));
        StickyListHeadersListView list = main.findViewById(R.id.list);
        View index = main.findViewById(R.id.index_view);
        for (int letter : new int[]{1, 25}) {
            // Letters share the index's height from A to Z; B starts section 1 and Z has no section.
            float y = index.getHeight() * (letter + 0.5f) / 26;
            // On an index 520 px tall, letter 1 gives y = 520 * 1.5 / 26 = 30, the middle of B's
            // slot; a down then an up taps there.
            index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
            index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
            idle();
            // After both touches the list is expected at position 10 with B0: B jumps there and Z,
            // having no section, leaves it there.
            assertEquals(10, list.getFirstVisiblePosition());
            assertEquals("B0", ((TextView) list.getListChildAt(0).findViewById(R.id.name)).getText().toString());
        }
    }

    @Test
    public void rowClickPostsThatRow() {
        open("FriendListFrame", FRIENDS);
        ListView list = ((StickyListHeadersListView) main.findViewById(R.id.list)).getWrappedList();
        // Position 1 is Amy, the second row of group A, and the post carries that row's JSON.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("[hym.friend_list_click={\"name\":\"Amy\"}]", posts.toString());
    }

    @Test
    public void refreshReplacesTheDataAndBadJsonLeavesItEmpty() {
        FriendListFrame.FriendListJsObj js = (FriendListFrame.FriendListJsObj) open("FriendListFrame", FRIENDS);
        js.refresh("[{\"group\":\"Z\",\"rows\":[{\"name\":\"Zoe\"}]}]");
        idle();
        assertEquals("[Z]Zoe", friendRows());
        // Bad JSON is expected to clear the list rather than keep the Zoe row.
        js.refresh("not json");
        idle();
        assertEquals("", friendRows());
        assertEquals(0, ((StickyListHeadersListView) main.findViewById(R.id.list)).getCount());
    }

    @Test
    public void chatShowsMyMessagesRightAndOthersLeft() {
        open("ChatFrame", CHAT);
        assertEquals("L:hi,R:hello", chatRows());
        // After a resize to 360 by 400, the container's child must be 400 dp tall in pixels.
        frameMgr.resize("f1", 0, 0, 360, 400); // the chat sits in the page's fixed container
        idle();
        assertEquals(FramePositionParams.dp2px(400), ((ViewGroup) main.findViewById(R.id.fixed_frame_container)).getChildAt(0).getHeight());
    }

    @Test
    public void sendPostsAndEchoesTheTextButNotABlank() {
        open("ChatFrame", CHAT);
        EditText input = main.findViewById(R.id.chat_input);
        // Surrounding spaces are trimmed, so the post is the JSON string "again" and the echoed
        // row is R:again; the all-blank text that follows posts and echoes nothing.
        input.setText("  again ");
        main.findViewById(R.id.send_btn).performClick();
        idle();
        input.setText("   ");
        main.findViewById(R.id.send_btn).performClick();
        idle();
        assertEquals("[hym.chat.send_msg=\"again\"]", posts.toString());
        assertEquals("L:hi,R:hello,R:again", chatRows());
    }

    @Test
    public void addPrependsAndAppends() {
        ChatFrame.ChatJsObj js = (ChatFrame.ChatJsObj) open("ChatFrame", CHAT);
        // The second argument 0 puts rows before the existing ones and 1 puts them after, so old
        // comes first and new last.
        js.add("[{\"sid\":\"you\",\"body\":\"old\"}]", 0);
        js.add("[{\"sid\":\"me\",\"body\":\"new\"}]", 1);
        idle();
        assertEquals("L:old,L:hi,R:hello,R:new", chatRows());
    }

    @Test
    public void reachingTheTopPostsRefreshOnceUntilTheNextAdd() throws Exception {
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            many.append(i > 0 ? "," : "").append("{\"sid\":\"you\",\"body\":\"m").append(i).append("\"}");
        }
        ChatFrame.ChatJsObj js = (ChatFrame.ChatJsObj) open("ChatFrame",
                new JSONObject(CHAT).put("chat_list", new JSONArray("[" + many + "]")).toString());
        ListView list = main.findViewById(R.id.chat_list);
        // Opening with 20 messages posts no refresh, because the first scroll lands on the last
        // rows.
        assertEquals(0, posts.size());
        // Top, away, then top again: reaching the top twice without an add gives only one refresh
        // post.
        for (int position : new int[]{0, 10, 0}) {
            list.setSelection(position);
            idle();
        }
        assertEquals("[hym.chat.refresh=null]", posts.toString());
        // Adding older messages at the start re-arms the top check, so selecting 0 again posts a
        // second refresh.
        js.add("[{\"sid\":\"you\",\"body\":\"older\"}]", 0);
        idle();
        list.setSelection(0);
        idle();
        assertEquals("[hym.chat.refresh=null, hym.chat.refresh=null]", posts.toString());
    }
}
