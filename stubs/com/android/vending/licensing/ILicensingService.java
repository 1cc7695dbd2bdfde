// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

import android.os.IInterface;

/**
 * The market licence service's binder interface. The project only uses its name, as the action of
 * the bind that tests whether the market licence service can be reached; nothing here provides
 * that service, so the bind finds none.
 */
public interface ILicensingService extends IInterface {
}
