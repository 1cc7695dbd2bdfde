// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

/**
 * The answer to an item-data request (KindleUpgrade makes none, so none is ever sent).
 */
public final class ItemDataResponse {

    private ItemDataResponse() {
    }
}
