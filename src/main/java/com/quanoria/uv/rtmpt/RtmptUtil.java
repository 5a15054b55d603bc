package com.quanoria.uv.rtmpt;

/**
 * Static helpers and HTTP tunnelling constants; not instantiable.
 */
public final class RtmptUtil {

	private RtmptUtil() {
	}

	/**
	 * Maps the counter byte from a response to a poll delay in ms. Every listed case equals
	 * counter * 20 except 0, which is raised to 20. Other values follow the formula, e.g. 2 gives
	 * 40, and -1 from an ended stream gives -20.
	 */
	public static int pollIntervalFor(final int counter)
	{
		switch (counter)
		{
			case 0:
			case 1:
				return 20;
			case 3:
				return 60;
			case 5:
				return 100;
			case 9:
				return 180;
			case 17:
				return 340;
			case 33:
				return 660;
		}
		return counter * 20;
	}

	
    /**
     * "POST" method name.
     */
    public final static String POST = "POST";

    /**
     * "HTTP/1.1" protocol name.
     */
    public final static String HTTP11 = "HTTP/1.1";

    /**
     * "Server" attribute name.
     */
    public final static String SERVER = "Server";

    /**
     * "User-Agent" attribute name.
     */
    public final static String USER_AGENT = "User-Agent";

    /**
     * "Host" attribute name.
     */
    public final static String HOST = "Host";

    /**
     * "Cache-Control" attribute name.
     */
    public final static String CACHE_CONTROL = "Cache-Control";

    /**
     * "Connection" attribute name.
     */
    public final static String CONNECTION = "Connection";

    /**
     * "Content-Type" attribute name.
     */
    public final static String CONTENT_TYPE = "Content-Type";

    /**
     * "Content-Length" attribute name.
     */
    public final static String CONTENT_LENGTH = "Content-Length";

    /**
     * "no-cache" attribute/value.
     */
    public final static String NO_CACHE = "no-cache";

    /**
     * "Keep-Alive" attribute/value.
     */
    public final static String KEEP_ALIVE = "Keep-Alive";

    /**
     * "Shockwave Flash" attribute/value.
     */
    public final static String SHOCKWAVE_FLASH = "Shockwave Flash";

    /**
     * "FlashCom/2.0.4" attribute/value.
     */
    public final static String FLASHCOM_VERSION = "FlashCom/2.0.4";

    /**
     * "application/x-amf" attribute/value.
     */
    public final static String AMF_MIME = "application/x-amf";

    /**
     * "application/x-fcs" attribute/value.
     */
    public final static String FCS_MIME = "application/x-fcs";

    /**
     * "/fcs/ident" attribute/value.
     */
    public final static String FCS_IDENT_PATH = "/fcs/ident";

    /**
     * "open" attribute/value.
     */
    public final static String OPEN = "open";

    /**
     * "send" attribute/value.
     */
    public final static String SEND = "send";

    /**
     * "idle" attribute/value.
     */
    public final static String IDLE = "idle";

    /**
     * "close" attribute/value.
     */
    public final static String CLOSE = "close";

    /**
     * Space character.
     */
    public final static byte SPACE = 0x20;

    /**
     * "POST" method name bytes.
     */
    public final static byte[] POST_BYTES = POST.getBytes();

    /**
     * "HTTP/1.1" attribute/value.
     */
    public final static byte[] HTTP11_BYTES = HTTP11.getBytes();

    public final static byte[] CRLF = com.quanoria.io.StreamUtil.CRLF;

    /**
     * For example ("idle", "abc", 3) gives "/idle/abc/3"; a null sessionId is written as "null".
     */
    public static String buildPath(final String operation,
            final String sessionId, final int n) {
        return "/" + operation + "/" + sessionId + "/" + n;
    }
}
