/*
 * Immutable code and message of the upload-entry reply, plus the code values a caller compares
 * them against.
 */
package com.bytedance.thanos.hunter.bean;

import com.google.gson.annotations.SerializedName;

public class UploadEntryInfosResponse {

    /**
     * The first four values lie close to zero. PARAMS_ERROR works out to Integer.MIN_VALUE and
     * RESPONSE_ERROR to one above it, far from all the others.
     */
    public static final class ErrorCode {
        public static final int CODE_UPLOAD_SUCCESS = 0;
        public static final int CODE_UPLOAD_NO_UPDATE = 1;
        public static final int CODE_UPLOAD_PARAMS_ERROR = -1001;
        public static final int CODE_UPLOAD_SERVER_ERROR = -5000;

        public static final int PARAMS_ERROR = -Integer.MAX_VALUE - 1;
        public static final int RESPONSE_ERROR = -Integer.MAX_VALUE;
    }

    @SerializedName(value = "code")
    public final int code;
    @SerializedName(value = "message")
    public final String message;

    public UploadEntryInfosResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
