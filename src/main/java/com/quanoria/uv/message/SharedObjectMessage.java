/*
 * Describes a shared object by name, version and persistence flag, with an ordered list of events
 * that each hold a type code, an optional name and a value. Message equality goes through
 * MessageEquality.equalsSharedObject. It compares events in order by type, name and value, while
 * an event's own equals and hashCode look only at its name.
 */
package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class SharedObjectMessage implements Serializable {

    public static final class SharedObjectEvent implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * eventType is a plain int code; equalsEvent compares it but the event's own equals does
         * not.
         */
        public int eventType;
        public String name;
        public Object value;

        public SharedObjectEvent() {
            super();
        }

        public SharedObjectEvent(final int eventType) {
            this.eventType = eventType;
            // Name and value are left null, so this event equals no other event object but itself.
            this.name = null;
            this.value = null;
        }

        public SharedObjectEvent(final int eventType, final String name, final Object value) {
            this.eventType = eventType;
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            } else if (obj == this) {
                return true;
            } else if (!(obj instanceof SharedObjectEvent)) {
                return false;
            }

            final SharedObjectEvent event = (SharedObjectEvent) obj;
            // A null name makes every other event unequal, even one also named null; only the same
            // instance matches, through the identity check above.
            return name == null ? false : name.equals(event.name);

        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }

        @Override
        public String toString() {
            return "SharedObjectMessage.Event [" + eventType + "," + name + "," + (this.value instanceof Object[] ? Arrays.toString((Object[]) value) : value) + "]";
        }
    }

    private static final long serialVersionUID = 1L;

    public String name;

    public int version;
    public boolean persistent;
    public List<SharedObjectEvent> events;

    public SharedObjectMessage() {
        super();
    }

    public SharedObjectMessage(final String name, final int version, final boolean persistent) {
        // A new empty LinkedList is supplied so events can be appended without a null check.
        this(name, version, persistent, new LinkedList<>());
    }

    public SharedObjectMessage(final String name, final int version, final boolean persistent, final List<SharedObjectEvent> events) {
        this.name = name;
        this.version = version;
        this.persistent = persistent;
        // The given list is stored directly, so later changes made through the caller's reference
        // show in this message.
        this.events = events;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == null ? false : obj == this ? true : !(obj instanceof SharedObjectMessage) ? false : MessageEquality.equalsSharedObject(this,
            (SharedObjectMessage) obj);
    }

    @Override
    public int hashCode() {
        // Hash depends only on name, ignoring case as equals does; a null name hashes to 0.
        return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        // events must be non-null here, as toArray is called on it directly.
        return "SharedObjectMessage [" + name + "," + version + "," + persistent + "," + Arrays.toString(events.toArray()) + "]";
    }

}
