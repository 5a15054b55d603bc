/*
 * Supplies the key names of a connect request and static helpers that build the parameter and
 * status maps used when connecting. createStatus is the shared builder: the error, info and
 * details helpers call it with a fixed level, and createConnectParams fills one entry per key
 * constant.
 */
package com.quanoria.uv.connection;

import com.quanoria.uv.ObjectEncoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Connect request keys and status map helpers.
 * 
 */
public final class ConnectRequest {
    /**
     * Map keys for createConnectParams, each of which stores exactly one entry under each
     * constant.
     */
    public static final String APP_KEY              = "app";
    public static final String FPAD_KEY             = "fpad";
    public static final String PAGE_URL_KEY         = "pageUrl";
    public static final String SWF_URL_KEY          = "swfUrl";
    public static final String TC_URL_KEY           = "tcUrl";
    public static final String FLASH_VER_KEY        = "flashVer";
    public static final String AUDIO_CODECS_KEY     = "audioCodecs";
    public static final String VIDEO_CODECS_KEY     = "videoCodecs";
    public static final String VIDEO_FUNCTION_KEY   = "videoFunction";
    public static final String CAPABILITIES_KEY     = "capabilities";
    public static final String OBJECT_ENCODING_KEY  = "objectEncoding";

    /**
     * Private, so the class is used only through its static members.
     */
    private ConnectRequest() {
    }
    
    public static Map<String, Object> createErrorStatus(final String code, final String description) {
        return createStatus(code, "error", description);
    }
    
    /**
     * Returns a new mutable HashMap on every call, which lets createStatusWithDetails add entries
     * afterwards. A capacity of 8 with the default 0.75 load factor holds up to 6 entries before
     * resizing, enough for that method's 5.
     */
    public static Map<String, Object> createStatus(final String code,
            final String level, final String description) {
        final Map<String, Object> result = new HashMap<String, Object>(8);

        result.put("code" , code);
        result.put("level", level);
        result.put("description", description);

        return result;
    }

    public static Map<String, Object> createStatusWithDetails(
            final String code, final String description,
            final String details, final String clientid) {
        final Map<String, Object> result = createStatus(
                code, "status", description);
        result.put("details", details);
        result.put("clientid", clientid);
        return result;
    }

    /**
     * Creates connection parameters map.
     * 
     * @param objectEncoding AMF encoding; stored as 0 for AMF0 and 3 otherwise.
     */
    public static Map<String, Object> createConnectParams(
                final String app,
                final boolean fpad,
                final String pageUrl,
                final String swfUrl,
                final String tcUrl,
                final String flashVer,
                final int videoCodecs,
                final int audioCodecs,
                final int videoFunction,
                final int capabilities,
                final ObjectEncoding objectEncoding) {
        // A capacity of 16 gives a resize threshold of 12, above the 11 entries put below.
        final Map<String, Object> result = new HashMap<String, Object>(16);

        result.put(ConnectRequest.APP_KEY, app);
        result.put(ConnectRequest.FPAD_KEY, fpad);
        result.put(ConnectRequest.PAGE_URL_KEY, pageUrl);
        result.put(ConnectRequest.SWF_URL_KEY, swfUrl);
        result.put(ConnectRequest.TC_URL_KEY, tcUrl);
        result.put(ConnectRequest.FLASH_VER_KEY, flashVer);
        result.put(ConnectRequest.VIDEO_CODECS_KEY, videoCodecs);
        result.put(ConnectRequest.AUDIO_CODECS_KEY, audioCodecs);
        result.put(ConnectRequest.VIDEO_FUNCTION_KEY, videoFunction);
        result.put(ConnectRequest.CAPABILITIES_KEY, capabilities);
        // Example: ObjectEncoding.AMF0 is stored as the Integer 0, and any other value, including
        // null, becomes 3.
        result.put(ConnectRequest.OBJECT_ENCODING_KEY, objectEncoding == ObjectEncoding.AMF0 ? 0 : 3);

        return result;
    }

    /**
     * Same as createErrorStatus, but with level status.
     */
    public static Map<String, Object> createStatusInfo(
            final String code, final String description) {
        return createStatus(code, "status", description);
    }
    
    
}
