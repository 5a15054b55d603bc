/*
 * Holds a user control message whose event type comes from the listed codes, with up to three int
 * values and an optional data payload. The shorter constructors all chain into the four-argument
 * one. equals also compares the data payload as a byte array, while hashCode and toString use only
 * the four ints.
 */
package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Immutable user control message: an event type and three int values, where -1 fills any value
 * not passed to a shorter constructor, plus a mutable data payload.
 */
public final class UserControlMessage implements Serializable {

    /**
     * Event type codes; eventType is a plain int, so a value outside this set is accepted as is.
     */
    public static final short STREAM_BEGIN = 0;
    public static final short STREAM_EOF = 1;
    public static final short STREAM_DRY = 2;
    public static final short SET_BUFFER_LENGTH = 3;
    public static final short STREAM_IS_RECORDED = 4;
    public static final short PING_REQUEST = 6;
    public static final short PING_RESPONSE = 7;
    public static final short SWF_VERIFY_REQUEST = 26;
    public static final short SWF_VERIFY_RESPONSE = 27;
    public static final short BUFFER_EMPTY = 31;
    public static final short BUFFER_READY = 32;

    private static final long serialVersionUID = 1L;

    public final int eventType;

    public final int value2;
    public final int value3;
    public final int value4;

    public Object data;

    public UserControlMessage(final int eventType, final int value2) {
        // E.g. new UserControlMessage(SET_BUFFER_LENGTH, 1) stores 3, 1, -1, -1.
        this(eventType, value2, -1, -1);
    }

    public UserControlMessage(final int eventType, final int value2, final int value3) {
        this(eventType, value2, value3, -1);
    }

    public UserControlMessage(final int eventType, final int value2, final int value3, final int value4) {
        this.eventType = eventType;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof UserControlMessage) {
            final UserControlMessage ucm = (UserControlMessage) obj;
            if (eventType != ucm.eventType) {
                return false;
            } else if (value2 != ucm.value2) {
                return false;
            } else if (value3 != ucm.value3) {
                return false;
            } else if (value4 != ucm.value4) {
                return false;
            } else if (data == null) {
                return ucm.data == null;
            } else if (ucm.data == null) {
                return false;
            }

            // Both payloads are cast to byte[], so any other data type throws ClassCastException
            // here.
            return Arrays.equals((byte[]) data, (byte[]) ucm.data);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Leaving out data stays consistent with equals, since equal messages share all four ints;
        // e.g. 3, 1, -1, -1 hashes to 2, and an overflowing sum simply wraps.
        return eventType + value2 + value3 + value4;
    }

    @Override
    public String toString() {
        // data is omitted, so two messages differing only in payload print alike.
        return "UserControlMessage [" + eventType + "," + value2 + "," + value3 + "," + value4 + "]";
    }
}
