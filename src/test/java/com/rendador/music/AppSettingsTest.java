package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.rendador.Jobs;
import com.rendador.RendaDorClient;
import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.external.android.LibraryStatus;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.theme.ThemeGalleryActivity;
import com.rendador.widget.AlbumArtFname;
import com.rendador.widget.MusicDirectoryChooser;
import com.rendador.widget.PlaylistRestoreChooser;
import com.rendador.widget.SupportPrompt;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: each entry of the settings screen opens its screen, and what is chosen there is kept
 * (music folders, album-art file name, key mapping, restored playlists); the theme gallery,
 * support prompt and help open from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Application app;
    private ServiceController<RendaDorAndroidService> manager;

    @After
    public void stopManager() {
        if (manager != null) {
            manager.destroy();
        }
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndKeepTheChoice() throws Exception {
        server.LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        // The memory card is in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        song("/sdcard/Rock/a.mp3");
        song("/sdcard/Jazz/b.mp3");
        // The settings ask the manager for the library status; Robolectric hands out its binder.
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(mgr));
        // The manager's pass brings the library's id (a number) and the server's parameters: our
        // version is the current one, and with Facebook's permissions given, the social settings
        // (Facebook connect) are offered.
        for (int i = 0; i < 500 && AndroidUtil.getStringServerParam("fbperm") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LibraryStatus status = Jobs.offMain(() -> RendaDorClient.getInstance(app).getLibraryStatus(app));
        assertTrue(Integer.parseInt(status.getLibId()) > 0);
        assertEquals(AndroidUtil.getVersionCode(app), AndroidUtil.getCurVers());
        assertTrue(AndroidUtil.getMinVers() <= AndroidUtil.getVersionCode(app));
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        drainStarted(settings);
        assertNotNull(settings.findPreference("facebook_id"));

        // Unlicensed (the trial): "Upgrade now" opens the upgrade's market page.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("upgrade_now"));
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details?id="));

        // Music folders: both folders offered and checked; unchecking one stores the other.
        Activity dirs = click(settings, "music_dirs", MusicDirectoryChooser.class);
        ListView list = (ListView) dirs.findViewById(android.R.id.list);
        waitFor(list);
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("/sdcard/Jazz", "/sdcard/Rock"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        list.setItemChecked(0, false);
        dirs.findViewById(R.id.rightButton).performClick();
        String stored = AndroidUtil.getStringPref(null, AndroidUtil.getCardSpecificPrefKey("music_dirs"), null);
        assertTrue(stored, stored.contains("/sdcard/Rock") && !stored.contains("Jazz"));

        // Album-art file name.
        Activity fname = click(settings, "album_art_fname", AlbumArtFname.class);
        // a form without a title or image shows no title, image or progress mask
        for (int id : new int[] {R.id.title, R.id.image, R.id.progress}) {
            assertFalse(fname.findViewById(id).isShown());
        }
        firstEditText((ViewGroup) fname.findViewById(R.id.content)).setText(" cover.jpg ");
        fname.findViewById(R.id.rightButton).performClick();
        assertEquals("cover.jpg", AndroidUtil.getStringPref(null, "album_art_fname", null));

        // Key mapping: add camera button, double click -> next; the map file gets it on leaving.
        ActivityController<MapKeys> mapKeys = open(started(settings, "key_map", MapKeys.class), MapKeys.class);
        int rows = mapKeys.get().getListView().getCount();
        mapKeys.get().findViewById(R.id.add).performClick();
        Intent chooserIntent = shadowOf(mapKeys.get()).getNextStartedActivity();
        MapKeyActionChooser chooser = open(chooserIntent, MapKeyActionChooser.class).get();
        chooser.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        ((android.widget.Spinner) chooser.findViewById(R.id.key_type)).setSelection(MapKeys.Index.DOUBLE);
        ((android.widget.Spinner) chooser.findViewById(R.id.key_action)).setSelection(MapKeys.Action.NEXT);
        chooser.findViewById(R.id.rightButton).performClick();
        shadowOf(mapKeys.get()).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        assertEquals(rows + 1, mapKeys.get().getListView().getCount());
        // The headset button is stored under the play/pause key, whose entry it shares.
        MapKeyActionChooser hook = open(chooserIntent, MapKeyActionChooser.class).get();
        hook.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        hook.findViewById(R.id.rightButton).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(hook).getResultIntent().getIntExtra("key", -1));
        // Leaving the screen saves the mapping: it is there when the screen opens again.
        mapKeys.pause().stop().destroy();
        assertEquals(rows + 1, open(mapKeys.getIntent(), MapKeys.class).get().getListView().getCount());

        // Restore a deleted playlist: it is offered checked and comes back in the library.
        AndroidUtil.getDeletedPlaylistHandler().put("Old Mix",
                new ArrayList<String>(Arrays.asList("/sdcard/Rock/a.mp3")));
        Activity restore = click(settings, "restore_playlist", PlaylistRestoreChooser.class);
        ListView names = (ListView) restore.findViewById(android.R.id.list);
        waitFor(names);
        assertTrue(names.isItemChecked(0));
        restore.findViewById(R.id.rightButton).performClick();
        for (int i = 0; i < 200 && !restore.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(playlistNames().contains("Old Mix"));
        assertEquals(0, AndroidUtil.getDeletedPlaylistHandler().getNames().length);

        // Theme gallery, support prompt and help (menu id 18) open from the settings.
        click(settings, "current_theme", ThemeGalleryActivity.class);
        // The support prompt takes the issue number only with the library's code.
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "42:lib");
        Activity support = click(settings, "dump_log", SupportPrompt.class);
        firstEditText((ViewGroup) support.findViewById(R.id.content)).setText("7");
        support.findViewById(R.id.rightButton).performClick();
        assertEquals(app.getString(R.string.support_error), ShadowToast.getTextOfLatestToast());
        assertFalse(support.isFinishing());
        settings.onOptionsItemSelected(new RoboMenuItem(MusicUtils.Defs.HELP));
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        open(help, Help.class);
    }

    private void song(String path) {
        ContentValues v = new ContentValues();
        v.put("title", path.substring(path.lastIndexOf('/') + 1));
        v.put("_data", path);
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private ArrayList<String> playlistNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { "name" }, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** Clicks the entry with this key and opens the screen it starts, which must be of that class. */
    private Activity click(AppSettings settings, String key, Class<? extends Activity> expected) {
        return open(started(settings, key, expected), expected).get();
    }

    /** Clicks the entry with this key; the intent it sends must open a screen of that class. */
    private Intent started(AppSettings settings, String key, Class<? extends Activity> expected) {
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull(key, intent);
        assertEquals(key, expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void drainStarted(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
            // prompts of the start sequence
        }
    }

    /** The choosers fill their list on a background thread. */
    private static void waitFor(ListView list) throws InterruptedException {
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof EditText) {
                return (EditText) v;
            }
            if (v instanceof ViewGroup) {
                EditText e = firstEditText((ViewGroup) v);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
