package com.bytedance.crashthanos.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event as JSON. The header, once set, is kept under "header" in the same JSON, so later
 * additions to the header show in toJson().
 */
public class CrashEvent {
    private final JSONObject json;
    private EventHeader header;
    /** File name in the log store, set when the event is recorded. */
    private String storeName;

    public CrashEvent() {
        this(new JSONObject());
    }

    /** An event read back from the log store. */
    public CrashEvent(JSONObject json) {
        this.json = json;
    }

    public CrashEvent put(String key, Object value) {
        try {
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException ignore) {
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }

    public void setHeader(EventHeader header) {
        this.header = header;
        put("header", header == null ? null : header.getContent());
    }

    public EventHeader getHeader() {
        return header;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
