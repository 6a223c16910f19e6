package com.calbemex.lab.eventbus;

import android.text.TextUtils;

import com.calbemex.lab.LABParams;
import com.calbemex.library.eventbus.Event;

import org.json.JSONException;
import org.json.JSONTokener;

public class LABEvent extends LABParams implements Event {
    private String type;

    public LABEvent(Object data) {
        super(data);
    }

    public static LABEvent emptyEvent() {
        return new LABEvent(null);
    }

    /**
     * Parses JSON text back into an event; null or empty text gives an empty event, and text that
     * is no JSON is kept as a string.
     */
    public static LABEvent fromEncodedStr(String encodedStr) {
        if (TextUtils.isEmpty(encodedStr)) {
            return emptyEvent();
        }
        try {
            JSONTokener tokener = new JSONTokener(encodedStr);
            Object value = tokener.nextValue();
            // More text after the first value means the whole text is no JSON.
            return new LABEvent(tokener.nextClean() == 0 ? value : encodedStr);
        } catch (JSONException e) {
            return new LABEvent(encodedStr);
        }
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "LABEvent{type=" + type + ", data=" + getEncodedStr() + "}";
    }
}
