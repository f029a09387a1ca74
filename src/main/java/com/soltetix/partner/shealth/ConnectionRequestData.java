/*
 * Holds the read and write lists of a connection request exactly as passed in; they are not
 * copied.
 */
package com.soltetix.partner.shealth;

import java.util.List;

/**
 * A connection request as JSON: the data types to read and to write.
 */
public final class ConnectionRequestData {
    private final List<String> read;
    private final List<String> write;

    public ConnectionRequestData(List<String> read, List<String> write) {
        this.read = read;
        this.write = write;
    }

    public List<String> getRead() {
        return read;
    }

    public List<String> getWrite() {
        return write;
    }
}
