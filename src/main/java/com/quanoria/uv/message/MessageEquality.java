/*
 * Field-by-field equality for the message types, stopping at the first mismatch and using
 * ObjectEquality.deepEquals for untyped payload fields so nested arrays, lists and maps compare by
 * content.
 */
package com.quanoria.uv.message;

import com.quanoria.uv.amf.ObjectEquality;

public final class MessageEquality {

    private MessageEquality() {}

    public static boolean equalsInvoke(final InvokeMessage m1, final InvokeMessage m2) {
        // methodName is compared with equals, so m1.methodName must be non-null.
        return m1.invokeId != m2.invokeId ? false : !m1.methodName.equals(m2.methodName) ? false : !ObjectEquality.deepEquals(m1.source, m2.source) ? false : ObjectEquality
                .deepEquals(m1.arguments, m2.arguments);
    }

    public static boolean equalsEvent(final SharedObjectMessage.SharedObjectEvent e1, final SharedObjectMessage.SharedObjectEvent e2) {
        return e1.eventType != e2.eventType ? false : !ObjectEquality.deepEquals(e1.name, e2.name) ? false : ObjectEquality.deepEquals(e1.value, e2.value);
    }

    public static boolean equalsSharedObject(final SharedObjectMessage m1, final SharedObjectMessage m2) {
        // The name match ignores case, in line with SharedObjectMessage.hashCode's lower-cased
        // name; m1.name must be non-null.
        if (!m1.name.equalsIgnoreCase(m2.name)) {
            return false;
        } else if (m1.version != m2.version) {
            return false;
        } else if (m1.persistent != m2.persistent) {
            return false;
        } else if (m1.events.size() != m2.events.size()) {
            return false;
        }

        // Events are matched pairwise in order with equalsEvent, which checks type, name and
        // value, not the name-only SharedObjectEvent.equals.
        for (int i = 0, n = m1.events.size(); i < n; i++) {
            if (!equalsEvent(m1.events.get(i), m2.events.get(i))) {
                return false;
            }
        }

        return true;
    }
}
