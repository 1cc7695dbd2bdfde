package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.util.BaseServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import server.LocalServer;

/**
 * The playing song's art is the picture embedded in its file, else (when the setting allows)
 * an image in its folder, else the default art; found art is cached by album. Album art is only
 * downloaded as the licence allows, and here the licence allows none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlbumArtTest.EmbeddedPictureRetriever.class)
public class AlbumArtTest
{
    /** Robolectric's retriever knows no embedded pictures; this one reads the file's tag, as the platform's does. */
    @Implements(MediaMetadataRetriever.class)
    public static class EmbeddedPictureRetriever extends ShadowMediaMetadataRetriever
    {
        private FileDescriptor fd;

        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length)
        {
            this.fd = fd;
        }

        @Implementation
        protected byte[] getEmbeddedPicture()
        {
            try
            {
                File copy = File.createTempFile("retrieved", ".mp3");
                FileInputStream in = new FileInputStream(fd);
                FileOutputStream out = new FileOutputStream(copy);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                {
                    out.write(buf, 0, n);
                }
                out.close();
                Tag tag = AudioFileIO.read(copy).getTag();
                copy.delete();
                Artwork art = tag == null ? null : tag.getFirstArtwork();
                return art == null ? null : art.getBinaryData();
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    private Application app;
    private File music;
    private ServiceController<MediaPlaybackService> controller;
    private IRendadorPlaybackService svc;

    private static byte[] png(int w, int h) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    private File song(int id, String path, int albumId) throws Exception
    {
        File f = new File(music, path);
        f.getParentFile().mkdirs();
        InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/tone_a.mp3");
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", "Song " + id);
        v.put("artist", "Artist");
        v.put("album", "Album " + albumId);
        v.put("artist_id", 1);
        v.put("album_id", albumId);
        v.put("duration", 1000L);
        v.put("_data", f.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(SqlMediaProvider.class).create("media");
        music = new File(app.getFilesDir(), "Music");

        // song 1 carries an 8x6 picture
        File embedded = song(1, "Embedded/one.mp3", 1);
        AudioFile af = AudioFileIO.read(embedded);
        Tag tag = af.getTagOrCreateAndSetDefault();
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png(8, 6));
        art.setMimeType("image/png");
        tag.setField(art);
        af.commit();
        // song 2 has a 10x4 cover in its folder
        song(2, "Folder/two.mp3", 2);
        FileOutputStream cover = new FileOutputStream(new File(music, "Folder/cover.png"));
        cover.write(png(10, 4));
        cover.close();
        // song 3 has no art at all
        song(3, "Plain/three.mp3", 3);

        Intent p = new Intent(app, MediaPlaybackService.class);
        controller = Robolectric.buildService(MediaPlaybackService.class, p).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(p,
                new ComponentName(app, MediaPlaybackService.class), controller.get().onBind(p));
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        assertNotNull(svc);
        svc.setShuffleEnabled(false);
        svc.setRepeatMode(0);
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        controller.destroy();
        BaseServer.clearLibId();
    }

    /** The art the service shows for a song once its art request is answered. */
    private Bitmap artOf(int id) throws Exception
    {
        final int[] events = new int[1];
        IMusicListener l = new IMusicListener.Stub() {
            public void onMusicEvent(int code, com.rendador.data.MetaData m, com.rendador.info.SongInfo s)
            {
                if (code == MusicUtils.MediaEvent.ALBUM_ART.ordinal())
                {
                    events[0]++;
                }
            }
        };
        svc.addMusicListener(l);
        svc.openLocal(new int[] { id }, 0, (byte) 0);
        for (int i = 0; i < 100 && events[0] == 0; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        svc.removeMusicListener(l);
        assertEquals(1, events[0]);
        return svc.getArtwork();
    }

    @Test
    public void embeddedThenFolderThenDefaultArt() throws Exception
    {
        AndroidUtil.setBooleanPref(null, "album_art_file", true);
        Bitmap embedded = artOf(1);
        assertEquals(8, embedded.getWidth());
        assertEquals(6, embedded.getHeight());
        // cached under the song's album
        assertNotNull(AlbumArt.getArtFromCache(MusicUtils.genArtistAlbumId(1, 1)));

        Bitmap folder = artOf(2);
        assertEquals(10, folder.getWidth());
        assertEquals(4, folder.getHeight());

        Bitmap none = artOf(3);
        assertSame(AlbumArt.getDefaultArtwork(), none);
        assertNull(AlbumArt.getArtFromCache(MusicUtils.genArtistAlbumId(1, 3)));

        // folder images are only looked at when the setting says so
        AndroidUtil.setBooleanPref(null, "album_art_file", false);
        AlbumArt.clearAlbumArtCache(true);
        assertSame(AlbumArt.getDefaultArtwork(), artOf(2));
        assertNotSame(AlbumArt.getDefaultArtwork(), artOf(1));
    }

    @Test
    public void albumArtDownloadFollowsTheLicence() throws Exception
    {
        LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "art-lib");
        // a screen starts the program, which sets the licence's features going (the manager,
        // which it binds, as well)
        Intent m = new Intent(app, RendaDorAndroidService.class);
        ServiceController<RendaDorAndroidService> manager = Robolectric.buildService(RendaDorAndroidService.class, m).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(m,
                new ComponentName(app, RendaDorAndroidService.class), manager.get().onBind(m));
        ActivityController<Equalizer> screen = Robolectric.buildActivity(Equalizer.class).setup();
        Uri image = Uri.parse(com.rendador.RendadorAppProperties.getProperties().getProperty("QueryURL")
                .replaceFirst("^(https?://[^/]+).*$", "$1") + "/img/album.png?id=11");
        long album = MusicUtils.genArtistAlbumId(1, 11);
        // the licence gives no art download: an album's cover is not fetched
        assertNull(AlbumArt.getArtFromNet(album, image, true, false, false));
        assertNull(AlbumArt.getArtFromCache(album));
        // an image the user asks for, or one of no album, is
        assertNotNull(AlbumArt.getArtFromNet(-1, image, true, false, false));
        assertNotNull(AlbumArt.getArtFromNet(album, image, true, true, false));
        screen.pause().stop().destroy();
        manager.destroy();
    }
}
