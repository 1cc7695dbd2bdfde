package com.rendador.rhapsody.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendador.RendadorAppProperties;
import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.widget.Gallery;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Rhapsody radio through the server stand-in's Rhapsody API, from its home screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyHomeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        start(app);
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * The server stand-in up, the library id stored, no Rhapsody member signed in (the account is
     * process-wide, as on a device), and the two services the screens bind, new for the test.
     */
    public static void start(Application app) throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        RhapsodyUser.getInstance().reset();
        RhapsodyServer.getInstance().resetSession();
        // a playback service an earlier test left bound is not this test's
        MusicUtils.unbindService();
        bind(app, RendaDorAndroidService.class);
        bind(app, MediaPlaybackService.class);
    }

    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Robolectric binds only services a test names. */
    private static void bind(Application app, Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
        services.add(c);
        IBinder binder = c.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    /** Playback stopped, and the services gone with the test. */
    public static void stop() {
        MusicUtils.pause();
        for (ServiceController<?> c : services) {
            c.destroy();
        }
        services.clear();
        // a bind the screens still make lands now, not in the next test
        shadowOf(Looper.getMainLooper()).idle();
        MusicUtils.unbindService();
    }

    /** Signs in (or makes the account) through the login prompt, opened by its intent. */
    public static LoginPrompt logIn(Application app, String email, String password, boolean signIn) {
        Intent i = new Intent(app, LoginPrompt.class).putExtra("signIn", signIn)
                .putExtra("cpath", RhapsodyUrlManager.CustomerPath.android_radio_other.ordinal());
        LoginPrompt login = Robolectric.buildActivity(LoginPrompt.class, i).setup().get();
        return fill(login, email, password);
    }

    static LoginPrompt fill(LoginPrompt login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.passwordConfirm)).setText(password);
        login.findViewById(R.id.create).performClick();
        return login;
    }

    public static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.getAsBoolean());
    }

    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The rows a list screen shows once its cursor has loaded (headers and footers left out). */
    public static int rows(Activity a) throws InterruptedException {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() > 0);
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The member's playlists, as the stand-in's library API lists them. */
    private static String library(String logon, String password) {
        String url = RendadorAppProperties.getProperties().getProperty("RhapsodyDirectUrl")
                + "library/data/getAllPlaylistsInLibrary.js?logon=" + Uri.encode(logon) + "&password=" + password;
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a row of a list screen, as a tap does. */
    public static void click(Activity a, int row) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
    }

    private static boolean playing(IRendadorPlaybackService svc, String trackId) {
        try {
            return svc.isPlaying() && trackId.equals(svc.getTrack().getId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static boolean onStation(IRendadorPlaybackService svc, Station station) {
        try {
            return svc.isPlaying() && svc.getTrack() instanceof RhapsodyTrack
                    && station.getStationId().equals(((RhapsodyTrack) svc.getTrack()).getStation().getStationId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void radioFromItsHomeScreen() throws Exception {
        // nothing starts RhapsodyHome: open it by its intent; no account yet, so the welcome shows
        ActivityController<RhapsodyHome> homeCtl = Robolectric.buildActivity(RhapsodyHome.class,
                new Intent().setClassName(app, RhapsodyHome.class.getName())).setup();
        RhapsodyHome home = homeCtl.get();
        waitFor(() -> home.findViewById(R.id.welcomeView).getVisibility() == View.VISIBLE);

        // stations: popular stations in the gallery, genres in the list
        home.findViewById(R.id.stationsButton).performClick();
        RadioActivity radio = next(home, RadioActivity.class);
        ListView genres = (ListView) radio.findViewById(R.id.genreList);
        waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getCount() == 4);
        Gallery stations = (Gallery) radio.findViewById(R.id.stations);
        assertEquals(3, stations.getAdapter().getCount());
        ((ViewGroup) genres.getChildAt(2)).getChildAt(0).performClick();
        GenreStationActivity genre = next(radio, GenreStationActivity.class);
        assertEquals(1, rows(genre));
        radio.findViewById(R.id.moreLabel).performClick();
        assertEquals(3, rows(next(radio, PopularStationActivity.class)));

        // a station asks for an account; one is made, and the station plays its first track, which the
        // resolver turns into a stream of the playback API (AAC PLUS 64 for a non-subscriber)
        stations.performItemClick(null, 0, 0);
        LoginPrompt login = fill(next(radio, LoginPrompt.class), "new@example.com", "secret1");
        waitFor(login::isFinishing);
        IRendadorPlaybackService svc = MusicUtils.getService();
        Station first = (Station) stations.getAdapter().getItem(0);
        waitFor(() -> playing(svc, "Tra.101"));
        assertEquals("AAC PLUS", svc.getTrack().getFormat());
        assertEquals(first.getStationId(), ((RhapsodyTrack) svc.getTrack()).getStation().getStationId());

        // the player shows the member's history: the track just played
        MediaPlaybackActivity player = next(radio, MediaPlaybackActivity.class);
        player.onContextItemSelected(new RoboMenuItem(65));
        HistoryActivity history = next(player, HistoryActivity.class);
        assertEquals(1, rows(history));

        // two more stations: the home screen lists the three recent ones
        for (int pos = 1; pos < 3; pos++) {
            Station station = (Station) stations.getAdapter().getItem(pos);
            stations.performItemClick(null, pos, pos);
            waitFor(() -> onStation(svc, station));
        }
        homeCtl.pause().stop().restart().start().resume();
        Gallery recents = (Gallery) home.findViewById(R.id.recents);
        waitFor(() -> recents.getVisibility() == View.VISIBLE && recents.getAdapter().getCount() == 3);
        assertEquals("More recent stations", ((TextView) home.findViewById(R.id.moreLabel)).getText().toString());
        home.findViewById(R.id.moreLabel).performClick();
        assertEquals(3, rows(next(home, RecentStationActivity.class)));

        // search: an artist found opens the artist hub with the artist's top tracks and bio
        home.findViewById(R.id.search).performClick();
        assertEquals("Search", ((TextView) home.findViewById(R.id.searchSearchBar).findViewById(R.id.searchLabel)).getText().toString());
        ((EditText) home.findViewById(R.id.searchSearchBar).findViewById(R.id.searchText)).setText("Sine");
        assertEquals(1, rows(home));
        click(home, 0);
        ArtistHub hub = next(home, ArtistHub.class);
        assertEquals(2, rows(hub));
        TextView bio = (TextView) hub.findViewById(R.id.artistBio);
        waitFor(() -> bio.getText().toString().startsWith("The Sine Waves play"));
        bio.performClick();
        TextView fullBio = (TextView) next(hub, ArtistBio.class).findViewById(R.id.bioText);
        assertTrue(fullBio.getText().toString().startsWith("The Sine Waves play"));
        hub.findViewById(R.id.similarArtists).performClick();
        // an influence and a follower, each under its heading
        assertEquals(4, rows(next(hub, ArtistListActivity.class)));

        // a track on demand is for subscribers: this account gets the upsell
        click(hub, 0);
        next(hub, UpsellPrompt.class);

        // liked (the worker stores it in the member's library), the track is in the favourites the
        // home screen opens
        hub.onContextItemSelected(new RoboMenuItem(2));
        String liked = app.getString(R.string.favorite_songs_like_name);
        waitFor(() -> library("new@example.com", "secret1").contains(liked));
        home.findViewById(R.id.favesLikeButton).performClick();
        assertEquals(1, rows(next(home, PlaylistTracksActivity.class)));

        // settings, as the home screen opens them, show the account and the songs counted against its
        // play limit
        Intent settingsIntent = new Intent().setClassName(app, RhapsodyHome.class.getName())
                .putExtra(RhapsodyHome.EXTRA_LAUNCH_SETTINGS, true);
        RhapsodyHome again = Robolectric.buildActivity(RhapsodyHome.class, settingsIntent).setup().get();
        Settings settings = next(again, Settings.class);
        assertEquals("new@example.com", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        assertEquals("High-quality streaming", ((TextView) settings.findViewById(R.id.hqCheckbox)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.playLimit).getVisibility());
        assertTrue(((ProgressBar) settings.findViewById(R.id.numPlays)).getProgress() > 0);
    }
}
