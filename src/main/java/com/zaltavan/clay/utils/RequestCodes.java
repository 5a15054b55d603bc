package com.zaltavan.clay.utils;

/** Just some constants for request codes */
public interface RequestCodes {
    /**
     * Request codes must differ so results can be told apart in onActivityResult.
     */
    public final int FACEBOOK_AUTH = 1;
    public final int MYB_LAUNCH = 2;
    public final int CONNECT = 3;
}
