package com.rendador.musicobject;

/**
 * Rating a user (or an inference) gives a song. ui.data.Track parcels the ordinal, so the order of
 * the constants must not change; the int value is what crosses the manager interface (rateSong).
 */
public enum EnumRatingValue {
    UNKNOWN(0),
    LOVE(2),
    LIKE(1),
    DISLIKE(-1),
    NOT_HERE(-2);

    private final int intValue;

    private EnumRatingValue(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Any value that matches no constant gives UNKNOWN.
     */
    public static EnumRatingValue fromIntValue(int value) {
        for (EnumRatingValue v : values()) {
            if (v.intValue == value) {
                return v;
            }
        }
        return UNKNOWN;
    }

    public boolean isPositive() {
        return intValue > 0;
    }

    public boolean isNegative() {
        return intValue < 0;
    }
}
