// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

/**
 * The answer to PurchasingManager.initiatePurchaseUpdatesRequest: the receipts of what the user
 * owns.
 */
public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.requestId = requestId;
        this.status = status;
        this.receipts = Collections.unmodifiableSet(receipts);
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
