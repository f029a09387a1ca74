package com.soltetix.contour;

/**
 * Constants shared by the diary entries and the classes that implement this interface. It has no
 * methods.
 */
public interface BondingCallback {
    /** Serialized unit names, by unit index: BlurUtil.getUnits() order, then any other unit. */
    String[] UNIT_NAMES = {"units", "ml", "mg", "other"};

    /** Stored labels of the measurements the app knows. */
    String[] KNOWN_LABELS = {"Fast-acting Insulin", "Long-acting Insulin"};
}
