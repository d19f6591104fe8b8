/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A binary as the server hands it out: one stream over its bytes, its MIME type and length. */
public class BinaryContent {
    private final InputStream stream;
    private final String contentType;
    private final int contentLength;

    BinaryContent(byte[] bytes, String contentType) {
        this.stream = new ByteArrayInputStream(bytes);
        this.contentType = contentType;
        this.contentLength = bytes.length;
    }

    /** The same stream on every call, so closing it closes the content. */
    public InputStream getContentStream() {
        return stream;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }
}
