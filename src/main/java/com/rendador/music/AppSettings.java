/*
 * A preference screen for the music player that loads its tree from XML, then trims or restores
 * entries on each resume to match device, license, Facebook and feature state. onCreate records
 * where the Facebook and share-library entries live so onResume can remove them and later put them
 * back. Removals and re-adds set listChanged, which triggers a list redraw. Clicks on known keys
 * launch prompts, activities or background work, and a shared-preference listener registered
 * between onStart and onStop reacts to value changes. The status text in stat starts without
 * library details and is rebuilt when the library status reply reaches statusHandler.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.amazon.KindleUpgrade;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.appwidget.SMWidgetManager;
import com.rendador.basic.R;
import com.rendador.external.android.LibraryStatus;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.rhapsody.ui.LoginPrompt;
import com.rendador.social.FacebookClient;
import com.rendador.theme.ThemeGalleryActivity;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.update.Update;
import com.rendador.util.License;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.widget.AlbumArtFname;
import com.rendador.widget.FacebookPrompt;
import com.rendador.widget.FavoriteArtistsActivity;
import com.rendador.widget.LicensePrompt;
import com.rendador.widget.MusicDirectoryChooser;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.PlaylistRestoreChooser;
import com.rendador.widget.PromptDialog;
import com.rendador.widget.SupportPrompt;
import com.valdedex.OfferWall;

public class AppSettings extends PreferenceActivity implements MusicUtils.Defs {
    // Static Members:
    public static final String INTENT_SCREEN = "screen";
    private static final Logger log = Logger.getRootLogger();
    /**
     * Key of a preference whose click starts a market license check on a new thread.
     */
    private static final String KEY_CHECK_LICENSE = "debug_cklic";
    /**
     * Request codes passed to the chooser screens; their results are forwarded to the activity
     * helper in onActivityResult.
     */
    private static final int SELECT_MUSIC_DIRS = 1;
    private static final int ALBUM_ART_FNAME = 2;

    // Members:
    private String stat;
    /**
     * Where the share-library entry sat in the tree at creation, so onResume can re-add it after a
     * removal; null if the XML has no such key.
     */
    private AddedPreference shareLib;
    private Help.Topic helpTopic = Help.Topic.SETTINGS;
    /**
     * Saved locations of the Facebook connect and disconnect entries, kept for the same
     * remove-and-restore use as shareLib.
     */
    private AddedPreference addFacebook;
    private AddedPreference removeFacebook;
    /**
     * Created only when isAmazonDevice is true; each use is behind that flag or behind the
     * amazon_purchase entry, which onResume removes on other devices.
     */
    private KindleUpgrade kindle;
    private boolean hasTelephony;
    private boolean isAmazonDevice;
    /**
     * Set by addPreference and removePreference whenever the tree changes; reset at the start of
     * onResume and checked at its end to redraw the list.
     */
    private boolean listChanged;
    
    private RendaDorActivityHelper helper;
    /**
     * Assigned only when the loaded tree has a status entry; used to request library status.
     */
    private RendaDorClient rendaDor;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared helper receives each lifecycle call that follows, so its create, start, stop
        // and destroy calls stay paired with this activity's own.
        helper = RendaDorApp.getInstance().getActivityHelper(this);
        helper.onCreate(savedInstanceState, true);

        Bundle b = null;
        // Extras are read only on first creation; when the activity is recreated from saved state,
        // screen stays null and the root screen is shown.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            if (intent != null) {
                b = intent.getExtras();
            }
        }
        String screen = b == null ? null : b
                .getString(AppSettings.INTENT_SCREEN);

        isAmazonDevice = AndroidUtil.isAmazonDevice();
        if (isAmazonDevice) {
            kindle = new KindleUpgrade(this);
        }
        hasTelephony = AndroidUtil.hasTelephony();
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen root = getPreferenceScreen();
        if (screen != null) {
            // If provided a key to map to a preference screen, do so
            int num = root.getPreferenceCount();
            // Only direct children of the root are checked, so a deeper screen with the matching
            // key is not found and an unmatched key leaves the root in place.
            for (int i = 0; i < num; i++) {
                Preference cur = root.getPreference(i);
                if (cur instanceof PreferenceScreen) {
                    if (cur.getKey().equals(screen)) {
                        PreferenceScreen ps = (PreferenceScreen) cur;
                        setPreferenceScreen(ps);
                        break;
                    }
                }
            }
        }

        // Locations are captured from the full root, fetched before setPreferenceScreen and before
        // any onResume removal, so they point at the original parent groups.
        shareLib = findAddedPreference(root, "share_lib");
        addFacebook = findAddedPreference(root, "facebook_id");
        removeFacebook = findAddedPreference(root, "facebook_disconnect");


        // Initial status text without library details, filled with version name, version code and
        // license status through the libstatus_unknown format.
        stat = String.format(getString(R.string.libstatus_unknown),
        		AndroidUtil.getVersionName(),
                AndroidUtil.getVersionCode(),
                License.reportLicenseStatus());

        // Library status is requested only when the tree has a status entry; the reply arrives
        // later through statusHandler.
        if (findPreference("status") != null) {
            rendaDor = RendaDorClient.getInstance(this);
            rendaDor.getLibraryStatus(this, statusHandler, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart();
        // Registered here and unregistered in onStop, so value changes are handled only while the
        // activity is started.
        AndroidUtil.registerPrefsListener(listener);
    }
    

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceManager mgr = getPreferenceManager();
        PreferenceScreen screen = getPreferenceScreen();
        Boolean changed = false;
        // Cleared so that only changes made by this pass decide whether the list is redrawn below.
        listChanged = false;

        // Sdcard-specific fixup
        if (!SdCardHandler.hasInternal()) {
            removePreference(mgr, screen, "internal_storage", changed);
        }
        // With Facebook enabled, the linked state picks the entries: when linked, connect is
        // hidden and disconnect plus share-library are restored; otherwise the reverse.
        if (FacebookClient.isEnabled()) {
            if (FacebookClient.isSet()) {
                removePreference(mgr, screen, "facebook_id", changed);
                addPreference(mgr, "facebook_disconnect", removeFacebook,
                        changed);
                addPreference(mgr, "share_lib", shareLib, changed);
            }
            else {
                addPreference(mgr, "facebook_id", addFacebook, changed);
                removePreference(mgr, screen, "facebook_disconnect", changed);
                removePreference(mgr, screen, "share_lib", changed);
            }
        }
        else { // if facebook isn't enabled, remove the social settings screen
            removePreference(mgr, screen, "pref_screen_social", changed);
        }

        // version/flavor fixup
        if (isAmazonDevice) {
            // features not offered on Amazon devices
            removePreference(mgr, screen, "pref_screen_lock_widget", changed);
            removePreference(mgr, screen, "enable_eq_always", changed);
            removePreference(mgr, screen, "scrobble", changed);
     
            // no regular upgrade on Amazon devices; purchase is offered until the upgrade is present
            removePreference(mgr, screen, "upgrade_now", changed);
            if (kindle.hasUpgrade()) {
              removePreference(mgr, screen, "amazon_purchase", changed);
            }
        }
        else {
          // if not on amazon, remove that preference.     
          removePreference(mgr, screen, "amazon_purchase", changed);
          // check if the user can upgrade, if not, remove "upgrade now" preference
          if (!License.canUpgrade()) {
              removePreference(mgr, screen, "upgrade_now", changed);
          }
        }

        if (!hasTelephony) {
            removePreference(mgr, screen, "resume_play", changed);
        }

        // The license entry is dropped when no key can be entered; otherwise its title and summary
        // switch between enter and re-enter wording depending on whether a licenseKey preference
        // is stored.
        Preference pref = mgr.findPreference("license_key");
        if (pref != null) {
            if (!License.canEnterLicenseKey()) {
                removePreference(screen, pref, changed);
            }
            else {
                int title;
                int summary;
                String licenseKey = AndroidUtil.getStringPref(null,
                        "licenseKey", null);
                if (licenseKey == null) {
                    title = R.string.prefs_license_enter_title;
                    summary = R.string.prefs_license_enter_summary;
                }
                else {
                    title = R.string.prefs_license_reenter_title;
                    summary = R.string.prefs_license_reenter_summary;
                }
                pref.setTitle(title);
                pref.setSummary(summary);
            }
        }

        // hide the persistent notification setting when the feature is disabled
        if (!MediaPlaybackService.arePersistentNotificationsEnabled()) {
            removePreference(mgr, screen, "persistent_notifications", changed);
        }

        if (!MediaHandler.isRemoteSupported()) {
            removePreference(mgr, screen, "remote_control", changed);
        }

        // Redraws the list only when this pass added or removed an entry.
        if (changed || listChanged) {
            getListView().invalidateViews();
        }
    }

    /**
     * Re-inserts a saved entry into the group it was found in during onCreate, but only when no
     * entry with that key is in the tree now, so repeated resumes add no duplicates; a null saved
     * location is ignored.
     */
    private void addPreference(PreferenceManager mgr, String key,
            AddedPreference pref, Boolean changed) {
        if (mgr.findPreference(key) == null) {
            if (pref != null) {
                pref.group.addPreference(pref.pref);
                listChanged = true;
            }
        }
    }

    /**
     * Looks the key up through the manager and, if present, removes it by searching down from the
     * given screen; a missing key does nothing.
     */
    private void removePreference(PreferenceManager mgr,
            PreferenceScreen screen, String key, Boolean changed) {
        Preference pref = mgr.findPreference(key);
        if (pref != null) {
            removePreference(screen, pref, changed);
        }
    }

    /**
     * Depth-first search that removes the first preference whose key equals pref's key from its
     * direct parent, returning true at once. A group's own key is compared before its children, so
     * a matching group is removed whole. Example: for scrobble inside a category under the root,
     * the root loop reaches the category, recurses, and the category removes it.
     */
    private boolean removePreference(PreferenceGroup group, Preference pref,
            Boolean changed) {
        String key = pref.getKey();
        int num = group.getPreferenceCount();
        for (int i = 0; i < num; i++) {
            Preference cur = group.getPreference(i);
            if (cur.getKey().equals(key)) {
                group.removePreference(cur);
                listChanged = true;
                // Returning right away also keeps the loop from running on after the group's count
                // has shrunk.
                return true;
            }
            if (cur instanceof PreferenceGroup) {
                if (removePreference((PreferenceGroup) cur, pref, changed)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A preference paired with the parent group it was found in, so it can be re-added there
     * later.
     */
    private static class AddedPreference {
        PreferenceGroup group;
        Preference pref;
    }

    /**
     * Depth-first search for a non-group preference with the given key, returning it with its
     * direct parent; groups are searched through but never returned themselves. Returns null when
     * no leaf matches.
     */
    private AddedPreference findAddedPreference(PreferenceGroup group,
            String key) {
        int num = group.getPreferenceCount();
        for (int i = 0; i < num; i++) {
            Preference cur = group.getPreference(i);
            if (cur instanceof PreferenceGroup) {
                AddedPreference pref = findAddedPreference((PreferenceGroup) cur,
                        key);
                if (pref != null)
                    return pref;
            }
            else {
                if (cur.getKey().equals(key)) {
                    AddedPreference pref = new AddedPreference();
                    pref.pref = cur;
                    pref.group = group;
                    return pref;
                }
            }
        }
        return null;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AndroidUtil.unregisterPrefsListener(listener);
        helper.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.onDestroy();
    }
 
    /**
     * Handles clicks on known keys and returns true; any other key goes to the superclass, which
     * opens nested preference screens.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        String key = preference.getKey();
        if ("music_dirs".equals(key)) {
            selectMusicDirs(this, SELECT_MUSIC_DIRS);
        }
        else if ("facebook_id".equals(key)) {
            //TODO: pass meaningful result
            setFacebook(102);
        }
        else if ("facebook_disconnect".equals(key)) {
          //TODO: pass meaningful result
          disconnectFacebook(109);
        }        
        else if ("share_lib".equals(key)) {
            setShareLib();
        }
        else if ("license_key".equals(key)) {
            LicensePrompt.show(this, -1, false);
        }
        else if ("album_art_fname".equals(key)) {
            setAlbumArtFname(this, ALBUM_ART_FNAME);
        }
        else if ("clear_art_cache".equals(key)) {
            OKPrompt.show( this, -1, R.string.clear_art_cache_prompt,
            		-1, 0, clearArtListener, 0, null, true );
        }
        else if ("upgrade_now".equals(key)) {
            AndroidUtil.installRendaDorUpgrade(this);
        }
        else if ("amazon_purchase".equals(key)) {
            // kindle is set here because this entry stays in the tree only on Amazon devices.
            kindle.purchase();
        }
        else if ("remove_ads".equals(key)) {
        	Intent intent = new Intent(this, OfferWall.class);
        	startActivity(intent);
        }
        else if ("dump_db".equals(key)
                || "dump_traces".equals(key)
                || "dump_log".equals(key)) {
            // users on an outdated version are asked to upgrade before contacting support
            if (Update.checkVersion(this, true) > 0) {
                // A positive version check shows a prompt whose Yes button installs the app; the
                // Later button carries no message, so it only dismisses.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                    AndroidUtil.installRendaDor(AppSettings.this);
					}
				};
                PromptDialog pd = PromptDialog.createDialog(this,-1, R.string.upgrade_for_support, android.R.drawable.ic_dialog_alert, R.string.yes, listener );
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.later), (Message)null);
                pd.show();
            } else {
            	// Otherwise the support prompt gets the clicked key and the library id stored
            	// under a card-specific preference key, which may be null.
            	String libId = AndroidUtil.getStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), null);
            	SupportPrompt.show(this, -1, key, libId);
            }
        }
        else if ("email_support".equals(key)) {
            // Wraps the latest status text in separator lines; it is the initial text if the
            // library status has not arrived yet.
            String status = "\n\n--\n" + stat + "\n--\n";
            emailSupport( status );
        }
        else if ("key_map".equals(key)) {
            Intent intent = new Intent();
            intent.setClass(this, MapKeys.class);
            startActivity(intent);
        }
        else if ("restore_playlist".equals(key)) {
            Intent intent = new Intent(this, PlaylistRestoreChooser.class);
            startActivity(intent);
        }
        else if ("rhapsody_login".equals(key)) {
            LoginPrompt
                    .show(this, null, false, RhapsodyUrlManager.CustomerPath.android_radio_other);
        }
        else if ("favourite_artist".equals(key)) {
            Intent intent = new Intent(this, FavoriteArtistsActivity.class);
            startActivity(intent);
        }
        else if ("status".equals(key)) {
            OKPrompt.show(this, getString(R.string.prefs_status_title), stat);
        }
        else if ("about".equals(key)) {
            OKPrompt.show(this, R.string.prefs_about_title,
                    R.string.prefs_about_message);
        }
        else if ("current_theme".equals(key)) {
            Intent intent = new Intent();
            intent.setClass(this, ThemeGalleryActivity.class);
            startActivity(intent);
        }
        else if (KEY_CHECK_LICENSE.equals(key)) {
            // The license check runs on its own thread so the click handler returns right away.
            new Thread() {
                @Override
                public void run() {
                    License.performInitialMarketLicenseCheck(true);
                }
            }.start();
        }
        else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    /**
     * Marks the share setting as pending before sending, so the flag stays set if the send fails
     * or never runs; sendShareLib clears it on success.
     */
    private void setShareLib() {
        AndroidUtil.setBooleanPref( null, "sendShareLib", true );
        new LowPriThread() {
            public void run() {
                sendShareLib();
            }
        }.start();
    }

    /**
     * Sends the current share_lib choice, defaulting to true, to the server and stores whether a
     * retry is still needed. Returns true when the server call reports failure, which also leaves
     * sendShareLib set.
     */
    public static boolean sendShareLib() {
        boolean share = AndroidUtil.getBooleanPref(null,
        		"share_lib", true);
        boolean retry = !Server.getInstance().setShareLibrary(share);
        AndroidUtil.setBooleanPref( null, "sendShareLib", retry );
        return retry;
    }

    /**
     * Appends the current card id to a fixed prefix, so each card id gets its own preference key.
     */
    public static String getDeleteArtDirKey() {
        return "deleteArtDir-" + SdCardHandler.getCardId();
    }

    private void setFacebook(int requestType) {
      FacebookPrompt.show(this, requestType);
    }

    private void disconnectFacebook(int requestType) {
      OKPrompt.show(this, null, getString(R.string.facebook_disconnect_message));
    }

    /**
     * Clears the album art cache on a low-priority thread so the dialog callback returns at once.
     */
    private final DialogInterface.OnClickListener clearArtListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            new LowPriThread() {
                public void run() {
                    AlbumArt.clearAlbumArtCache(true);
                }
            }.start();
        }
    };

    public static void setAlbumArtFname(Activity activity, int requestCode) {
        AlbumArtFname.show(activity, requestCode);
    }

    /**
     * Launch an activity for the user to select the music dirs.
     */
    public static void selectMusicDirs(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, MusicDirectoryChooser.class);
        // The result returns to the calling activity's onActivityResult under requestCode; in this
        // class that goes to the helper.
        activity.startActivityForResult(intent, requestCode);
    }

    private void emailSupport(String status) {
        MusicUtils.emailSupport(this, status);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Every result, including those of the music-directory and album-art choosers, is handed
    	// to the shared helper.
    	helper.onActivityResult(requestCode, resultCode, intent);
    }
    

    /**
     * Opens the root settings screen, since no screen extra is set.
     */
    public static void show(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AppSettings.class);
        context.startActivity(intent);
    }

    /**
     * While started, recommendations is copied into userEnabledRecs, enabling scrobble offers to
     * install the companion package when it is absent, buffer_size shows a notice and reapplies
     * the audio buffer size, and dashboard_update resets the widget alarm.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                String key) {
            if ("recommendations".equals(key)) {
                boolean enabled = prefs.getBoolean(key, false);
                AndroidUtil.setBooleanPref( AppSettings.this, "userEnabledRecs", enabled );
            }
            else if ("scrobble".equals(key)) {
                boolean enabled = prefs.getBoolean(key, false);
                String pkg = "net.jjc1138.android.scrobbler";
                if (enabled) {
                    if (!AndroidUtil.isPackageInstalled(AppSettings.this, pkg)) {
                        Update.promptToInstall(AppSettings.this, pkg,R.string.install_scrobbledroid);
                    }
                }
            }
            else if ("buffer_size".equals(key)) {
                Toast.makeText(AppSettings.this, R.string.set_buffer_size,
                        Toast.LENGTH_LONG).show();
                AudioTrackPlayer.setBufferSize(false);
            }
            else if ("dashboard_update".equals(key)) {
                SMWidgetManager.resetAlarm(AppSettings.this);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MusicUtils.handleStandardMenu(item, this, helpTopic)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to the looper of the thread that creates the activity; msg.obj is the LibraryStatus
     * reply, which may be null.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getStatus((LibraryStatus) msg.obj);
        }
    };

    /**
     * Rebuilds stat from the license status, taken from the Amazon upgrade helper on Amazon
     * devices and from License elsewhere, plus library details when present; a null status falls
     * back to the format without library details.
     */
    private String getStatus(LibraryStatus libstat) {
      String licenseStatus;
      if (isAmazonDevice)
        licenseStatus = kindle.getStatus();
      else
        licenseStatus = License.reportLicenseStatus();
            
      if (libstat != null) {
          String libid = libstat.getLibId();
          // Only the part before the first colon is shown when the id splits into several parts,
          // e.g. abc:7 becomes abc; an id with no colon is kept whole.
          String[] idarr = libid.split(":");
          if (idarr.length > 1)
              libid = idarr[0];
          stat = String.format(getString(R.string.libstatus),
          		AndroidUtil.getVersionName(),
                  AndroidUtil.getVersionCode(), licenseStatus, libid,
                  libstat.getLibraryStatus(), libstat.getTotalSongCount(),
                  libstat.getResolvedSongsCount());
      } else {
          stat = String.format(getString(R.string.libstatus_unknown),
          		AndroidUtil.getVersionName(),
                  AndroidUtil.getVersionCode(), licenseStatus);
      }
        return stat;
    }
}
