/*
 * Wraps a non-null XML string as a value type whose equality, hash and text form are all taken
 * directly from that string, so two documents with the same text are interchangeable.
 */
package com.quanoria.uv.amf;

public final class XMLDocument {
    public final String content;

    public XMLDocument(final String content) {
        if (content == null) {
            throw new IllegalArgumentException("Parameter 'content' is null");
        }
        this.content = content;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == null ? false : obj == this ? true : !(obj instanceof XMLDocument) ? false : this.content.equals(((XMLDocument) obj).content);
    }

    @Override
    public final int hashCode() {
        return this.content.hashCode();
    }

    @Override
    public String toString() {
        return this.content;
    }

}
