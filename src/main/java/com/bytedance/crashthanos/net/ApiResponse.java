/*
 * Immutable result of one HTTP exchange: a status code plus whichever payload the chosen
 * constructor stores (raw body, parsed JSON, or an error message). Only that one payload field is
 * set; the others stay null.
 */
package com.bytedance.crashthanos.net;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ApiResponse {
    private final int statusCode;
    private String errorMessage;
    private JSONObject json;
    private byte[] body;

    public ApiResponse(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public ApiResponse(int statusCode, byte[] body) {
        super();
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Keeps only the throwable's message; a null throwable leaves errorMessage null.
     */
    public ApiResponse(int statusCode, Throwable throwable) {
        super();
        this.statusCode = statusCode;
        if (throwable != null) {
            this.errorMessage = throwable.getMessage();
        }
    }

    public ApiResponse(int statusCode, String errorMessage) {
        super();
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public ApiResponse(int statusCode, JSONObject json) {
        super();
        this.statusCode = statusCode;
        this.json = json;
    }

    /**
     * Only status 207 counts as failure. Any other code returns true; for example, 200 and 500
     * both do.
     */
    public boolean isSuccess() {
        if (this.statusCode != 207) {
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public byte[] getBody() {
        return this.body;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
