package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

/**
 * Media data held in a byte array.
 */
public class MediaDataByteArray extends MediaData {

    /**
     * Class constructor.
     * 
     * @param rtime time from the previous item of the same kind
     * @param timestamp
     * @param data
     */
    public MediaDataByteArray(final int rtime, final long timestamp, final ByteArray data) {
        // Adds no state; every field is stored by MediaData.
        super(rtime, timestamp, data);
    }
}
