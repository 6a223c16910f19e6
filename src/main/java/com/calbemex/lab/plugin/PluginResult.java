package com.calbemex.lab.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin's answer: a status and a message, sent to the page as the JSON object
 * {"status": status index, "message": message}.
 */
public class PluginResult {
    public enum Status {
        OK,
        ERROR,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION
    }

    private final Status status;
    /**
     * The message as JSON text.
     */
    private final String encodedMessage;

    public PluginResult(Status status) {
        this.status = status;
        this.encodedMessage = "null";
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = String.valueOf(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.encodedMessage = String.valueOf(message);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status;
        this.encodedMessage = Integer.toString(message);
    }

    /**
     * The message is {"code": code, "msg": msg, "data": data}.
     */
    public PluginResult(Status status, String code, String msg, Object data) {
        this.status = status;
        try {
            this.encodedMessage = new JSONObject().put("code", code).put("msg", msg)
                    .put("data", data == null ? JSONObject.NULL : data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A result finishes its callback; no result asks to keep it.
     */
    public boolean getKeepCallback() {
        return false;
    }

    /**
     * The whole answer as JSON text, ready for a javascript: call.
     */
    public String getMessage() {
        return "{\"status\":" + status.ordinal() + ",\"message\":" + encodedMessage + "}";
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
