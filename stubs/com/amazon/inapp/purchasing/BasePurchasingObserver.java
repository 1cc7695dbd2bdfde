// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the store's answers, on the main thread. Each callback does nothing unless overridden.
 */
public abstract class BasePurchasingObserver {

    private final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context;
    }

    /** Called once the observer is registered; isSandboxMode is true for a test store. */
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }
}
