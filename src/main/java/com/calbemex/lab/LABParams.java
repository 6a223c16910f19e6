package com.calbemex.lab;

import org.json.JSONObject;

/**
 * Parameters a page hands to native code: one JSON value (object, array, string, number, boolean
 * or null).
 */
public class LABParams {
    protected Object data;

    public LABParams(Object data) {
        this.data = data;
    }

    /**
     * The data when it is a string, else the fallback.
     */
    public String optString(String fallback) {
        return data instanceof String ? (String) data : fallback;
    }

    /**
     * The data as JSON text that can be pasted into a javascript: call.
     */
    public String getEncodedStr() {
        if (data == null) {
            return "null";
        }
        if (data instanceof String) {
            return JSONObject.quote((String) data);
        }
        return data.toString();
    }
}
