/*
 * Manages the paid upgrade bought through Amazon's in-app purchasing SDK, and stores the purchase
 * token in the "kindleToken" preference, whose presence means the app is upgraded. checkStatus and
 * purchase each register a new PurchasingObserver. When the SDK becomes available, the observer
 * either restores past purchases or starts a purchase, depending on the shared purchase flag.
 * checkUpgrade prompts once the trial has expired, and declining that prompt shuts the app down.
 * If forceUpgrade is set, a purchase that neither succeeds nor is already entitled also shuts the
 * app down.
 */
package com.rendador.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.rendador.RendaDorApp;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.util.License;
import com.rendador.widget.OKPrompt;

import java.util.Set;

public class KindleUpgrade {
    
    private final Activity activity;
    /**
     * Read by the observer when the SDK is available: true starts a purchase, false requests past
     * purchase updates; it must be set before registerObserver is called.
     */
    private boolean purchase;
    /**
     * Set when the expired-trial prompt is shown and never cleared, so every later failed purchase
     * ends the app.
     */
    private boolean forceUpgrade;
    
    private static final Logger log = Logger.getRootLogger();
    private static final String UPGRADE_SKU = "com.rendador.basic.upgrade1";
    
    public KindleUpgrade(final Activity activity) {
        this.activity = activity;
    }
    
    /**
     * With manual false this does nothing once a token is stored; otherwise it clears the purchase
     * flag, so the observer asks for purchase updates from the beginning to restore an earlier
     * purchase.
     */
    public void checkStatus(final boolean manual) {
        if (manual || !hasUpgrade()) {
            purchase = false;
            try {
                PurchasingManager.registerObserver(new PurchasingObserver(activity));
            } catch (final Exception e) {
                log.error(getClass(), e);
            }
        }
    }
    
    public void checkUpgrade() {
        // The prompt appears only with no stored token and a non-market license reporting
        // TRIAL_EXPIRED; both of its buttons go to the listener below.
        if (!hasUpgrade() && isTrialExpired()) {
            forceUpgrade = true;
            
            OKPrompt.show(activity, R.string.expired_title_amazon, R.string.expired_message_amazon,
                    -1, R.string.yes, listener, R.string.later, listener, false);
            
            Analytics.event("KindleBuyPrompt");
        }
    }
    
    public boolean hasUpgrade() {
        // A token of any value counts as purchased, and no code here removes it.
        return (AndroidUtil.getStringPref(null, "kindleToken", null) != null);
    }
    
    private boolean isTrialExpired() {
        final License.UpgradeStatus status = License.getNonMarketUpgradeStatus();
        return (status == License.UpgradeStatus.TRIAL_EXPIRED);
    }
    
    public String getStatus() {
        // A stored token takes precedence, so an expired trial that has a token still reports
        // PURCHASED.
        return hasUpgrade() ? "PURCHASED" : (isTrialExpired() ? "TRIAL EXPIRED" : "TRIAL");
    }
    
    private void shutdown() {
        RendaDorApp.getInstance().shutdown();
        activity.finish();
    }

    /**
     * Sets the flag first so that the observer registered next calls initiatePurchaseRequest
     * rather than restoring.
     */
    public void purchase() {
        purchase = true;
        try {
            PurchasingManager.registerObserver(new PurchasingObserver(activity));
        } catch (final Exception e) {
            log.error(getClass(), e);
        }
    }
    
    private final android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            // BUTTON1 is the first (yes) button; any other button, including "later", shuts the
            // app down.
            if (which == DialogInterface.BUTTON1) {
                purchase();
                Analytics.event("KindleBuyYes");
            } else {
                shutdown();
                Analytics.event("KindleBuyNo");
            }
        }
    };
    
    private void setToken(final String token) {
        AndroidUtil.setStringPref(null, "kindleToken", token);
    }
    
    /**
     * The callbacks read the outer flags when they run, not when the observer is created.
     */
    private class PurchasingObserver extends BasePurchasingObserver {
        
        public PurchasingObserver(final Context context) {
            super(context);
        }
        
        public void onSdkAvailable(final boolean isSandboxMode) {
            try {
                if (purchase) {
                    PurchasingManager.initiatePurchaseRequest(UPGRADE_SKU);
                } else {
                    PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                }
            } catch (final Exception e) {
                log.error(getClass(), e);
            }
        }
        
        public void onPurchaseResponse(final PurchaseResponse resp) {
            final PurchaseResponse.PurchaseRequestStatus status = resp.getPurchaseRequestStatus();
            // ALREADY_ENTITLED is handled like a success, so buying again still stores the token
            // from the receipt.
            if ((status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) || (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)) {
                setToken(resp.getReceipt().getPurchaseToken());
            } else if (forceUpgrade) {
                shutdown();
            }
        }

        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse resp) {
            final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = resp.getPurchaseUpdatesRequestStatus();
            if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                final Set<Receipt> receipts = resp.getReceipts();
                // Stores the token from the first receipt for the upgrade SKU and ignores other
                // SKUs; a failed status stores nothing.
                for (final Receipt receipt : receipts) {
                    if (UPGRADE_SKU.equals(receipt.getSku())) {
                        setToken(receipt.getPurchaseToken());
                        return;
                    }
                }
            }
        }
        
        /**
         * User id and item data responses are ignored.
         */
        public void onGetUserIdResponse(final GetUserIdResponse resp) {
        }
        
        public void onItemDataResponse(final ItemDataResponse resp) {
        }
    }
}
