/*
 * Exercises LABEventBus through subscribe, post, unsubscribe and unregister, plus the LABEvent
 * encode and decode round trip, under Robolectric so the main looper can be drained by hand.
 * Before each test, setUp installs a bus whose builder has a single-thread executor. Each Recorder
 * appends "name:type=encoded" to the shared got list, and tests compare that list's toString.
 * Recorder also asserts that it is called on the main looper.
 */
package com.calbemex.lab.eventbus;

import android.os.Looper;

import com.calbemex.library.eventbus.Event;
import com.calbemex.library.eventbus.EventBusBuilder;
import com.calbemex.library.eventbus.PostFilter;
import com.calbemex.library.eventbus.ThreadMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LABEventBusTest {
    private LABEventBus bus;
    /**
     * Shared by every Recorder in a test. JUnit builds a new test instance per test, so the list
     * starts empty each time.
     */
    private final List<String> got = new ArrayList<>();

    private class Recorder implements LABEventCallback {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onEvent(LABEvent event, Object scope, ThreadMode threadMode) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            // Entry format: Recorder "a" receiving type t1 with data 5 writes "a:t1=5". String
            // data shows up quoted, as in "sticky:s=\"first\"", because the encoded payload is
            // used.
            got.add(name + ":" + event.getType() + "=" + event.getEncodedStr());
        }
    }

    /**
     * LABEvent's constructor takes only the data, so the type has to be set afterwards.
     */
    private static LABEvent event(String type, Object data) {
        LABEvent e = new LABEvent(data);
        e.setType(type);
        return e;
    }

    @Before
    public void setUp() {
        LABEventBus.installEventBus(new EventBusBuilder().executorService(Executors.newSingleThreadExecutor()));
        bus = LABEventBus.getInstance();
    }

    @Test
    public void subscriberGetsItsTypeOnMainThreadOnly() throws Exception {
        Recorder a = new Recorder("a");
        bus.subscribe("t1", this, a, ThreadMode.MainThread);
        assertTrue(bus.isSubscribed("t1", this, a));
        // This event has another type and must not reach a; the single t1 entry checked below
        // proves it did not.
        bus.post(event("t2", "x"));
        // Posting from a separate thread checks that MainThread mode moves delivery onto the main
        // looper, where Recorder's assertSame expects it.
        Thread poster = new Thread(() -> bus.post(event("t1", 5)));
        poster.start();
        poster.join();
        // The cross-thread delivery is queued on the main looper; idle() runs it before got is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a:t1=5]", got.toString());

        bus.unsubscribe("t1", this, a);
        // After unsubscribe a further post adds nothing, so the size stays 1.
        bus.post(event("t1", 6));
        assertEquals(1, got.size());
    }

    @Test
    public void stickyEventReachesLaterStickySubscriberUntilRemoved() {
        // Posted before any subscriber exists, so only a sticky subscription can see it later.
        bus.post(event("s", "first"));
        bus.subscribe("s", this, new Recorder("plain"), ThreadMode.MainThread);
        // The trailing true asks for the stored sticky event at subscribe time. It arrives without
        // idling the looper, while the plain subscriber above gets nothing.
        bus.subscribe("s", this, new Recorder("sticky"), ThreadMode.MainThread, true);
        assertEquals("[sticky:s=\"first\"]", got.toString());
        // Once the sticky event is removed, a new sticky subscriber receives nothing and got keeps
        // its single entry.
        bus.removeStickyEvent("s");
        bus.subscribe("s", this, new Recorder("late"), ThreadMode.MainThread, true);
        assertEquals(1, got.size());
    }

    @Test
    public void postFilterKeepsEventFromFilteredScope() {
        final Object poster = new Object();
        bus.subscribe("f", poster, new Recorder("poster"), ThreadMode.MainThread);
        bus.subscribe("f", this, new Recorder("other"), ThreadMode.MainThread);
        // The filter sees each candidate (event, scope, threadMode), and returning false skips
        // that subscriber. Rejecting the scope poster leaves only "other" recording.
        bus.post(event("f", true), new PostFilter() {
            @Override
            public boolean accept(Event event, Object scope, ThreadMode threadMode) {
                return scope != poster;
            }
        });
        assertEquals("[other:f=true]", got.toString());
    }

    @Test
    public void unregisterDropsEverySubscriptionOfObject() {
        Recorder r = new Recorder("r");
        // r is both scope and callback, so unregister(r) must clear both subscriptions, the sticky
        // one included.
        bus.subscribe("u1", r, r, ThreadMode.MainThread);
        bus.subscribe("u2", r, r, ThreadMode.MainThread, true);
        bus.unregister(r);
        assertFalse(bus.isSubscribed("u1", r, r));
        bus.post(event("u1", 1));
        bus.post(event("u2", 2));
        assertTrue(got.isEmpty());
        // u2 still appears in the debug dump after unregister and the posts.
        assertTrue(bus.debug().contains("u2"));
    }

    @Test
    public void eventSurvivesEncoding() throws Exception {
        JSONObject obj = new JSONObject().put("a", 1).put("b", new JSONArray().put("x"));
        // The cases are a JSON object, a string holding both kinds of quote, and the empty event.
        // For each, encoding, decoding and encoding again must give identical text.
        for (LABEvent e : new LABEvent[]{new LABEvent(obj), new LABEvent("say \"hi\"'"), LABEvent.emptyEvent()}) {
            String encoded = e.getEncodedStr();
            assertEquals(encoded, LABEvent.fromEncodedStr(encoded).getEncodedStr());
        }
        // For a string payload, optString hands back the decoded string itself.
        assertEquals("say \"hi\"'", LABEvent.fromEncodedStr(new LABEvent("say \"hi\"'").getEncodedStr()).optString(null));
        // An empty encoded string decodes to an event whose encoding is "null".
        assertEquals("null", LABEvent.fromEncodedStr("").getEncodedStr());
        // For an object payload, optString returns its argument instead, here "fb".
        assertEquals("fb", LABEvent.fromEncodedStr(obj.toString()).optString("fb"));
    }
}
