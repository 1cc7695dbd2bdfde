// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

/**
 * Where a purchase-updates request starts in the user's purchase history.
 */
public final class Offset {

    /** From the first purchase on. */
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
