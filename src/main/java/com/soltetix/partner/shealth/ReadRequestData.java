/*
 * Wraps the list of single-type reads that make up one request.
 */
package com.soltetix.partner.shealth;

import java.util.List;

/**
 * A read request as JSON: {"read": [ReadRequest, ...]}.
 */
public final class ReadRequestData {
    private final List<ReadRequest> read;

    public ReadRequestData(List<ReadRequest> read) {
        this.read = read;
    }

    public List<ReadRequest> getRead() {
        return read;
    }
}
