/*
 * Carries a remote call as an id, a method name, a source and arguments, where an id of 0 marks a
 * notification, as toString shows. Equality goes through MessageEquality.equalsInvoke, which
 * compares the id and name exactly and the untyped source and arguments by content.
 */
package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;

public final class InvokeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public int invokeId;

    /**
     * Method name (string) of the remote method to be called
     */
    public String methodName;

    public Object source;

    public Object arguments;

    public InvokeMessage() {
        super();
    }

    public InvokeMessage(final int invokeId, final String methodName, final Object source, final Object arguments) {
        this.invokeId = invokeId;
        this.methodName = methodName;
        this.source = source;
        this.arguments = arguments;
    }

    public InvokeMessage(final String methodName, final Object source, final Object arguments) {
        this.invokeId = 0;
        this.methodName = methodName;
        this.source = source;
        this.arguments = arguments;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == null ? false : obj == this ? true : !(obj instanceof InvokeMessage) ? false : MessageEquality.equalsInvoke(this, (InvokeMessage) obj);
    }

    @Override
    public int hashCode() {
        // Equal messages share invokeId and methodName, so either choice keeps the hash consistent
        // with equals; a notification with a null methodName throws NullPointerException here.
        return invokeId == 0 ? methodName.hashCode() : invokeId;
    }

    @Override
    public String toString() {
        // Object array arguments are expanded with Arrays.toString; any other value prints through
        // its own toString.
        return (invokeId == 0 ? "Notify [" : "Invoke [" + invokeId + ",") +
                methodName +
                "," +
                source +
                "," +
                (arguments instanceof Object[] ? Arrays.toString((Object[]) arguments) : arguments) +
                "]";
    }
}
