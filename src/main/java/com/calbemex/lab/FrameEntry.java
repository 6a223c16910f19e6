/*
 * Reads frame descriptions from JSON, either one object or an array of objects kept in array
 * order.
 */
package com.calbemex.lab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * frame 信息
 */
public class FrameEntry {
    public String typeName;
    public String id;
    public String name;
    public String uri;
    public String extInfo;

    public static FrameEntry from(JSONObject object) throws JSONException {
        FrameEntry entry = new FrameEntry();
        // Missing keys become null, except uri, which uses the one-argument optString and so is
        // never null.
        entry.typeName = object.optString("typeName", null);
        entry.id = object.optString("id", null);
        entry.name = object.optString("name", null);
        entry.uri = object.optString("uri");
        entry.extInfo = object.optString("extInfo", null);
        return entry;
    }

    /**
     * getJSONObject throws when an element is not an object, which aborts the whole list.
     */
    public static List<FrameEntry> from(JSONArray array) throws JSONException {
        List<FrameEntry> result = new ArrayList<FrameEntry>();
        int len = array.length();
        for (int idx = 0; idx < len; ++idx) {
            result.add(from(array.getJSONObject(idx)));
        }
        return result;
    }
}
