// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no registry
// serves. Only what com.rendador.amazon.KindleUpgrade uses. There is no Amazon store here: the
// user owns nothing, so every answer is "unpaid".
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The store front: one registered observer gets the answers to every request, later, on the main
 * thread. This stand-in is a store in which the user has bought nothing and cannot buy: a purchase
 * request FAILS, and the purchase history is empty. No call in this class can change that.
 */
public final class PurchasingManager {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final AtomicLong nextRequestId = new AtomicLong(1);
    private static volatile BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    /**
     * Makes the observer the receiver of all answers, and tells it the store is available (this
     * is a sandbox, not Amazon's store).
     */
    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        handler.post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    /**
     * Asks to buy the SKU. The answer (FAILED: there is no store to pay) goes to the observer.
     *
     * @return the request id that the answer carries
     */
    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId,
                sku == null || sku.length() == 0 ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
                        : PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        deliver(new Runnable() {
            public void run() {
                BasePurchasingObserver o = observer;
                if (o != null) {
                    o.onPurchaseResponse(response);
                }
            }
        });
        return requestId;
    }

    /**
     * Asks for the receipts of everything bought since the offset. The answer (SUCCESSFUL, with
     * no receipts: nothing was bought) goes to the observer.
     *
     * @return the request id that the answer carries
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = newRequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                offset == null ? PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED
                        : PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new HashSet<Receipt>());
        deliver(new Runnable() {
            public void run() {
                BasePurchasingObserver o = observer;
                if (o != null) {
                    o.onPurchaseUpdatesResponse(response);
                }
            }
        });
        return requestId;
    }

    private static String newRequestId() {
        return Long.toString(nextRequestId.getAndIncrement());
    }

    private static void deliver(Runnable answer) {
        handler.post(answer);
    }
}
