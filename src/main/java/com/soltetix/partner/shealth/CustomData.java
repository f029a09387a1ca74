package com.soltetix.partner.shealth;

/**
 * A named value the partner code sends back, as JSON.
 */
public final class CustomData {
    private final String name;
    private final String value;

    public CustomData(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
