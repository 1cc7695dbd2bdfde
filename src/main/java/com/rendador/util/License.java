package com.rendador.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.licensing.FacebookQueryData;
import com.android.vending.licensing.FeatureObfuscator;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ValidationException;
import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Cryptics;
import com.rendador.log.Logger;
import com.rendador.upgrade.IFacebookListener;
import com.rendador.upgrade.IMarketLicenseService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class License {
	/**
	 * The order matters. The feature sets must exist before getInitialLicense, which may call
	 * trialFeatures.lockAndGet. detectedType must be set before postInit, because the background
	 * checkUpgrade reads it.
	 */
	public static void init(Context appContext, FeatureProvider fp, Handler handler) {
		License.appContext = appContext;
		License.appTimerHandler = handler;
		License.obfuscatedPreferences = new PreferenceObfuscator(appContext, "Rendador",	5, false);
		License.trialFeatures = new TrialFeatureSet(fp);
        License.licenseEnteredFeatures = new LicensedFeatureSet(fp);
        License.expiredFeatures = new ExpiredFeatureSet(fp);
        License.allFeatures = fp.getAllFeatures();
		// Passing true lets a legacy plain-preference license code set conversionState to REQUIRED
		// instead of being migrated here; postInit then holds off the background work until
		// convert finishes.
		getInitialLicense(true);
        // Loads the stored package type first, so that checkUpgrade can compare the stored type
        // with the one detected on the next line.
        getCachedUpgradePackageType();
        License.detectedType = checkUpgradePackageType();
        postInit();
	}
	
	/**
	 * While a conversion is REQUIRED or STARTED, neither the background check nor the timer starts
	 * here; convert calls postInit again after it sets COMPLETED.
	 */
	private final static void postInit() {
	    if(conversionState==ConversionStates.NONE || conversionState==ConversionStates.COMPLETED) {
        	startBackgroundCheckUpgrade();
        	startAppTimer();
	    }
	}
	
	public static enum ConversionStates {NONE,REQUIRED,STARTED,COMPLETED};
	
	/**
	 * Picks new random key bits for currentFeatureSet and for the three feature-set codes, keeping
	 * their low VALUE_MASK bits. Example with KEY_SHIFT 20: a value of 5 and a new key R (low 20
	 * bits zero) give R+5, and masking with VALUE_MASK returns 5. Callers may already hold the
	 * reentrant lock; the nested lock and unlock here leave their hold count as it was.
	 */
	private static long updateRollingCodes() {
	    License.rollingCodeLock.lock();
	    try {
	        License.rollingCode.set(RANDOM.nextLong() & KEY_MASK);
	        // The addition acts as a bitwise OR, because the key has zero low bits and the kept
	        // value is below 2^KEY_SHIFT.
	        License.currentFeatureSet.set((License.currentFeatureSet.get() & VALUE_MASK) + License.rollingCode.get());
	        License.rollingFeatureCode.set(RANDOM.nextLong() & KEY_MASK);
	        // Only feature sets already decoded are re-keyed; updateRollingCode skips a set whose
	        // code is still null, and a later get decodes it with the current rollingFeatureCode.
	        License.licenseEnteredFeatures.updateRollingCode();
	        License.trialFeatures.updateRollingCode();
	        License.expiredFeatures.updateRollingCode();
	        return License.rollingCode.get();
	    } finally {
	        License.rollingCodeLock.unlock();
	    }
	}
	
    /**
	 * Check if the feature is licensed.
	 * @param bits Feature bitmask to check.
	 * @return LICENSE_POSITIVE if all the given features are licensed, LICENSE_NEGATIVE if not.
	 */
    public static int isLicensed(int bits) {
        // tryLock keeps this call from blocking. If another thread holds the lock, the key check
        // and re-key are skipped, and the answer comes from the value as it stands.
        if(License.rollingCodeLock.tryLock()) {
            try {
                // A key that differs from rollingCode means currentFeatureSet was not set by these
                // methods under the current key, so the value is replaced with the trial feature
                // code.
                if(((License.currentFeatureSet.get() & KEY_MASK) != License.rollingCode.get())) { 
                    log.error(Cryptics.CR.getMsg());
                    License.currentFeatureSet.set(License.trialFeatures.get());
                } else {
                    // A passing check re-keys every code, so each successful isLicensed call moves
                    // all keys to fresh random values.
                    updateRollingCodes();
                }
            } finally {
                License.rollingCodeLock.unlock();
            }
        }
        // Every requested bit must be present. For example, a value of 0b111 with bits 0b101 gives
        // 0b101 == bits, so LICENSE_POSITIVE; a value of 0b011 gives 0b001, so LICENSE_NEGATIVE.
        // bits 0 always gives LICENSE_POSITIVE.
        return ((int)(License.currentFeatureSet.get() & VALUE_MASK) & bits) == bits ? LICENSE_POSITIVE : LICENSE_NEGATIVE;
    }
	
	public static class Feature {
		private int bit;
		private int desc;
		
		public Feature(int bit, int desc) {
			this.bit = bit;
			this.desc = desc;
		}
		
		public int getBit() {
			return bit;
		}
		
		public int getDesc() {
			return desc;
	}}
	
	/**
	 * Upgrade status: trial is outstanding (possibly expired), upgrade requested (possibly expired), or full version activated 
	 */
	public enum UpgradeStatus {
		/**
		 * The ids come from uniqueRandom, so they differ on each launch and are distinct across
		 * all these enums. Comparisons therefore use getId, and persistence uses name(), never the
		 * id.
		 */
		TRIAL(uniqueRandom.nextInt()), TRIAL_EXPIRED(uniqueRandom.nextInt()), GRACE_EXPIRED(uniqueRandom.nextInt()), UPGRADED(uniqueRandom.nextInt()), LICENSE_UNCONFIRMED(uniqueRandom.nextInt()), LICENSE_INVALID(uniqueRandom.nextInt()), LICENSE_VALID(uniqueRandom.nextInt()), SYSTEM_ERROR(uniqueRandom.nextInt()), NOT_SIGNED_IN(uniqueRandom.nextInt()), NOT_SET(uniqueRandom.nextInt());
		
		private int id;
		
		UpgradeStatus (int id) {
			this.id = id;
		}
		
	    protected final int getId() {
	        return id;
	    }
	    
	    /**
	     * Gives the ordinal as text for reportLicenseStatus; for example, TRIAL gives "0" and
	     * LICENSE_VALID gives "6".
	     */
	    protected String log() {
	        return Integer.toString(this.ordinal());
	    }
	}

    /**
     * Same id scheme as UpgradeStatus. The ordinals used by log run from UNKNOWN 0 to NON_MARKET
     * 4.
     */
    public enum UpgradePackageType {
        UNKNOWN(uniqueRandom.nextInt()), BAD_PACKAGE(uniqueRandom.nextInt()), NO_UPGRADE(uniqueRandom.nextInt()), MARKET(uniqueRandom.nextInt()), NON_MARKET(uniqueRandom.nextInt());

        private int id;

        UpgradePackageType(int id) {
            this.id = id;
        }

        protected final int getId() {
            return id;
        }

        protected String log() {
            return Integer.toString(ordinal());
        }
    }
    
	/**
	 * friendId is the raw code that the service passes to onFriendEvent; id is a random per-launch
	 * value that searchFacebookFriends compares against; msg is the text logged for that code.
	 */
	static enum FriendCodes {
	    FriendOK(0,uniqueRandom.nextInt(),Cryptics.FC3), NotFriend(1,uniqueRandom.nextInt(),Cryptics.FC4), OldFriend(2,uniqueRandom.nextInt(),Cryptics.FC5), 
		NotInFacebook(3,uniqueRandom.nextInt(),Cryptics.FC6), FacebookError(4,uniqueRandom.nextInt(),Cryptics.FC7), TooManyFriends(5,uniqueRandom.nextInt(),Cryptics.FC8), 
		UnableToContactFacebook(257,uniqueRandom.nextInt(),Cryptics.FC9), BadFacebookPage(258,uniqueRandom.nextInt(),Cryptics.FC10), BadFriendName(259,uniqueRandom.nextInt(),Cryptics.FC11),
		FriendShipIsOver(-1,uniqueRandom.nextInt(),Cryptics.FC1), FriendNotFound(-2,uniqueRandom.nextInt(),Cryptics.FC2), TimedOut(-3,uniqueRandom.nextInt(),Cryptics.FC12);
				
		private int friendId;
		private int id;
		Cryptics msg;
		
		FriendCodes(int friendId, int id, Cryptics msg) {
			this.friendId = friendId;
			this.id = id;
			this.msg = msg; 
		}
		
		/**
		 * Turns a raw service code into its random id, for example 258 to BadFacebookPage.id. A
		 * code with no entry, such as 99, maps to FriendNotFound.id, which searchFacebookFriends
		 * handles through friendError.
		 */
		protected final static int mapFriend(int friendId) {
			for (FriendCodes fc : FriendCodes.values()) {
				if (fc.friendId == friendId)
					return fc.id;
			}
			return FriendNotFound.id;
		}
		
		protected final int getId() {
			return id;
		}
		
		protected String log() {
            return msg.getMsg();
		}

		/**
		 * Looks up the message for a raw code without mapping it, and returns "N/A" for unknown
		 * codes; onFriendEvent stores the result as lastFriendResponse.
		 */
		protected static String log(int friendId) {
		    for (FriendCodes fc : FriendCodes.values()) {
		        if (fc.friendId == friendId)
		            return fc.msg.getMsg();
		    }
		    return "N/A";
		}
	}

	/**
	 * Acts only when local detection finds no upgrade package but the server reports the install
	 * as market-managed (1). The type then becomes MARKET, the upgrader is marked uninstalled, and
	 * the invalid-license notice is muted.
	 */
	public static void setPackageTypeFromServer(int marketManaged) {
	    UpgradePackageType type = checkUpgradePackageType();
	    if(type.getId() == UpgradePackageType.NO_UPGRADE.getId() && marketManaged == 1) {
	        setUpgradePackageType(UpgradePackageType.MARKET);
	        AndroidUtil.setBooleanPref(null, MARKET_UPGRADER_UNINSTALLED, true);
	        AndroidUtil.setBooleanPref(null, NOTIFY_INVALID_LICENSE, false);
	        // The message goes out only if setMessageHandler was called first; otherwise the state
	        // changes silently.
	        if(messageHandler != null) {
	            messageHandler.sendEmptyMessage(marketUninstalledMsg);
	        }
	    }
	}
	
	/**
	 * Stores the handler and the what code that setPackageTypeFromServer sends when it flips the
	 * type to MARKET.
	 */
	public static void setMessageHandler(Handler messageHandler, int marketUninstalledMsg) {
	    License.messageHandler = messageHandler;
	    License.marketUninstalledMsg = marketUninstalledMsg;
	}
	
	/**
	 * These what codes are sent to the handler given to init: startAppTimer sends a START code,
	 * and stopAppTimer sends STOP_TIMER.
	 */
	public static final int STOP_TIMER = 11001;
	public static final int START_MARKET_TIMER = 11002;
	public static final int START_NON_MARKET_TIMER = 11003;
	public static final int GOT_MARKET_RESULT = 11004;

	public static final String LICENSED_FEATURE_GROUP = "licenseEnteredFeatures";
	public static final String TRIAL_FEATURE_GROUP = "trialFeatures";
	public static final String EXPIRED_FEATURE_GROUP = "expiredFeatures";
	
	private static Logger log = Logger.getRootLogger();

    private static PreferenceObfuscator obfuscatedPreferences;
	
    /**
     * Shared by every random enum id and by LICENSE_POSITIVE and LICENSE_NEGATIVE. It must be
     * declared before those two constants, because static fields initialize in textual order.
     */
    private final static UniqueRandom uniqueRandom = new UniqueRandom();

	private static final SecureRandom RANDOM = new SecureRandom();
	
	// Positive and negative response to the isLicensed call.
	public static final int LICENSE_POSITIVE = uniqueRandom.nextInt();
	/**
	 * A fresh random value on each launch, distinct from LICENSE_POSITIVE, so callers must compare
	 * isLicensed results with these constants rather than with fixed numbers.
	 */
	public static final int LICENSE_NEGATIVE = uniqueRandom.nextInt();
	
	/**
	 * nextInt(13) yields 0 to 12, so the shift is between 17 and 29 inclusive, and the feature
	 * value gets that many low bits.
	 */
	public static final int KEY_SHIFT = RANDOM.nextInt(13) + 17; // min 17 shift (131072 max value) max 29 shift (536870912 max value) 
	public static final boolean GENERATE_FEATURE_CODES = false;

	/**
	 * Example with KEY_SHIFT 17: KEY_MASK has the top 47 bits set, and VALUE_MASK is 0x1FFFF
	 * (131071), which holds the feature bits.
	 */
	private static final long KEY_MASK = 0xFFFFFFFFFFFFFFFFl << KEY_SHIFT;
	private static final long VALUE_MASK = ~KEY_MASK;
	private static final AtomicLong rollingCode = new AtomicLong(RANDOM.nextLong() & KEY_MASK);
	private static final AtomicLong rollingFeatureCode = new AtomicLong(RANDOM.nextLong() & KEY_MASK);
	/**
	 * Starts as the bare key with value 0, so no feature is licensed until getInitialLicense or
	 * setLicenseCode stores a value.
	 */
	private static final AtomicLong currentFeatureSet = new AtomicLong(rollingCode.get());
	
	/**
	 * Mask from FeatureProvider.getAllFeatures, applied by setLicenseCode(int) so that only known
	 * bits become active.
	 */
	private static int allFeatures = 0;
	
    /**
     * Holds one provider feature string, decoded lazily into a long keyed by rollingFeatureCode.
     * get, lockAndGet and codeEquals all work under rollingCodeLock.
     */
    private static class FeatureSet {
        private AtomicLong code = null;
        FeatureProvider fp;
        
        protected FeatureSet(FeatureProvider fp) {
            this.fp = fp;
        }
        /**
         * The base version does nothing; each subclass decodes its own provider string into code.
         */
        protected void init(AtomicLong code) {    }
        
        /**
         * Returns with rollingCodeLock still held. The value is meant to be passed straight to
         * setLicenseCode(long), whose finally releases that hold; any other use leaves the lock
         * held.
         */
        protected long lockAndGet() {
            rollingCodeLock.lock();
            return get();
        }
        
        /**
         * Takes the lock only when the current thread does not already hold it, so calls from
         * inside locked sections do not change the hold count.
         */
        protected long get() {
            boolean unlock = false;
            if(!rollingCodeLock.isHeldByCurrentThread()) {
                rollingCodeLock.lock();
                unlock=true;
            }
            try {
                if(code == null) {
                    // Assigns the new AtomicLong to code and passes it to init in one step; init
                    // fills it in place.
                    init(code = new AtomicLong());
                }
                return code.get();
            } finally {
                if(unlock) {
                    rollingCodeLock.unlock();
                }
            }
        }
        
        /**
         * Compares the whole codes, key bits included, which checkTrial uses to tell whether the
         * trial and expired sets differ.
         */
        protected boolean codeEquals(FeatureSet other) {
            rollingCodeLock.lock();
            try {
                return get() == other.get();
            } finally {
                rollingCodeLock.unlock();
            }
        }
        
        /**
         * Called from updateRollingCodes with the lock held; it keeps the low value bits and swaps
         * in the current rollingFeatureCode.
         */
        protected void updateRollingCode() {
            if(code!=null)
            code.set((code.get() & VALUE_MASK) + rollingFeatureCode.get());
        }
    }
    
    /**
     * Decodes the provider's trial feature string; checkTrial and the fallbacks in isLicensed and
     * setLicenseCode use this set.
     */
    static private final class TrialFeatureSet extends FeatureSet {
    protected TrialFeatureSet(FeatureProvider fp) { super(fp); }
        protected void init(AtomicLong code) {
            FeatureObfuscator fo = new FeatureObfuscator(License.TRIAL_FEATURE_GROUP);
            fo.decodeFeature(fp.getTrialFeatures(), code, rollingFeatureCode);
        }
    }
    
    private static TrialFeatureSet trialFeatures = null;
    
    /**
     * Decodes the features granted once a license is entered or confirmed.
     */
    static private final class LicensedFeatureSet extends FeatureSet {
    protected LicensedFeatureSet(FeatureProvider fp) { super(fp); }
        protected void init(AtomicLong code) {
            FeatureObfuscator fo = new FeatureObfuscator(License.LICENSED_FEATURE_GROUP);
            fo.decodeFeature(fp.getLicenseEnteredFeatures(), code, rollingFeatureCode);
        }
    }
    
    private static LicensedFeatureSet licenseEnteredFeatures = null;
    
    /**
     * Decodes the features left after a trial, grace period or license has lapsed or been
     * rejected.
     */
    private static final class ExpiredFeatureSet extends FeatureSet {
	protected ExpiredFeatureSet(FeatureProvider fp) { super(fp); }
        protected void init(AtomicLong code) {
            FeatureObfuscator fo = new FeatureObfuscator(License.EXPIRED_FEATURE_GROUP);
            fo.decodeFeature(fp.getExpiredFeatures(), code, rollingFeatureCode);
        }
    }
    
    private static ExpiredFeatureSet expiredFeatures = null;
    
    /**
     * Reentrant, because setLicenseCode and FeatureSet.get may run while the same thread already
     * holds it through lockAndGet or getInitialLicense.
     */
    public final static ReentrantLock rollingCodeLock = new ReentrantLock();

    /**
     * Supplies the mask of all feature bits and the three encoded feature strings, each decoded
     * under its own group name.
     */
    public interface FeatureProvider {
        public int getAllFeatures();
        public String getTrialFeatures();
        public String getLicenseEnteredFeatures();
        public String getExpiredFeatures();
    }
    
    private static Context appContext;
    
    /**
     * Add a new license code listener.  It notifies whenever the license
     * code changes.
     * @param listener New listener.
     */
    public static void addListener(LicenseListener listener) {
        // Synchronized on the list itself, the same lock under which setLicenseCode clones the
        // list before it notifies listeners.
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove a license code listener.
     * @param listener Listener to remove.
     */
    public static void removeListener(LicenseListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Holds the single pending getCheckUpgradeResult request; checkUpgrade fires it once and
     * clears it.
     */
    private static final class CheckUpgradeListener {
        private Handler handler;
        private int what;
        private CheckUpgradeListener(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }
        protected void notifyCompletion() {
            License.notifyCompletion(handler, what);
        }
    }
    
    private static CheckUpgradeListener checkUpgradeListener;
    /**
     * Listeners get onChange with the new license value after setLicenseCode changes it, outside
     * rollingCodeLock.
     */
    private static ArrayList<LicenseListener> listeners = new ArrayList<LicenseListener>(1);
    private static UpgradePackageType upgradePackageType = UpgradePackageType.UNKNOWN;
    private static UpgradePackageType detectedType;
    /**
     * NOT_SET until getNonMarketUpgradeStatus loads it; isTrial logs an error when it is read in
     * that state.
     */
    private static UpgradeStatus nonMarketUpgradeStatus = UpgradeStatus.NOT_SET;
    static UpgradeStatus marketUpgradeStatus = UpgradeStatus.NOT_SET;
    private static Handler messageHandler;
    private static int marketUninstalledMsg;
    /**
     * Written by the background threads and read by notifyCompletion, which sends it as the
     * message object.
     */
    private static UpgradeAction checkUpgradeResult = UpgradeAction.NONE;

    /**
     * Guarded by checkUpgradeLock, together with checkUpgradeListener, so a result request either
     * gets an immediate reply or is registered before checkUpgrade reads the listener.
     */
    private static boolean checkUpgradeDone = false;
    private static final Object checkUpgradeLock = new Object();
    
    /** Report various action and errors in license upgrades, trial conversion, and repair. */
    public static enum UpgradeAction {
        /** No action */
        NONE,
        /** An upgrade package was detected, prompt for the license key */
        LICENSE_PROMPT,
        /** The license key entered in the upgrade app was invalid */
        INVALID_PROMPT,
        /** The license key has not been validated yet */
        UNCONFIRMED_PROMPT,
        /** The grace period for entering a license key has expired. */
        EXPIRED_PROMPT,
        /** Periodic reminder to enter the license key. */
        REMINDER_PROMPT,
        /** The trial has expired. */
        UPGRADE_PROMPT,
        /** We are checking the Android market for licensing status.  Wait until we finish checking and then get the result. */
        MARKET_LOOKUP_PROMPT,
        /** The Android market says that this copy of Rendador is invalid. */
        MARKET_INVALID_PROMPT,
        /** The Android market license could not be confirmed. */
        MARKET_UNCONFIRMED_PROMPT,
        /** The Android market has returned an error, tell the user to try again later. */
        MARKET_ERROR_PROMPT,
        /** The user is not signed in to the Android market */
        MARKET_SIGN_IN_PROMPT,
        /** The Rendador upgrader has been uninstalled, tell the user to reinstall it. */
        MARKET_UNINSTALLED_PROMPT,
        /** The upgrade package is not correctly signed. */
        BAD_PACKAGE_PROMPT,
        /** The licensing state is unknown. */
        BAD_STATE_PROMPT;
    }
    
    /**
     * Asynchronous check for various upgrade conditions.
     * 
     * @param handler The UI thread handler that you want to receive the result message.
     * @param what The object code in the Message to post when completed.  It will be given the result of this check as its object.
     */
    public static void startBackgroundCheckUpgrade(final Handler handler, final int what) {
        // Clears the done flag first, so a getCheckUpgradeResult during this run waits for a
        // checkUpgrade completion instead of replying with the old result.
        synchronized(checkUpgradeLock) {
            checkUpgradeDone = false;
        }
        new LowPriThread() {
            public void run() {
                setName(Cryptics.DI.getMsg());
                // Re-runs package detection, so the result reflects an upgrade package installed
                // or removed since init.
                UpgradePackageType newPackageType = checkUpgradePackageType();
                // A changed type resets the stored market status and turns the three notification
                // flags back on, so that prompts muted for the old package show again.
                if(newPackageType.getId() != upgradePackageType.getId()) {
                    setUpgradePackageType(newPackageType);
                    AndroidUtil.setBooleanPref(null, "showUpgrade", true);
                    setMarketUpgradeStatus(UpgradeStatus.NOT_SET);
                    AndroidUtil.setBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true);
                    AndroidUtil.setBooleanPref(null, NOTIFY_INVALID_LICENSE, true);
                    AndroidUtil.setBooleanPref(null, NOTIFY_MARKET_ERROR, true);
                    if(upgradePackageType.getId()==UpgradePackageType.MARKET.getId()) {
                        // For a new MARKET type, polls every two seconds until no market request
                        // is in flight (marketResponseListener null); an interrupt ends the wait
                        // early.
                        while(true) {
                            synchronized (FacebookListener.class) {
                                if(marketResponseListener==null) break;
                            }
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                    if(upgradePackageType.getId()==UpgradePackageType.NON_MARKET.getId()) {
                        // An unconverted trial on a new NON_MARKET package starts the grace period
                        // and reminder clock now, marks the status UPGRADED and grants licensed
                        // features; any state other than LICENSE_VALID then asks for the license
                        // key.
                        if(checkUpgradeResult != UpgradeAction.LICENSE_PROMPT && nonMarketUpgradeStatus.getId()!=UpgradeStatus.LICENSE_VALID.getId()) {
                            if(UpgradeStatus.TRIAL.getId() == nonMarketUpgradeStatus.getId() || UpgradeStatus.TRIAL_EXPIRED.getId() == nonMarketUpgradeStatus.getId()) {
                                long now = System.currentTimeMillis();
                                obfuscatedPreferences.putString(LICENSE_GRACE_START, Long.toString(now));
                                obfuscatedPreferences.putString(LICENSE_REMINDER_SHOWN, Long.toString(now));
                                setNonMarketUpgradeStatus(UpgradeStatus.UPGRADED);
                                // The argument call takes rollingCodeLock first, and
                                // setLicenseCode releases it.
                                setLicenseCode(licenseEnteredFeatures.lockAndGet());
                            }
                            checkUpgradeResult = UpgradeAction.LICENSE_PROMPT;
                        } else {
                            checkUpgradeResult = nonMarketLicenseCheck();
                        }
                    } else {
                        checkUpgrade();
                    }
                } else {
                    // With the type unchanged, the only result is a key prompt for a NON_MARKET
                    // install that is not yet valid; all other cases give NONE.
                    if(upgradePackageType.getId() == UpgradePackageType.NON_MARKET.getId() && checkUpgradeResult != UpgradeAction.LICENSE_PROMPT && nonMarketUpgradeStatus.getId()!=UpgradeStatus.LICENSE_VALID.getId()) {
                        checkUpgradeResult = UpgradeAction.LICENSE_PROMPT;
                    } else {
                        checkUpgradeResult = UpgradeAction.NONE;
                    }
                }
                // The caller's handler is notified directly here, with whatever checkUpgradeResult
                // holds.
                notifyCompletion(handler, what);
            }
        }.start();
    }
    
    /**
     * Asynchronous check for various upgrade conditions.  The result can be fetched with getCheckUpgradeResult().
     */
    private static void startBackgroundCheckUpgrade() {
        synchronized(checkUpgradeLock) {
            checkUpgradeDone = false;
        }
        new LowPriThread() {
            public void run() {
                setName(Cryptics.DH.getMsg());
                // Used at start-up; the result is fetched later through getCheckUpgradeResult.
                checkUpgrade();
            }
        }.start();
    }
    
    /**
     * Update information about a user's licensing status.
     */
    private static void checkUpgrade() {
        // Works out the action from the stored statuses and the detected package, setting the
        // matching feature code on the way, then wakes any waiting result request.
        checkUpgradeResult = UpgradeAction.NONE;

        // Reloads both stored statuses so the branches below act on persisted values.
        License.getMarketUpgradeStatus();
        License.getNonMarketUpgradeStatus();
        // getUpgradePackageType keeps a stored MARKET or NON_MARKET type even when detection now
        // finds no upgrade package; the MARKET case below relies on that to notice a removed
        // upgrader.
        int upt = getUpgradePackageType(License.detectedType).getId();

        // Without an upgrade package, only the trial statuses matter: a running trial is checked
        // for expiry, and an expired trial keeps the expired features.
        if(UpgradePackageType.NO_UPGRADE.getId() == upt) {
            if(nonMarketUpgradeStatus == UpgradeStatus.TRIAL) {
                checkUpgradeResult = checkTrial(checkUpgradeResult);
            } else if(nonMarketUpgradeStatus == UpgradeStatus.TRIAL_EXPIRED) {
                setLicenseCode(expiredFeatures.lockAndGet());
            }
        } else if(UpgradePackageType.MARKET.getId() == upt) {
            // The stored type is MARKET but no package is installed now. The first time this
            // happens the prompt is shown and the status becomes LICENSE_INVALID; later runs keep
            // the expired features without prompting again.
            if(detectedType.getId()==UpgradePackageType.NO_UPGRADE.getId()) {
                if(marketUpgradeStatus.getId()!=UpgradeStatus.LICENSE_INVALID.getId()) {
                    checkUpgradeResult = UpgradeAction.MARKET_UNINSTALLED_PROMPT;
                    AndroidUtil.setBooleanPref(null, MARKET_UPGRADER_UNINSTALLED, true);
                    AndroidUtil.setBooleanPref(null, NOTIFY_INVALID_LICENSE, false);
                    setMarketUpgradeStatus(UpgradeStatus.LICENSE_INVALID);
                }
                setLicenseCode(expiredFeatures.lockAndGet());
                marketUpgradeUninstalled = true;
            } else if(performInitialMarketLicenseCheck(false)) {
                checkUpgradeResult = UpgradeAction.MARKET_LOOKUP_PROMPT;
            } else {
                // Otherwise the decision comes from stored state; the NON_MARKET branch covers
                // onServiceError having switched the type during the request.
                if(UpgradePackageType.MARKET.getId() == upgradePackageType.getId()) {
                    checkUpgradeResult = processStoredMarketStatus();
                } else if(UpgradePackageType.NON_MARKET.getId() == upgradePackageType.getId()) {
                    checkUpgradeResult = nonMarketLicenseCheck();
                }
            }
        } else if(UpgradePackageType.NON_MARKET.getId() == upt) {
            checkUpgradeResult = nonMarketLicenseCheck();
        } else {
            if(UpgradePackageType.BAD_PACKAGE.getId() == upt) {
                // BAD_PACKAGE covers a signature mismatch or a matched package that could not be
                // read; UNKNOWN falls to BAD_STATE_PROMPT.
                checkUpgradeResult = UpgradeAction.BAD_PACKAGE_PROMPT;
            } else {
                log.error(Cryptics.F.getMsg());
                checkUpgradeResult = UpgradeAction.BAD_STATE_PROMPT;
            }
        }
        // The listener fires and the done flag is set under the same lock that
        // getCheckUpgradeResult takes.
        synchronized(checkUpgradeLock) {
            if(checkUpgradeListener != null) {
                checkUpgradeListener.notifyCompletion();
                checkUpgradeListener = null;
            }
            checkUpgradeDone = true;
        }
    }
    
    /**
     * Handler must be non-null. The action is read once, so the message carries the result as it
     * was at this moment.
     */
    private static void notifyCompletion(Handler handler, int what) {
        final UpgradeAction action = checkUpgradeResult;
        Message msg = Message.obtain(handler, what, action);
        handler.sendMessage(msg);
    }
    
    private static Handler appTimerHandler = null;
    private static boolean appTimerStarted = false;
    private static final long CHECK_LICENSE_TIMEOUT = 120000; // Two minutes
    
    
    /**
     * Starts at most one timer until stopAppTimer clears appTimerStarted. MARKET always asks for
     * the market timer; NON_MARKET asks only when the stored setLicenseKey flag is on; other types
     * send nothing.
     */
    private static void startAppTimer() {
        if(appTimerHandler != null && !appTimerStarted) {
            if(upgradePackageType == UpgradePackageType.MARKET) {
                Message msg = Message.obtain(appTimerHandler, START_MARKET_TIMER);
                appTimerStarted = true;
                appTimerHandler.sendMessage(msg);
            } else if(upgradePackageType == UpgradePackageType.NON_MARKET) {
                if(shouldDoNonMarketLicenseCheck()) {
                    Message msg = Message.obtain(appTimerHandler, START_NON_MARKET_TIMER);
                    appTimerStarted = true;
                    appTimerHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sends STOP_TIMER and clears the started flag, so a later setNonMarketLicenseCheck(true) can
     * start the timer again.
     */
    private static void stopAppTimer() {
        if(appTimerHandler != null) {
            Message msg = Message.obtain(appTimerHandler, STOP_TIMER);
            appTimerStarted = false;
            appTimerHandler.sendMessage(msg);
        }
    }
    
    /**
     * Replies at once if the last check finished. Otherwise it registers the handler for
     * checkUpgrade to notify, and a second call before then replaces the first registration. A
     * null handler is only logged.
     */
    public static void getCheckUpgradeResult(Handler handler, int what) {
        if(handler == null) {
            log.error(Cryptics.DQ.getMsg());
        } else {
            synchronized(checkUpgradeLock) {
                if(checkUpgradeDone) {
                    notifyCompletion(handler, what);
                } else {
                    checkUpgradeListener = new CheckUpgradeListener(handler, what);
                }
            }
        }
    }

    /**
     * Returns the cached upgrade package type, reading it from the obfuscated preferences if it is not known yet.
     */
    public static UpgradePackageType getCachedUpgradePackageType() {
        // Reads the store only while the type is UNKNOWN; after that the field is returned as is.
        if (upgradePackageType == UpgradePackageType.UNKNOWN) {
            try {
            	String pref = obfuscatedPreferences.getString(UPGRADE_PACKAGE_TYPE);
                if (pref != null) {
                    upgradePackageType = UpgradePackageType.valueOf(pref);
                }
            } catch (Exception e) {
                log.error(Cryptics.I.getMsg(), e);
                upgradePackageType = UpgradePackageType.UNKNOWN;
                obfuscatedPreferences.putString(UPGRADE_PACKAGE_TYPE, upgradePackageType.name());
            }
        }
        return upgradePackageType;
    }

    /**
     * Merges the stored and detected types. Example: stored UNKNOWN with detected NON_MARKET gives
     * NON_MARKET. Stored MARKET with detected NO_UPGRADE keeps MARKET. Stored NON_MARKET with
     * detected MARKET switches to MARKET. Any change is persisted.
     */
    private static UpgradePackageType getUpgradePackageType(UpgradePackageType currentType) {
        getCachedUpgradePackageType();
        int upt = upgradePackageType.getId();
        if (UpgradePackageType.UNKNOWN.getId() == upt || UpgradePackageType.NO_UPGRADE.getId() == upt || UpgradePackageType.BAD_PACKAGE.getId() == upt) {
            upgradePackageType = currentType;
            setUpgradePackageType(upgradePackageType);
        } else {
            if (currentType.getId() != upgradePackageType.getId()) {
                if (currentType.getId() == UpgradePackageType.MARKET.getId() || currentType.getId() == UpgradePackageType.NON_MARKET.getId()) {
                    upgradePackageType = currentType;
                    setUpgradePackageType(upgradePackageType);
                }
            }
        }
        return upgradePackageType;
    }

    /**
     * Tries com.rendador.upgrade, then com.rendador.upgradenm, then com.rendador.upgrade.old, moving
     * on only when the previous package isn't installed. Any signature result other than a match
     * or an unknown package gives BAD_PACKAGE, as does a matched package that can't be found.
     */
    private static UpgradePackageType checkUpgradePackageType() {
        // Starts from BAD_PACKAGE, so any path that sets nothing else reports a bad package.
        PackageManager pm = appContext.getPackageManager();
        UpgradePackageType type = UpgradePackageType.BAD_PACKAGE;
    
        // check for market upgrades first
        int stat = pm.checkSignatures("com.rendador.basic", "com.rendador.upgrade");
        if (stat == PackageManager.SIGNATURE_MATCH) {
            try {
                PackageInfo pkg = pm.getPackageInfo("com.rendador.upgrade", 0);
                // A matching upgrade package counts as MARKET only from versionCode 7 with a
                // working market environment; older or unconfirmed installs fall back to
                // NON_MARKET.
                if (pkg.versionCode >= 7 && checkMarketEnv(pm)) { 
                    type = UpgradePackageType.MARKET;
                    AndroidUtil.removePref(null, MARKET_UPGRADER_UNINSTALLED); 
                } else {
                    type = UpgradePackageType.NON_MARKET; 
                }
                // Both recognised upgrade packages switch this app's launcher to the premium entry
                // and hide the upgrade package's own icon.
                setPackageState(pm, true, true); 
            } catch (PackageManager.NameNotFoundException e) {
            	// The signature matched but the package info could not be read, so the type stays
            	// BAD_PACKAGE.
            	log.error(Cryptics.M.getMsg(), e);
            }
        } else {
            if (stat == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
                stat = pm.checkSignatures("com.rendador.basic", "com.rendador.upgradenm");
                if (stat == PackageManager.SIGNATURE_MATCH) {
                    type = UpgradePackageType.NON_MARKET;
                    setPackageState(pm, true, true); 
                } else if (stat == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
                    // check for an old non-market upgrade
                    stat = pm.checkSignatures("com.rendador.basic", "com.rendador.upgrade.old");
                    if (stat == PackageManager.SIGNATURE_MATCH) {
                        type = UpgradePackageType.NON_MARKET;
                        // The old package also switches to premium, but its icon is left visible.
                        setPackageState(pm, true, false); 
                    } else if (stat == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
                        type = UpgradePackageType.NO_UPGRADE;
                    }
                }
            }
        }
        return type;
    }

    /**
     * If I have a market SIGNATURE_MATCH, then check for Google Market on this system.
     * 
     * @param pm
     * @return false means there is some key market value missing and I should make <b>no</b><tt> type == MARKET_UPGRADE</tt>
     *         assumptions until that is fixed.
     */
    private static boolean checkMarketEnv(PackageManager pm) {
        // Requires SDK 3 or later. The upgrade package must declare an enabled
        // MarketLicenseService, and a bind to the ILicensingService action must succeed; any other
        // outcome returns false.
        boolean ret = false;
        if (AndroidUtil.getSDK() >= 3) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo("com.rendador.upgrade", PackageManager.GET_SERVICES);
                // now look thru all services for the LicenseService
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if ("com.rendador.upgrade.MarketLicenseService".equals(serviceInfo.name)) {
                        // found it, now check that it's enabled
                        if (serviceInfo.enabled) {
                            // test if Google Market can complete a bind to the service required
                            Intent intent = new Intent(ILicensingService.class.getName()); 
                            // unbind again as soon as the connection comes up
                            ServiceConnection conn = new ServiceConnection() {
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    try {
                                        appContext.unbindService(this);
                                    } catch(Exception e) {
                                    }
                                }

                                public void onServiceDisconnected(ComponentName name) {
                                }
                            };  
                            try {
                                // Flags 0 means the bind does not create the service; true only
                                // shows that the system accepted the bind request.
                                if (appContext.bindService(intent, conn, 0)) {
                                    ret = true; 
                                }
                            } catch (Exception e) {
                                if (Logger.shouldSelectivelyLog()) {
                                    log.error(e);
                                }
                            }
                        } else {
                        	log.error(Cryptics.ES.getMsg());
                        }
                        // Stops after the named service whether or not it was enabled; no later
                        // entry is examined.
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return ret;
    }

    /**
     * A disabled BasicLaunch component marks the premium state. Moving to or from premium swaps
     * the enabled states of BasicLaunch and UpgradeLaunch, and hideUpgrade also disables the
     * upgrade package's launch activity.
     */
    private static void setPackageState(PackageManager pm, boolean toPremium, boolean hideUpgrade) {
        boolean needLauncherRestart = false;
        
        try {
            ComponentName blcn = new ComponentName("com.rendador.basic", "com.rendador.music.BasicLaunch");
            // Compared with the target state, so a call that matches the current state makes no
            // component changes.
            boolean isPremium = pm.getComponentEnabledSetting(blcn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (isPremium != toPremium) {
                int desiredState = toPremium ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                try {
                    pm.setComponentEnabledSetting(blcn, desiredState, PackageManager.DONT_KILL_APP);
                    // Set only after the switch succeeds, so a failed change does not trigger a
                    // launcher restart.
                    needLauncherRestart = true;
                } catch (Exception e) {
                }
                try {
                    ComponentName ulcn = new ComponentName("com.rendador.basic", "com.rendador.music.UpgradeLaunch");
                    pm.setComponentEnabledSetting(ulcn, toPremium ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    needLauncherRestart = true;
                } catch (Exception e) {
                }
            }
            // Example: the market package gives toPremium and hideUpgrade both true, so its
            // launcher entry is disabled as well; the old non-market package passes false and
            // keeps its icon.
            if (toPremium && hideUpgrade) {
                Intent intent = pm.getLaunchIntentForPackage("com.rendador.upgrade"); 
                if (intent != null) {
                    ComponentName ucn = intent.getComponent();
                    int s = pm.getComponentEnabledSetting(ucn);
                    if (s != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        try {
                            pm.setComponentEnabledSetting(ucn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                        }
                        needLauncherRestart = true;
                    }
                }            
            }
        } catch (Exception e) {
            log.error("Exception trying to set appplication icons", e);
        }
        
        // Restarting the home app makes launcher icons reflect the changed enabled states.
        if (needLauncherRestart) {
            restartLauncher(pm);
        }
    }

    @SuppressWarnings("deprecation")
    private static void restartLauncher(PackageManager pm) {
        try {
            // restart the home screen app so it picks up the changed launcher icons
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = pm.resolveActivity(i, 0);
            if (ri != null) {
                ActivityInfo ai = ri.activityInfo;
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                am.restartPackage(ai.packageName);
            } else {
                log.error("License.restartLauncher: no home activity"); 
            }
        } catch (Exception e) {
            log.error("License.restartLauncher", e);
        }
    }

	/**
	 * Persists the name, not the per-launch id, so the value can be read back with valueOf after a
	 * restart.
	 */
	public static void setUpgradePackageType(UpgradePackageType type) {
		upgradePackageType = type;
		obfuscatedPreferences.putString(UPGRADE_PACKAGE_TYPE, upgradePackageType.name());
	}

	/**
	 * A trialStart of 0 means the trial has not started: the start time is recorded and trial
	 * features granted. Example: started 2 days ago, the 3-day window leaves 1 day, so nothing
	 * changes; at 3 days or more the trial expires.
	 */
	private static UpgradeAction checkTrial(UpgradeAction ret) {
		long trialStart = License.getLegacyLongValue(TRIAL_START, 0);		
		if(trialStart == 0) {
			obfuscatedPreferences.putString(TRIAL_START, Long.toString(System.currentTimeMillis()));
			setLicenseCode(trialFeatures.lockAndGet());
		} else {
			long timeLeft = timeRemaining(TRIAL_START,TRIAL_INSTALL_TIME);
			if(timeLeft <= 0) {
				setNonMarketUpgradeStatus(UpgradeStatus.TRIAL_EXPIRED);
				setLicenseCode(expiredFeatures.lockAndGet());
				// The upgrade prompt appears only when the expired set differs from the trial set;
				// a provider that gives both the same features sees no prompt.
				if(!trialFeatures.codeEquals(expiredFeatures))
					ret = UpgradeAction.UPGRADE_PROMPT;
			}
		}
		return ret;
	}
	
	/**
	 * True only for a non-market TRIAL with no market status recorded, so an install with any
	 * market result is never reported as a trial.
	 */
	public static boolean isTrial() {
		if (nonMarketUpgradeStatus==null || nonMarketUpgradeStatus.getId()==UpgradeStatus.NOT_SET.getId()) {
			log.error("License.isTrial() called before upgrade status is initialized");
		}
		return nonMarketUpgradeStatus!=null && nonMarketUpgradeStatus.getId()==UpgradeStatus.TRIAL.getId() && 
		       (marketUpgradeStatus==null || marketUpgradeStatus.getId() == UpgradeStatus.NOT_SET.getId());
	}

	/**
	 * Sets a raw bitmask. An unchanged value does nothing, so listeners are not notified and
	 * nothing is written.
	 */
	public static final void setLicenseCode(int license) {
	    boolean updated = false;
	    // Locks only when the lock is not already held, but the finally always unlocks once, so a
	    // caller that holds the lock loses one hold count here.
	    if(!rollingCodeLock.isHeldByCurrentThread()) rollingCodeLock.lock();
	    try {
            if((currentFeatureSet.get() & VALUE_MASK) != license) {
                // A key mismatch replaces the requested value with the trial value instead of
                // trusting currentFeatureSet; a match re-keys all codes before the write.
                if((currentFeatureSet.get() & KEY_MASK) != License.rollingCode.get()) {
                    license = (int)((License.trialFeatures.get() & VALUE_MASK));
                    log.error(Cryptics.CQ.getMsg());
                } else {
                    updateRollingCodes();
                }
                // allFeatures limits the active bits. Example: allFeatures 0b0111 and license
                // 0b1101 make 0b0101 active, while the unmasked 13 is what gets stored and sent to
                // listeners.
                currentFeatureSet.set((allFeatures & license) + License.rollingCode.get());
                obfuscatedPreferences.putString(LICENSE_CODE, Integer.toString(license));
                updated = true;
            }
	    } finally {
	        rollingCodeLock.unlock();
	    }

        // Listeners run outside rollingCodeLock, on a cloned list, so they can add or remove
        // listeners or call back into License without deadlocking.
        if(updated) {
    	    ArrayList<LicenseListener> tocall;
    	    synchronized(listeners) { 
    		tocall = (ArrayList<LicenseListener>)listeners.clone();
    	    }
    	    for(LicenseListener listener : tocall) {
                listener.onChange(license);
            }
    	}
	}
	
    /**
     * Accepts only a FeatureSet code. Its key must equal rollingFeatureCode, and
     * currentFeatureSet's key must equal rollingCode; otherwise the trial code is used. The
     * finally releases the hold taken by the lockAndGet that produced the argument.
     */
    private static final void setLicenseCode(long code) {
        Integer newValue = null;
        if(!rollingCodeLock.isHeldByCurrentThread()) rollingCodeLock.lock();
        try {
            if((KEY_MASK & code) != License.rollingFeatureCode.get() || ((License.currentFeatureSet.get() & KEY_MASK) != License.rollingCode.get())) {
                code = License.trialFeatures.get();
                log.error(Cryptics.CQ.getMsg());
            } else {
                updateRollingCodes();
            }

            // Only the value bits are compared. Re-keying has already happened, so the old key
            // bits still in code are dropped by VALUE_MASK.
            if((License.currentFeatureSet.get() & VALUE_MASK) != (VALUE_MASK & code)) {
                newValue = (int)(VALUE_MASK & code);
                License.currentFeatureSet.set((VALUE_MASK & code) + License.rollingCode.get());
                obfuscatedPreferences.putString(LICENSE_CODE, Integer.toString(newValue));
            }
        } finally {
            rollingCodeLock.unlock();
        }

        if (newValue != null) {
            ArrayList<LicenseListener> tocall;
            synchronized (listeners) {
                tocall = (ArrayList<LicenseListener>) listeners.clone();
            }
            for (LicenseListener listener : tocall) {
                listener.onChange(newValue);
    }}}
	
	/**
	 * Loads the saved feature value under the lock. A stored string is used and any legacy plain
	 * preference is removed. A null stored string makes toString throw, and the
	 * NullPointerException branch falls back to the legacy int preference, where -1 means absent.
	 */
	private static void getInitialLicense(boolean checkConversion) {
	    rollingCodeLock.lock();
	    try {
	        currentFeatureSet.set(Integer.parseInt(obfuscatedPreferences.getString(LICENSE_CODE).toString()) + rollingCode.get());
        	AndroidUtil.removePref(null, LICENSE_CODE);
	    } catch(NullPointerException e) {
            int license = AndroidUtil.getIntPref(null,LICENSE_CODE,-1);
            
            // At start-up a legacy value marks the install for conversion and is used as is,
            // without migration; convert later calls this again with false.
            if(checkConversion && license!=-1) {
                conversionState = ConversionStates.REQUIRED;
                currentFeatureSet.set(license + rollingCode.get());
                return;
            } else if(license!=-1){
                currentFeatureSet.set(license + rollingCode.get());
                obfuscatedPreferences.putString(LICENSE_CODE, Long.toString(currentFeatureSet.get() & VALUE_MASK));
                AndroidUtil.removePref(null, LICENSE_CODE);
                return;
            }

        	// With neither a stored nor a legacy value, the trial features apply; lockAndGet adds
        	// a second hold, which setLicenseCode releases, and the finally below releases this
        	// method's own hold.
        	setLicenseCode(trialFeatures.lockAndGet());
	    } catch(ValidationException e) {
	        // An entry that fails validation or parsing leaves the value at 0 under the current
	        // key, so no feature is licensed.
	        log.error(Cryptics.R.getMsg());
	        currentFeatureSet.set(rollingCode.get());
	    } catch(NumberFormatException e) {
	        log.error(Cryptics.S.getMsg(),e);
	        currentFeatureSet.set(rollingCode.get());
	    } finally {
	        rollingCodeLock.unlock();
	    }
    }
	
    /**
     * The used set is static, so every UniqueRandom shares one history; nextInt retries until it
     * draws an int not handed out before.
     */
    static private class UniqueRandom {
        static private HashSet<Integer> used = new HashSet<Integer>(); 
        static private SecureRandom r = new SecureRandom();
        public int nextInt() {
            int ret;
            do {
                ret = r.nextInt();
            } while(used.contains(ret));
            used.add(ret);
            return ret;
        }
    }
	
	// Stat names
	private final static String LICENSE_CODE = "licenseCode";
	private final static String UPGRADE = "upgrade";
	private final static String TRIAL_START = "trialStart";
	private final static String LICENSE_GRACE_START = "licenseGraceStart";
	private final static String LICENSE_REMINDER_SHOWN = "licenseReminder";
	private final static String UPGRADE_PACKAGE_TYPE = "upgradePackageType";
	private static final String NOTIFY_UNCONFIRMED_LICENSE = "notifyUnconfirmedLicense";
	private static final String NOTIFY_INVALID_LICENSE = "notifyInvalidLicense";
	private static final String NOTIFY_MARKET_ERROR = "notifyMarketError";
	private static final String MARKET_UPGRADER_UNINSTALLED = "marketUpgraderUninstalled";

	// Timers
	private final static long TRIAL_INSTALL_TIME = 3*24*60*60*1000l; // 3 days for the Trial.
	/**
	 * Grace period counted from licenseGraceStart; 259,200,000 ms still fits in an int.
	 */
	private final static long LICENSE_GRACE_TIME = 3*24*60*60*1000; // 3 days to get back to non-market server.
	/**
	 * 86,400,000 ms between key-entry reminders, checked by graceRemind.
	 */
	private final static long REMINDER_TIME = 24*60*60*1000; // 1 day between reminders
	
	/**
	 * LICENSE_VALID extends the validity window by 28 days and, coming from any other status,
	 * turns the unconfirmed and invalid notices back on. LICENSE_INVALID sets the window to end
	 * now. The status is persisted by name.
	 */
	public static void setNonMarketUpgradeStatus(UpgradeStatus status) {
		int st = status.getId();
		if (UpgradeStatus.LICENSE_VALID.getId()==st) {
			setExpirationTime(true);
			if (nonMarketUpgradeStatus!=UpgradeStatus.LICENSE_VALID) {
				AndroidUtil.setBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true);
				AndroidUtil.setBooleanPref(null, NOTIFY_INVALID_LICENSE, true);
			}
		} else if (UpgradeStatus.LICENSE_INVALID.getId()==st) {
			setExpirationTime(false);
		}
		nonMarketUpgradeStatus = status;
		obfuscatedPreferences.putString(UPGRADE, status.name());
	}
	
	/**
	 * Reads the stored status name; an unknown name becomes TRIAL_EXPIRED, which is written back.
	 */
	public static UpgradeStatus getNonMarketUpgradeStatus() {
	    String upgradeStatusStr = null;
	    try {
	        upgradeStatusStr = obfuscatedPreferences.getString(UPGRADE);
		} catch (ValidationException e) {
			log.error(Cryptics.AB.getMsg());
			nonMarketUpgradeStatus = UpgradeStatus.TRIAL_EXPIRED;
            obfuscatedPreferences.putString(UPGRADE, nonMarketUpgradeStatus.name());
		}
		if (upgradeStatusStr != null) {
	        try {
    	        nonMarketUpgradeStatus = UpgradeStatus.valueOf(upgradeStatusStr);
    		} catch (Exception e) {
    			log.error(Cryptics.AC.getMsg());
    			nonMarketUpgradeStatus = UpgradeStatus.TRIAL_EXPIRED;
    			obfuscatedPreferences.putString(UPGRADE, nonMarketUpgradeStatus.name());
    		}
	    } else {
	        // Reached when the store yields no string: the legacy plain preference holds an
	        // ordinal, defaulting to TRIAL, is copied into the store and removed. An out-of-range
	        // ordinal gives TRIAL_EXPIRED.
	        int pref;
	        try {
    	        pref = AndroidUtil.getIntPref(null, UPGRADE, UpgradeStatus.TRIAL.ordinal());
    	        nonMarketUpgradeStatus = UpgradeStatus.values()[pref];
	        } catch(ArrayIndexOutOfBoundsException e) {
	            log.error(Cryptics.AD.getMsg(), e);
	            nonMarketUpgradeStatus = UpgradeStatus.TRIAL_EXPIRED;
	        }
	        obfuscatedPreferences.putString(UPGRADE, nonMarketUpgradeStatus.name());
            AndroidUtil.removePref(null, UPGRADE);
	    }
    	return nonMarketUpgradeStatus;
    }
	
	/**
	 * Maps the non-market status to features and an action. Trial states on a NON_MARKET package
	 * start the grace period and prompt for a key. UPGRADED keeps trial features until grace runs
	 * out. INVALID gets expired features. UNCONFIRMED keeps licensed features during grace. VALID
	 * gets licensed features.
	 */
	private static UpgradeAction nonMarketLicenseCheck() {
        UpgradeAction ret = UpgradeAction.NONE;
        int nmus = nonMarketUpgradeStatus.getId();
        if(UpgradeStatus.TRIAL.getId() == nmus || UpgradeStatus.TRIAL_EXPIRED.getId() == nmus){
            // must be a leftover trial that has been updated
            if (upgradePackageType == UpgradePackageType.NON_MARKET) {
                long now = System.currentTimeMillis();
                obfuscatedPreferences.putString(LICENSE_GRACE_START, Long.toString(now));
                obfuscatedPreferences.putString(LICENSE_REMINDER_SHOWN, Long.toString(now));
                setNonMarketUpgradeStatus(UpgradeStatus.UPGRADED);
                setLicenseCode(licenseEnteredFeatures.lockAndGet());
                ret = UpgradeAction.LICENSE_PROMPT;
            } else if(nonMarketUpgradeStatus == UpgradeStatus.TRIAL) {
                ret = checkTrial(ret);
            }
        } else if(UpgradeStatus.UPGRADED.getId() == nmus) {
            if(checkGraceExpired()) {
                ret = UpgradeAction.EXPIRED_PROMPT;
            } else {
                setLicenseCode(trialFeatures.lockAndGet());
                // While still in grace, a reminder prompt appears at most once per REMINDER_TIME.
                if(graceRemind()) {
                    ret =UpgradeAction.REMINDER_PROMPT;
                }
            }
        } else if(UpgradeStatus.LICENSE_INVALID.getId() == nmus) {
            setLicenseCode(expiredFeatures.lockAndGet());
            // Both prompts can be muted through their notify flags, which the status setters turn
            // back on.
            if(AndroidUtil.getBooleanPref(null, NOTIFY_INVALID_LICENSE, true)) {
                ret = UpgradeAction.INVALID_PROMPT;
            }
        } else if(UpgradeStatus.LICENSE_UNCONFIRMED.getId() == nmus) {
            if(checkGraceExpired()) {
                if(AndroidUtil.getBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true)) {
                    ret = UpgradeAction.UNCONFIRMED_PROMPT;
                }
            } else {
                setLicenseCode(licenseEnteredFeatures.lockAndGet());
            }
        } else if(UpgradeStatus.LICENSE_VALID.getId() == nmus) {
	        setLicenseCode(licenseEnteredFeatures.lockAndGet());
		}
		return ret;
	}
	
	/**
	 * Once the grace time has run out, marks GRACE_EXPIRED and switches to expired features as
	 * side effects before returning true.
	 */
	private static boolean checkGraceExpired() {
		boolean ret = timeRemaining(LICENSE_GRACE_START,LICENSE_GRACE_TIME) <= 0;
		if(ret) {
			setNonMarketUpgradeStatus(UpgradeStatus.GRACE_EXPIRED);
			setLicenseCode(expiredFeatures.lockAndGet());
		}
		return ret;
	}
	
    /**
     * Milliseconds left in the period from the stored start time. Example: start 1,000 and period
     * 259,200,000 at time 259,201,000 give 0, which callers treat as expired. A missing start (0)
     * gives Long.MAX_VALUE, so it never expires.
     */
    public static long timeRemaining(String key, long period) {
        long ret = Long.MAX_VALUE;
        long start = getLegacyLongValue(key, 0);
        if(start != 0) {
            ret = start+period-System.currentTimeMillis(); 
        } else {
            log.error(Cryptics.Y.getMsg() + key);
        }
        return ret; 
	}

	/**
	 * Check if a periodic reminder to reenter the license key needs to be sent
	 */
	private static boolean graceRemind() {
		boolean ret = false;
		long last = getLegacyLongValue(LICENSE_REMINDER_SHOWN, 0);
		if(last != 0) {
    		long now = System.currentTimeMillis();
    		ret = (now - last) > REMINDER_TIME;
    		if(ret) {
            	obfuscatedPreferences.putString(LICENSE_REMINDER_SHOWN, Long.toString(now));
    		}
		} else {
	        log.error(Cryptics.AA.getMsg());
		}
    	return ret;
	}
	
	/**
	 * Only NON_MARKET installs past the trial states accept a key.
	 */
	public static boolean canEnterLicenseKey() {
	    return upgradePackageType == UpgradePackageType.NON_MARKET && nonMarketUpgradeStatus != UpgradeStatus.TRIAL && nonMarketUpgradeStatus != UpgradeStatus.TRIAL_EXPIRED;
	}
	
	/**
	 * Offering an upgrade needs no recorded upgrade status and no upgrade package of either kind.
	 */
	public static boolean canUpgrade() {
		int nmus = nonMarketUpgradeStatus.getId();
		if (UpgradeStatus.UPGRADED.getId()!=nmus && UpgradeStatus.LICENSE_UNCONFIRMED.getId()!=nmus &&
			   UpgradeStatus.LICENSE_INVALID.getId()!=nmus 	 && UpgradeStatus.LICENSE_VALID.getId()!=nmus &&
			   upgradePackageType.getId()!=UpgradePackageType.NON_MARKET.getId() &&
			   upgradePackageType.getId()!=UpgradePackageType.MARKET.getId()) {
			return true;
		}
		return false;
	}

	/**
	 * Process the license state reported by the non-market server.
	 * @param serverState The server response.
	 */
	public static void setUpgradeStatusFromServer(String serverState) {
	    LicenseState state = fromServerState(serverState);
	    if(state!=null) {
		    UpgradeStatus upgr = null;
			int ls = state.getId();
			// Any non-trial server state moves a NO_UPGRADE install to NON_MARKET in memory; this
			// assignment does not persist it.
			if(upgradePackageType.getId()==UpgradePackageType.NO_UPGRADE.getId() && !(LicenseState.TRIAL.getId() == ls || LicenseState.TRIALEXPIRED.getId() == ls)) {
				upgradePackageType = UpgradePackageType.NON_MARKET;
			}
			// Trial states apply only to NO_UPGRADE installs, so a server trial answer cannot
			// demote an install that has an upgrade package.
			if(LicenseState.TRIALEXPIRED.getId() == ls) {
				if(upgradePackageType.getId()==UpgradePackageType.NO_UPGRADE.getId()) {
					upgr = UpgradeStatus.TRIAL_EXPIRED;
				}
			} else if(LicenseState.GRACEEXPIRED.getId() == ls) {
				int nmus = nonMarketUpgradeStatus.getId();
				if(upgradePackageType.getId()==UpgradePackageType.NO_UPGRADE.getId()) {
					if (UpgradeStatus.TRIAL.getId() == nmus || UpgradeStatus.TRIAL_EXPIRED.getId() == nmus) {
						upgr = UpgradeStatus.TRIAL_EXPIRED;
					} else {
						upgr =  UpgradeStatus.GRACE_EXPIRED;
					}
				} else {
					upgr =  UpgradeStatus.GRACE_EXPIRED;
				}
			} else if(LicenseState.TRIAL.getId() == ls) {
				if(upgradePackageType.getId()==UpgradePackageType.NO_UPGRADE.getId()) {
					upgr = UpgradeStatus.TRIAL;
					// A server trial state also switches the launcher back to the basic entry.
					setPackageState(appContext.getPackageManager(), false, false);
				}
			} else if(LicenseState.VALID.getId() == ls) {
				upgr = UpgradeStatus.LICENSE_VALID;
			} else if(LicenseState.UPGRADED.getId() == ls) {
				upgr = UpgradeStatus.UPGRADED;
			} else if(LicenseState.INVALID.getId() == ls) {
				upgr = UpgradeStatus.LICENSE_INVALID;
			} else if(LicenseState.UNCONFIRMED.getId() == ls) {
				upgr = UpgradeStatus.LICENSE_UNCONFIRMED;
			}
			
			if(upgr!=null)
				setNonMarketUpgradeStatus(upgr);
			
	    } else {
	        log.error(Cryptics.AG.getMsg()+serverState);
	    }
	}

	/**
	 * Server state names; fromServerState matches them by name, and the random ids are only for
	 * comparisons within this launch.
	 */
	public enum LicenseState {
	    TRIAL(uniqueRandom.nextInt()), TRIALEXPIRED(uniqueRandom.nextInt()), UPGRADED(uniqueRandom.nextInt()), UNCONFIRMED(uniqueRandom.nextInt()), INVALID(uniqueRandom.nextInt()), VALID(uniqueRandom.nextInt()), GRACEEXPIRED(uniqueRandom.nextInt()); 
	    private int id;
	    LicenseState(int id) {
	        this.id = id;
	    }
	    protected final int getId() {
	        return id;
	    }
	    protected String log() {
	        return Integer.toString(this.ordinal());
	    }
	}
	
	/**
	 * Returns null for an unknown name, or for null input, whose NullPointerException the catch
	 * also takes.
	 */
	public static LicenseState fromServerState(String state) {
	    LicenseState ret = null;
	    try {
	        ret = LicenseState.valueOf(state);
	    } catch (Exception e) {
	        log.error(Cryptics.AF.getMsg()+state+":", e);
	    }
	    return ret;
	}
	
	/**
	 * Logs the message, grants expired features, and returns MARKET_INVALID_PROMPT unless that
	 * notice is muted.
	 */
	public static UpgradeAction setInvalidAction(String msg) {
		UpgradeAction ret = UpgradeAction.NONE;
		log.error(msg);
		setLicenseCode(expiredFeatures.lockAndGet());
		if(AndroidUtil.getBooleanPref(null, NOTIFY_INVALID_LICENSE, true)) {
            ret = UpgradeAction.MARKET_INVALID_PROMPT;
        }
		return ret;	    
	}
	
	/**
	 * Returns null for a missing entry, a failed validation or a non-number, so callers cannot
	 * tell these cases apart.
	 */
	private static final Long getLongValue(String key) {
	    Long result = null;
	    try {
	        String valueStr = obfuscatedPreferences.getString(key);
            if(valueStr != null) {
                result = Long.parseLong(valueStr);
            }
	    } catch (ValidationException e) {
	        log.error(Cryptics.BG.getMsg()+key);
	    } catch (NumberFormatException e) {
	        log.error(Cryptics.BH.getMsg()+key);
	    }
        return result;
	}
	
    /**
     * Prefers the stored value; otherwise it copies the legacy plain preference, or def, into the
     * store and removes the plain one. Example: a missing trialStart stores "0", and checkTrial
     * then starts the trial.
     */
    private static final long getLegacyLongValue(String key, long def) {
        long ret;
        Long longVal = getLongValue(key);
        if(longVal == null) {
            ret = AndroidUtil.getLongPref(null,key,def);
            obfuscatedPreferences.putString(key, Long.toString(ret));
            AndroidUtil.removePref(null, key);
        } else {
            ret = longVal;
        }
        return ret;
    }
	
	/**
	 * Chooses features from the stored market status and the 28-day validity time. A null status
	 * returns NONE without changing features.
	 */
	public static UpgradeAction processStoredMarketStatus() {
	    UpgradeAction ret = UpgradeAction.NONE;
	    if(marketUpgradeStatus!=null) {
	    	int st = marketUpgradeStatus.getId();
	    	if(UpgradeStatus.LICENSE_VALID.getId()==st) {
	    	    Long expirationTime = getLongValue(MARKET_LICENSE_EXPIRATION);
	    	    // LICENSE_VALID keeps licensed features only until the stored expiration; after
	    	    // that expired features apply and an unconfirmed notice is offered.
	    	    if(expirationTime != null && System.currentTimeMillis() <= expirationTime) {
	    	        setLicenseCode(licenseEnteredFeatures.lockAndGet());
	    	    } else {
	    	        setLicenseCode(expiredFeatures.lockAndGet());
	    	        if(AndroidUtil.getBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true)) {
                        ret = UpgradeAction.MARKET_UNCONFIRMED_PROMPT;
                    }
	    	    }
	    	} else if(UpgradeStatus.LICENSE_INVALID.getId()==st) {
	    		ret = setInvalidAction(Cryptics.BM.getMsg());
	    		setLicenseCode(expiredFeatures.lockAndGet());
	    	} else if(UpgradeStatus.LICENSE_UNCONFIRMED.getId()==st ||
	    			   UpgradeStatus.NOT_SET.getId() == st) {
	    	    Long expirationTime = getLongValue(MARKET_LICENSE_EXPIRATION);
                if(expirationTime != null && System.currentTimeMillis() <= expirationTime) {
                    setLicenseCode(licenseEnteredFeatures.lockAndGet());
                } else {
                    setLicenseCode(expiredFeatures.lockAndGet());
                    if(AndroidUtil.getBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true)) {
                        ret = UpgradeAction.MARKET_UNCONFIRMED_PROMPT;
                    }
                }
	    	} else if(UpgradeStatus.SYSTEM_ERROR.getId()==st) {
                Long expirationTime = getLongValue(MARKET_LICENSE_EXPIRATION);
                if(expirationTime != null && System.currentTimeMillis() <= expirationTime) {
                    setLicenseCode(licenseEnteredFeatures.lockAndGet());
                } else {
                    // After a market error past the window, a running non-market trial keeps trial
                    // features; everything else drops to expired.
                    if(nonMarketUpgradeStatus!=null && nonMarketUpgradeStatus.getId() == UpgradeStatus.TRIAL.getId()) {
                        setLicenseCode(trialFeatures.lockAndGet());
                    } else {
                        setLicenseCode(expiredFeatures.lockAndGet());
                    }
                    if(AndroidUtil.getBooleanPref(null, NOTIFY_MARKET_ERROR, true)) {
                        ret = UpgradeAction.MARKET_ERROR_PROMPT;
                    }
                }
    	    } else if(UpgradeStatus.NOT_SIGNED_IN.getId()==st) {
    	        ret = UpgradeAction.MARKET_SIGN_IN_PROMPT;
                if(nonMarketUpgradeStatus!=null && nonMarketUpgradeStatus.getId() == UpgradeStatus.TRIAL.getId()) {
                    setLicenseCode(trialFeatures.lockAndGet());
                } else {
                    setLicenseCode(expiredFeatures.lockAndGet());
                }
	    	} else {
	    	    // Any other stored status, such as TRIAL, is treated as invalid.
	    	    ret = setInvalidAction(Cryptics.BN.getMsg()+marketUpgradeStatus);
	    	}
	    }
        return ret;
    }
	
	private final static String MARKET_LICENSE_STATUS = "marketLicenseStatus";
    private static final String MARKET_LICENSE_EXPIRATION = "marketLicenseValidity";
	
    // A valid license expires after 28 days; any other status expires immediately.
	private static void setExpirationTime(boolean valid) {
	    long expirationTime = System.currentTimeMillis();
	    if(valid) {
	        expirationTime += 28*24*60*60*1000l;
	    	log.debug(Cryptics.AV.getMsg()+expirationTime);
	    }
	    
	    obfuscatedPreferences.putString(MARKET_LICENSE_EXPIRATION, Long.toString(expirationTime));
	}
	
	private final static String MARKET_RESPONSE_TIME = "lastMarketResponseTime";
	/**
	 * Read by performPeriodicMarketLicenseCheck to skip requests within a day of a valid answer.
	 */
	private static void setLastResponseTime() {
	    long responseTime = System.currentTimeMillis();
	    obfuscatedPreferences.putString(MARKET_RESPONSE_TIME, Long.toString(responseTime));
	}
	
    /**
     * A missing entry leaves marketUpgradeStatus as it was; an unreadable or unknown one becomes
     * SYSTEM_ERROR, which is stored.
     */
    private static void getMarketUpgradeStatus() {
        try {
        	String pref = obfuscatedPreferences.getString(MARKET_LICENSE_STATUS);
            if (pref != null) {
            	marketUpgradeStatus = UpgradeStatus.valueOf(pref);
            }
        } catch(ValidationException e) {
        	log.error(Cryptics.BW.getMsg());
        	marketUpgradeStatus = UpgradeStatus.SYSTEM_ERROR;
        	obfuscatedPreferences.putString(MARKET_LICENSE_STATUS, marketUpgradeStatus.name());
        } catch (Exception e) {
        	log.error(Cryptics.BX.getMsg());
        	marketUpgradeStatus = UpgradeStatus.SYSTEM_ERROR;
        	obfuscatedPreferences.putString(MARKET_LICENSE_STATUS, marketUpgradeStatus.name());
        }
    }
	
    /**
     * LICENSE_VALID renews the 28-day window and, coming from another status, turns all three
     * notices back on. LICENSE_INVALID ends the window. Both also record the plain
     * lastDefinitiveMarketLicenseStatus text shown by reportLicenseStatus.
     */
    private static void setMarketUpgradeStatus(UpgradeStatus status) {
	    int st = status.getId();
	    if(st == UpgradeStatus.LICENSE_VALID.getId()) {
	        setExpirationTime(true);
	        if(marketUpgradeStatus != UpgradeStatus.LICENSE_VALID) {
	            AndroidUtil.setBooleanPref(null, NOTIFY_UNCONFIRMED_LICENSE, true);
	            AndroidUtil.setBooleanPref(null, NOTIFY_INVALID_LICENSE, true);
	            AndroidUtil.setBooleanPref(null, NOTIFY_MARKET_ERROR, true);
	        }
    		AndroidUtil.setStringPref(null,LAST_DEFINITIVE_MARKET_STATUS, "valid");
	    } else if(st == UpgradeStatus.LICENSE_INVALID.getId()) {
	        setExpirationTime(false);
    		AndroidUtil.setStringPref(null, LAST_DEFINITIVE_MARKET_STATUS, "invalid");
	    }
		marketUpgradeStatus = status;
		obfuscatedPreferences.putString(MARKET_LICENSE_STATUS, status.name());
	}

    /**
     * Sends the current nonce and page name, with the listener as callback, to the bound service.
     * Needs marketLicenseService set, and does nothing when no request is active.
     */
    private static void doMarketLicenseCheck() {
        synchronized (FacebookListener.class) {
            if (marketResponseListener != null) {
                try {
                    String packageName = marketResponseListener.facebookPageName;
                    marketLicenseService.performMarketLicenseCheck(marketResponseListener.friendID, packageName, marketResponseListener);
                } catch (RemoteException e) {
                    log.error(Cryptics.CB.getMsg(), e);
                }
            }
        }
    }
	
    static private class MarketLicenseServiceConnection implements ServiceConnection {
	    private static final String KEY_FACTORY_ALGORITHM = "RSA";
	    /**
	     * The public key is built before the first request, so that the reply's signature can be
	     * checked in searchFacebookFriends.
	     */
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        marketLicenseService = IMarketLicenseService.Stub.asInterface(service);
	        generatePublicKey();
	        doMarketLicenseCheck();
	    }
	
	    public void onServiceDisconnected(ComponentName name) {
	        // Clearing the service makes the next performMarketLicenseCheck bind again.
	        log.error(Cryptics.CC.getMsg());
	        marketLicenseService = null;
	    }

        /**
         * Decodes xyzzy from Base64 and builds an RSA key from the X.509 bytes; a failure is
         * logged and publicKey keeps its previous value.
         */
        private static void generatePublicKey() {
            try {
                byte[] decodedKey = Base64.decode(xyzzy);
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                log.error(Cryptics.CD.getMsg());
            } catch (Base64DecoderException e) {
                log.error(Cryptics.CE.getMsg());
            } catch (InvalidKeySpecException e) {
                log.error(Cryptics.CF.getMsg());
            }
        }
	}
	
    private static MarketLicenseServiceConnection martketLicenseServiceConnection;
    private static PublicKey publicKey;
    private static IMarketLicenseService marketLicenseService;
    /**
     * Base64 text holding the X.509-encoded RSA public key that generatePublicKey builds.
     */
    private static final String xyzzy = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCWPJvRRcNwiorLTlxTcG/FDuHxeFIUKa5+HKUHkA3UW1Oom95zdNcQMEYID9g+kWjattcFMC3+0jEcf1mciPFX/sAFbrsfGxlswTfm47FWCKtpObYQvsuw4X47wWlP0N0JtqzaCiM4PVkD1YDG2HnrW5EumCiBKWhjEo1wQcD3dQIDAQAB";
    
    /**
     * Does nothing until a service has connected. Unbinding a connection the system no longer
     * knows throws IllegalArgumentException, which is only logged.
     */
    public static void unbindLicenseService() {
    	if(marketLicenseService != null) {
	    	try {
				appContext.unbindService(martketLicenseServiceConnection);
			} catch (IllegalArgumentException e) {
				log.debug(Cryptics.AN.getMsg());
			}
	    	marketLicenseService = null;
    	}
    }
    
    /**
     * No periodic check when the upgrader was found removed, the type is not MARKET, or a request
     * is already running.
     */
    public static boolean shouldDoPeriodicMarketLicenseCheck() {
        synchronized (FacebookListener.class) {
            return !marketUpgradeUninstalled && UpgradePackageType.MARKET.getId() == upgradePackageType.getId() && marketResponseListener==null;
        }
    }
    
    /**
     * Skips the request when a valid status got a response in the last 24 hours (86,400,000 ms).
     * The listener has no client thread, so nothing waits on it.
     */
    public static void performPeriodicMarketLicenseCheck() {
        Long lastResponseTime = getLongValue(MARKET_RESPONSE_TIME);
        if(lastResponseTime==null || marketUpgradeStatus.getId() != UpgradeStatus.LICENSE_VALID.getId() || (System.currentTimeMillis() - lastResponseTime) > 24*60*60*1000) {
            synchronized (FacebookListener.class) {
                if (marketResponseListener == null) {
                    marketResponseListener = new FacebookListener(null);
                    performMarketLicenseCheck(false);
                } else {
                    log.error(Cryptics.BB.getMsg());
                }
            }
        }
    }
    
    /**
     * complete makes any later reply be ignored by onFriendEvent; the status becomes
     * LICENSE_UNCONFIRMED and the slot is freed for the next request.
     */
    public static void cancelLicenseCheck(String reason) {
        synchronized(FacebookListener.class) {
            if(marketResponseListener != null) {
                marketResponseListener.complete();
                friendUnconfirmed(FriendCodes.FriendShipIsOver);
                marketResponseListener = null;
            }
        }
    }
    
    /**
     * Binds when no service is connected or force is set; onServiceConnected then sends the
     * request. A refused bind wakes any thread waiting in performInitialMarketLicenseCheck so it
     * can return false.
     */
    private static void performMarketLicenseCheck(boolean force) {
        if(marketLicenseService==null || force) {
            boolean bindResult = false;
            if (martketLicenseServiceConnection == null || force) {
                martketLicenseServiceConnection = new MarketLicenseServiceConnection();
            }
            try {
                Intent intent = new Intent();
                intent.setClassName("com.rendador.upgrade", "com.rendador.upgrade.MarketLicenseService");
                bindResult = appContext.bindService(intent, martketLicenseServiceConnection, Context.BIND_AUTO_CREATE);
                if(!bindResult) {
                    log.error(Cryptics.AQ.getMsg());
                }
            } catch (SecurityException e) {
                log.error(Cryptics.AR.getMsg());
            }
            if(!bindResult) {
                synchronized (FacebookListener.class) {
                    if (marketResponseListener != null) {
                        marketResponseListener.notifyClientThread();
                    }
                }
            }
        } else {
            doMarketLicenseCheck();
        }
    }
	
    // Returns true if the market service accepted the license request, so the result will arrive later.
    public static boolean performInitialMarketLicenseCheck(boolean force) {
    	if(marketUpgradeStatus==null || marketUpgradeStatus.getId() == UpgradeStatus.NOT_SET.getId() || force) {
    	    Long expirationTime = getLongValue(MARKET_LICENSE_EXPIRATION);
    	    if(expirationTime == null) {
    	        setExpirationTime(true);
    	    }
            Thread currentThread = Thread.currentThread();
            // the listener wakes this thread once the service has answered
    		new LowPriThread() {
    			public void run() {
                    synchronized(FacebookListener.class) {
                        if(marketResponseListener != null && !force) {
                            log.error(Cryptics.BB.getMsg());
                            synchronized(currentThread) {
                                currentThread.notify();
                            }
                        } else {
                            marketResponseListener = new FacebookListener(currentThread);
                            performMarketLicenseCheck(force);
                        }
                    }
    			}
    		}.start();
    		synchronized (currentThread) {
                try {
                    // Wakes on notify from notifyClientThread (bind failure, remote exception,
                    // service error or request accepted) or from the helper thread.
                    currentThread.wait();
                    synchronized(FacebookListener.class) {
                        if(marketResponseListener != null) {
                            return marketResponseListener.serviceResponseOK;
                        } else {
                            return false;
                        }
                    }
                } catch (InterruptedException e) {
                    return false;
    	}}
    	}
    	return false;    
    }
    
    private static boolean marketUpgradeUninstalled = false;
	/**
	 * Reads marketUpgradeStatus directly, so it must not be null here.
	 */
	public static boolean isMarketInvalid() {
		return marketUpgradeStatus.getId() == UpgradeStatus.LICENSE_INVALID.getId();
	}

    /** Report on various actions, conditions and states.  Use this information to answer user questions. */
    public static String reportLicenseStatus() {
        StringBuilder sb = new StringBuilder(upgradePackageType.log());
        if(upgradePackageType.getId() == UpgradePackageType.NON_MARKET.getId()) {
            sb.append(", ");
            sb.append(nonMarketUpgradeStatus.log());
        } else if(upgradePackageType.getId() == UpgradePackageType.MARKET.getId()) {
            sb.append(", ");
            sb.append(marketUpgradeStatus.log());
            // Only unconfirmed and error states add the validity window state and the last
            // definitive status.
            if(marketUpgradeStatus.getId() == UpgradeStatus.LICENSE_UNCONFIRMED.getId() || marketUpgradeStatus.getId() == UpgradeStatus.SYSTEM_ERROR.getId()) {
                Long expirationTime = getLongValue(MARKET_LICENSE_EXPIRATION);
                if(expirationTime == null) {
                    sb.append(", no expiration");
                } else if (System.currentTimeMillis() > expirationTime) {
                    sb.append(", expired");
                } else {
                    sb.append(", unexpired");
                }
                sb.append(", ");
                sb.append(AndroidUtil.getStringPref(null,LAST_DEFINITIVE_MARKET_STATUS, "none"));
            }
            sb.append(", ");
            sb.append(AndroidUtil.getStringPref(null,"lastFriendResponse", "none"));
        }
        if(AndroidUtil.getBooleanPref(null,MARKET_UPGRADER_UNINSTALLED, false)) {
        	sb.append("\nThe Rendador Upgrader app was uninstalled, please reinstall it");
        }
        
        return sb.toString();
    }

    static FacebookListener marketResponseListener;
    private final static String LAST_DEFINITIVE_MARKET_STATUS = "lastDefinitiveMarketLicenseStatus";
    
    /**
     * While a request runs, the handler is stored for the listener to answer. Otherwise it gets
     * successWhat at once with the current market status as the object.
     */
    public static void getMarketResult(Handler handler, int successWhat, int timeoutWhat) {
        synchronized (FacebookListener.class) {
            if(marketResponseListener != null) {
                marketResponseListener.registerResponseHandler(handler, successWhat, timeoutWhat);
            } else {
                final Message msg = Message.obtain(handler, successWhat, marketUpgradeStatus);
                handler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Leaves the request running but drops its handler, so no success or timeout message is sent.
     */
    public static void unregisterMarketResultHandler() {
        synchronized (FacebookListener.class) {
            if(marketResponseListener != null) {
                marketResponseListener.unregisterResponseHandler();
            }
        }
    }

    /**
     * A null type also allows server licenses; only MARKET installs refuse them.
     */
    public static boolean canReceiveLicenseFromServer() {
        return upgradePackageType==null || upgradePackageType.getId() != UpgradePackageType.MARKET.getId();
    }
    
    /**
     * Stores the flag, then starts or stops the app timer; starting still needs a NON_MARKET type
     * and the flag read back as true.
     */
    public static void setNonMarketLicenseCheck(boolean state) {
        obfuscatedPreferences.putString(SET_LICENSE_KEY, Boolean.toString(state));
        if(state) {
            startAppTimer();
        } else {
            stopAppTimer();
        }
    }
    
    private final static String SET_LICENSE_KEY = "setLicenseKey";
    
    /**
     * An unreadable entry resets the flag to true. A missing entry takes the legacy plain
     * preference (default false), copies it into the store and removes the plain one.
     */
    public static boolean  shouldDoNonMarketLicenseCheck() {
        boolean ret;
        String pref = null;
        try {
        	pref = obfuscatedPreferences.getString(SET_LICENSE_KEY);
            ret = Boolean.valueOf(pref);
        } catch (Exception e) {
            log.error(Cryptics.AM.getMsg());
            obfuscatedPreferences.putString(SET_LICENSE_KEY, Boolean.toString(true));
            ret = true;
        }
        if (pref == null) {
            ret = AndroidUtil.getBooleanPref(null, SET_LICENSE_KEY, false);
        	obfuscatedPreferences.putString(SET_LICENSE_KEY, Boolean.toString(ret));
            AndroidUtil.removePref(null, SET_LICENSE_KEY);
        }
        return ret;
    }

    /**
     * One instance per market request. friendID is a fresh random nonce that the signed reply must
     * echo. facebookPageName starts as "com.rendador.foobar"; friendError switches it to
     * "com.rendador.upgrade" when that name is reported as a bad page.
     */
    static class FacebookListener extends IFacebookListener.Stub {

		/**
		 * The thread blocked in performInitialMarketLicenseCheck, or null; notifyClientThread
		 * wakes it once and then clears it.
		 */
		private Thread clientThread;
		private LowPriThread timeoutMonitorThread;
		/**
		 * Set by onLicenseRequested and returned to the blocked caller as the result of
		 * performInitialMarketLicenseCheck.
		 */
		private boolean serviceResponseOK;
		boolean completed;
		Handler handler = null;
		private int timeoutWhat;
		int successWhat;
		/**
		 * Random nonce sent with each request; searchFacebookFriends rejects a signed reply whose
		 * friendID differs.
		 */
		int friendID;
		String facebookPageName;

        public FacebookListener(Thread ct) {
			clientThread = ct;
			friendID = RANDOM.nextInt();
			facebookPageName = "com.rendador.foobar";
			// When run, sleeps for CHECK_LICENSE_TIMEOUT (two minutes). It then sends the timeout
			// message, clears the active listener and marks the status unconfirmed; an interrupt
			// from onFriendEvent ends it without effect.
			timeoutMonitorThread = new LowPriThread() {
				public void run() {
					setName(Cryptics.CA.getMsg());
					try {
                        Thread.sleep(CHECK_LICENSE_TIMEOUT);
                        synchronized(FacebookListener.class) {
                            marketResponseListener.timeout();
                            marketResponseListener = null;
                            friendUnconfirmed(FriendCodes.TimedOut);
                        }
					} catch (InterruptedException e) {
					}
				}
			};
		}

		/**
		 * Marks the request finished without a message; onFriendEvent checks completed and ignores
		 * any later reply.
		 */
		protected void complete() {
			completed = true;
			handler = null;
		}
		
		/**
		 * Sends timeoutWhat to a registered handler, then clears it so no success message follows.
		 */
		protected void timeout() {
			completed = true;
			if(handler!=null) {
				handler.sendMessage(Message.obtain(handler, timeoutWhat));
			}
			handler = null;
		}
		
		/**
		 * Lets a UI handler receive successWhat or timeoutWhat for this request; a later
		 * registration replaces the earlier one.
		 */
		protected void registerResponseHandler(final Handler handler, int successWhat, int timeoutWhat) {
			this.handler = handler;
			this.successWhat = successWhat;
			this.timeoutWhat = timeoutWhat;
		}
		
		protected void unregisterResponseHandler() {
			handler = null;
			successWhat = 0;
			timeoutWhat = 0;
		}

        // called in a quasi-random thread
        public void onFriendEvent(final int friendCode, final String wallData, final String friendProfile) throws RemoteException {
            try {
                timeoutMonitorThread.interrupt();
            } catch (Exception e) {
                log.error(e);
            }
            // Only replies to the second request, sent under the upgrade package name, are
            // recorded as lastFriendResponse for reportLicenseStatus.
            if(facebookPageName == "com.rendador.upgrade") {
                AndroidUtil.setStringPref(null,"lastFriendResponse", FriendCodes.log(friendCode));
            }
            new LowPriThread() {
                public void run() {
                    setName(Cryptics.CH.getMsg());
                    if(!completed) {
                        synchronized (FacebookListener.class) {
                            // The raw code is mapped to its random id first. A false result means
                            // a retry was sent under the upgrade package name, so the listener
                            // stays active for that reply.
                            if(searchFacebookFriends(facebookPageName, FriendCodes.mapFriend(friendCode), wallData, friendProfile, friendID) &&
                                marketResponseListener != null) {
                                if(handler!=null) {
                                    final Message msg = Message.obtain(handler, successWhat, marketUpgradeStatus);
                                    try {
                                        handler.sendMessage(msg);
                                    } catch (Exception e) {
                                        
                                    }
                                    // The handler is cleared after one message; send failures are
                                    // dropped, because the listener is released next anyway.
                                    handler = null;
                                }
                                marketResponseListener = null;
                            }
                        }
                    }
                }
            }.start();
        }
        
        /**
         * Notifies under the thread object's monitor, the same one
         * performInitialMarketLicenseCheck waits on, then clears it so a second callback does not
         * notify again.
         */
        private void notifyClientThread() {
            if(this.clientThread != null) {
                synchronized(this.clientThread) {
                    this.clientThread.notify();
                }
                this.clientThread = null;
            }
        }

        public void onRemoteException() throws RemoteException {
            log.error(Cryptics.EJ.getMsg());
            notifyClientThread();
        }

        /**
         * The market service cannot be used, so the install is switched to NON_MARKET and
         * persisted before the waiting caller is woken.
         */
        public void onServiceError(String message) throws RemoteException {
            log.error(message+Cryptics.AS.getMsg());
            upgradePackageType = UpgradePackageType.NON_MARKET;
            setUpgradePackageType(upgradePackageType);
            notifyClientThread();
        }

        /**
         * Marks the request accepted, so performInitialMarketLicenseCheck returns true and
         * checkUpgrade shows MARKET_LOOKUP_PROMPT.
         */
        public void onLicenseRequested() throws RemoteException {
            serviceResponseOK = true;
            notifyClientThread();
        }
	}

    /**
     * A signed negative answer sets LICENSE_INVALID, which ends the validity window, and records
     * the response time.
     */
    private static void unrecognizedFriend() {
        setMarketUpgradeStatus(UpgradeStatus.LICENSE_INVALID);
        setLastResponseTime();
    }
    
    /**
     * A positive reply for "com.rendador.foobar" marks the license invalid; only the real package
     * name grants licensed features.
     */
    private static void recognizedFriend(String facebookPageName) {
        // The licensed features and LICENSE_VALID come only on the real package name; the response
        // time is recorded so periodic checks can skip a day.
        if(facebookPageName.equals("com.rendador.foobar")) {
        	friendInvalid(Cryptics.AY.getMsg());
        } else {
            setLicenseCode(licenseEnteredFeatures.lockAndGet());
            setMarketUpgradeStatus(UpgradeStatus.LICENSE_VALID);
            setLastResponseTime();
        }
    }
    
    /**
     * msg is not used; only the status changes, which also ends the validity window.
     */
    private static void friendInvalid(String msg) {
        setMarketUpgradeStatus(UpgradeStatus.LICENSE_INVALID);
    }
    
    static void friendUnconfirmed(FriendCodes friendCode) {
        setMarketUpgradeStatus(UpgradeStatus.LICENSE_UNCONFIRMED);
    }
    
	/**
	 * Returns whether the request is finished. BadFacebookPage on the first name retries with the
	 * upgrade package name and a new nonce (false). On the real name, a re-detection that no
	 * longer finds MARKET marks the upgrader removed without a status change. Everything else logs
	 * and sets SYSTEM_ERROR.
	 */
	private static boolean friendError(FriendCodes friendCode, String facebookPageName) {
        if(friendCode == FriendCodes.BadFacebookPage) {
            if(facebookPageName.equals("com.rendador.foobar")) {
                synchronized(FacebookListener.class) {
                    marketResponseListener.facebookPageName = "com.rendador.upgrade";
                    marketResponseListener.friendID = RANDOM.nextInt();
                    doMarketLicenseCheck();
                }
                return false;
            } else {
                UpgradePackageType currentType = checkUpgradePackageType();
                if(currentType != UpgradePackageType.MARKET) {
                    marketUpgradeUninstalled = true;
                    return true;
                }
            }            
        }
        log.error(friendCode.log()+" - "+facebookPageName);
        setMarketUpgradeStatus(UpgradeStatus.SYSTEM_ERROR);
        return true;
	}
	
	private static void friendNotSignedIn(String msg) {
	    setMarketUpgradeStatus(UpgradeStatus.NOT_SIGNED_IN);
	}
	
	/**
	 * friendCode must already be mapped through mapFriend, so the comparisons below use the
	 * per-launch ids. Returns false only when friendError started a retry.
	 */
	public static boolean searchFacebookFriends(final String facebookPageName, int friendCode, String wallData, String friendProfile, int friendID) {
        boolean finished = true; 
        if(friendCode==FriendCodes.FriendOK.getId()||
           friendCode==FriendCodes.NotFriend.getId()||
           friendCode==FriendCodes.OldFriend.getId()) {
            try {
                // For the three answer codes, wallData must carry a valid SHA1withRSA signature,
                // Base64-encoded in friendProfile, from publicKey; any failure marks the license
                // invalid.
                Signature autograph = Signature.getInstance(AUTOGRAPH);
                autograph.initVerify(publicKey);
                autograph.update(wallData.getBytes());
                if(!autograph.verify(Base64.decode(friendProfile))) {
                    friendInvalid(Cryptics.BA.getMsg());
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                friendInvalid(e.getMessage());
                return true;
            } catch (InvalidKeyException e) {
                friendInvalid(Cryptics.CY.getMsg());
                return true;
            } catch (SignatureException e) {
                friendInvalid(Cryptics.CZ.getMsg());
                return true; 
            } catch (Base64DecoderException e) {
                friendInvalid(Cryptics.DA.getMsg());
                return true;
            }
            
            FacebookQueryData queryData;
            try {
                queryData = FacebookQueryData.getFacebookQueryData(wallData); 
            } catch (IllegalArgumentException e) {
                friendInvalid(Cryptics.DB.getMsg());
                return true;
            }
            // The signed data must repeat the code, this request's nonce and the page name; any
            // mismatch is invalid, and an empty userId means the user is not signed in.
            if(FriendCodes.mapFriend(queryData.friendCode) != friendCode) {
                friendInvalid(Cryptics.DC.getMsg());
            } else if(queryData.friendID != friendID) {
                friendInvalid(Cryptics.DD.getMsg());
            } else if(!queryData.facebookPage.equals(facebookPageName)) {
                friendInvalid(Cryptics.DE.getMsg());
            } else if(TextUtils.isEmpty(queryData.userId)) {
                friendNotSignedIn(Cryptics.DF.getMsg());
            } else {
                // OldFriend is treated like FriendOK here, so only NotFriend is negative.
                if(friendCode == FriendCodes.NotFriend.getId()) {
                    unrecognizedFriend();
                } else {
                    recognizedFriend(facebookPageName);
                }
            }
        } else {
            // Service-side failures only mark the status unconfirmed; the validity window is left
            // as it was.
            if(friendCode==FriendCodes.UnableToContactFacebook.getId()) {
                friendUnconfirmed(FriendCodes.UnableToContactFacebook);
            } else if(friendCode==FriendCodes.FacebookError.getId()) {
                friendUnconfirmed(FriendCodes.FacebookError);
            } else if(friendCode==FriendCodes.TooManyFriends.getId()) {
                friendUnconfirmed(FriendCodes.TooManyFriends);
            } else if(friendCode==FriendCodes.BadFacebookPage.getId()) {
                finished = friendError(FriendCodes.BadFacebookPage, facebookPageName);
            } else if(friendCode==FriendCodes.BadFriendName.getId()) {
                finished = friendError(FriendCodes.BadFriendName, facebookPageName);
            } else if(friendCode==FriendCodes.NotInFacebook.getId()) {
                finished = friendError(FriendCodes.NotInFacebook, facebookPageName);
            } else {
                finished = friendError(FriendCodes.BadFriendName, facebookPageName);
            }
        }
        return finished;
	}

	/**
	 * Runs only from REQUIRED: it migrates preferences on a background thread and then finishes
	 * start-up. While STARTED, a new call only replaces the handler. With NONE or COMPLETED,
	 * nothing happens and the handler is never notified.
	 */
	public static void convert(final Handler handler) {
	    if(conversionState==ConversionStates.REQUIRED) {
	        conversionHandler = handler;
    	    conversionState = ConversionStates.STARTED;
    	    new LowPriThread() {
    	        public void run(){
    	            setName("App Update Conversion");
    	            try {
        	            String[] keys = {LICENSE_CODE,"licenseKey",SET_LICENSE_KEY,LICENSE_GRACE_START,TRIAL_START,LICENSE_REMINDER_SHOWN,UPGRADE,UPGRADE_PACKAGE_TYPE,MARKET_RESPONSE_TIME,MARKET_LICENSE_STATUS,MARKET_LICENSE_EXPIRATION};
        	            // Two legacy UI settings are renamed: the old search box flag becomes the
        	            // portrait flag, and the old now-playing flag is copied to both the music
        	            // and social flags.
        	            if(AndroidUtil.prefsContain(appContext, OLD_SHOW_SEARCH_BOX)) {
                            boolean showSearch = AndroidUtil.getBooleanPref(appContext, OLD_SHOW_SEARCH_BOX,false);
                            AndroidUtil.setBooleanPref(appContext,SEARCH_BOX_PORTRAIT, showSearch);
                            AndroidUtil.removePref(appContext, OLD_SHOW_SEARCH_BOX);
        	            }
                        if(AndroidUtil.prefsContain(appContext, OLD_SHOW_NOW_PLAYING)) {
                            boolean showNowPlaying = AndroidUtil.getBooleanPref(appContext, OLD_SHOW_NOW_PLAYING,false);
                            AndroidUtil.setBooleanPref(appContext,SHOW_NOW_PLAYING_MUSIC, showNowPlaying);
                            AndroidUtil.setBooleanPref(appContext,SHOW_NOW_PLAYING_SOCIAL, showNowPlaying);
                            AndroidUtil.removePref(appContext, OLD_SHOW_NOW_PLAYING);
                        }
                        PreferenceObfuscator converter = new PreferenceObfuscator(appContext, "com.rendador.basic", 1024, true);
        	            // Each listed key is read through the converter and written to the main
        	            // store; yield gives other threads a turn between keys.
        	            for(String  key : keys) {
        	                Thread.yield();
        	                obfuscatedPreferences.convertString(key, converter);
        	            }
    	            } catch (Throwable t) {
    				    log.error("Rendador conversion failed", t);
    	            }
    	            // false makes the migrated or legacy license code get stored instead of
    	            // requesting conversion again.
    	            getInitialLicense(false);
    	            conversionState = ConversionStates.COMPLETED;
    	            postInit();
    	            if(conversionHandler != null) {
                        // The handler receives an empty message with what 0, unless
                        // unregisterConversionHandler cleared it.
                        conversionHandler.sendEmptyMessage(0);
    	            }
    	        }
    	    }.start();
	    } else if (conversionState==ConversionStates.STARTED) {
	        conversionHandler = handler;
	    }
	}
	
	/**
	 * Clears the handler, so a running conversion finishes without sending a message.
	 */
	public static void unregisterConversionHandler() {
	    conversionHandler = null;
	}
	
    private static Handler conversionHandler;
    private static ConversionStates conversionState = ConversionStates.NONE;

    private static long debugDelay = 0;

    private static final boolean DEBUG_MARKET_LOOKUP = false;
	
	public static ConversionStates getConversionState() {
	    return conversionState;
	}
	
	public final static String OLD_SHOW_NOW_PLAYING = "show_now_playing";
	private final static String SHOW_NOW_PLAYING_SOCIAL = "show_now_playing_social";
	private final static String SHOW_NOW_PLAYING_MUSIC = "show_now_playing_music";
	public final static String OLD_SHOW_SEARCH_BOX = "search_box";
	private final static String SEARCH_BOX_PORTRAIT = "search_box_portrait";
	
	private final static String AUTOGRAPH = "SHA1withRSA";
}
