// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

/**
 * The answer to PurchasingManager.initiatePurchaseRequest.
 */
public final class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String requestId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    /** The receipt of a SUCCESSFUL or ALREADY_ENTITLED purchase, otherwise null. */
    public Receipt getReceipt() {
        return receipt;
    }
}
