package com.rendador.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rendador.log.Logger;

/**
 * Loads art off the caller's thread. Each handler has its own worker thread; every ArtRequest
 * given to requestAlbumArt is answered with one message (what = the msg given to get, obj = an
 * ArtResponse) on the reply handler. Local art comes from AlbumArt's caches and files, remote art
 * from the net; GENRE and PLAYLIST art is a composite of up to four album covers.
 */
public class AlbumArtHandler extends Handler
{
    private static final Logger log = Logger.getRootLogger();

    private static final int MSG_REQUEST = 1;
    private static final int COMPOSITE_ALBUMS = 4;

    public enum ResultCode { NORMAL, ALBUM_ART_ERROR, DEFAULT_ART }

    /** Kinds of art; artistId is the special artist id MusicUtils.genArtistId keys composites by. */
    public enum ArtType
    {
        ALBUM(-1),
        ARTIST(MusicUtils.ARTIST_ARTIST_ID),
        GENRE(MusicUtils.GENRE_ARTIST_ID),
        PLAYLIST(MusicUtils.PLAYLIST_ARTIST_ID),
        RADIO(MusicUtils.RADIO_ARTIST_ID);

        public final int artistId;

        private ArtType(int artistId)
        {
            this.artistId = artistId;
        }
    }

    private final HandlerThread thread;
    private final Handler reply;
    private final int msgnum;
    private final int size;
    private final boolean thumbs;

    private AlbumArtHandler(HandlerThread thread, Handler reply, int msgnum, int size, boolean thumbs)
    {
        super(thread.getLooper());
        this.thread = thread;
        this.reply = reply;
        this.msgnum = msgnum;
        this.size = size;
        this.thumbs = thumbs;
    }

    /**
     * A new handler answering on reply with message msgnum. size, when above 0, is the edge in
     * pixels art is scaled to where a request names none; thumbs makes requests without their own
     * choice load thumbnails.
     */
    public static AlbumArtHandler get(Context context, Handler reply, int msgnum, int size, boolean thumbs)
    {
        HandlerThread t = new HandlerThread("AlbumArtHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        return new AlbumArtHandler(t, reply, msgnum, size, thumbs);
    }

    /** Queues a request; with clearPending, requests not yet started are dropped first. */
    public void requestAlbumArt(ArtRequest req, boolean clearPending)
    {
        if (req == null)
        {
            return;
        }
        if (clearPending)
        {
            removeMessages(MSG_REQUEST);
        }
        sendMessage(obtainMessage(MSG_REQUEST, req));
    }

    /** Drops pending requests and ends the worker thread. */
    public void quit()
    {
        removeMessages(MSG_REQUEST);
        thread.quit();
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what != MSG_REQUEST)
        {
            return;
        }
        ArtRequest req = (ArtRequest) msg.obj;
        ArtResponse resp = new ArtResponse(req);
        try
        {
            Bitmap bmp = load(req);
            if (bmp != null)
            {
                int edge = req.size > 0 ? req.size : size;
                if (edge > 0)
                {
                    bmp = MusicUtils.scaleBitmap(bmp, edge, true);
                }
                resp.bitmap = bmp;
                resp.result = ResultCode.NORMAL;
            }
            else
            {
                resp.result = ResultCode.DEFAULT_ART;
            }
        }
        catch (Throwable e)
        {
            log.error("AlbumArtHandler.handleMessage: " + req, e);
            resp.result = ResultCode.ALBUM_ART_ERROR;
        }
        if (reply != null)
        {
            reply.sendMessage(reply.obtainMessage(msgnum, resp));
        }
    }

    private Bitmap load(ArtRequest req) throws Exception
    {
        if (req.urls != null)
        {
            // First link that loads wins.
            for (String url : req.urls)
            {
                if (url != null)
                {
                    Bitmap bmp = AlbumArt.getImageFromNet(Uri.parse(url));
                    if (bmp != null)
                    {
                        return bmp;
                    }
                }
            }
            return null;
        }
        switch (req.type)
        {
            case ARTIST:
                return toBitmap(AlbumArt.getArtistThumb(req.id, req.size > 0 ? req.size : size));
            case GENRE:
                return AlbumArt.getCompositeAlbumArt(MusicUtils.getArtistAlbumIdsForGenre(req.id, COMPOSITE_ALBUMS),
                        null, compositeEdge(req), req.type, req.id);
            case PLAYLIST:
                return AlbumArt.getCompositeAlbumArt(MusicUtils.getArtistAlbumIdsForPlaylist(req.id, COMPOSITE_ALBUMS),
                        null, compositeEdge(req), req.type, req.id);
            default:
                break;
        }
        if (req.path != null)
        {
            if ((req.thumb || thumbs) && req.artistAlbumId != -1)
            {
                Bitmap bmp = toBitmap(AlbumArt.getAlbumThumb(req.artistAlbumId, req.size > 0 ? req.size : size));
                if (bmp != null)
                {
                    return bmp;
                }
            }
            if (req.path.startsWith("http"))
            {
                // A remote track: its cover link, cached under the track's album id.
                if (req.imageUrl != null)
                {
                    return AlbumArt.getArtFromNet(req.artistAlbumId, Uri.parse(req.imageUrl), true, false, false);
                }
                return null;
            }
            return AlbumArt.getArtFromFile(req.artistAlbumId, req.path, true);
        }
        if (req.imageUrl != null)
        {
            return AlbumArt.getArtFromNet(req.artistAlbumId, Uri.parse(req.imageUrl), true, false, false);
        }
        return null;
    }

    private int compositeEdge(ArtRequest req)
    {
        int edge = req.size > 0 ? req.size : size;
        return edge > 0 ? edge : MusicUtils.getWindowDim();
    }

    private static Bitmap toBitmap(Drawable d)
    {
        if (d instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) d).getBitmap();
        }
        return null;
    }

    /** What art to load, and the caller's bookkeeping (index, pos, cursorId) to match the answer. */
    public static class ArtRequest
    {
        public ArtType type = ArtType.ALBUM;
        public long id = -1;
        public int index;
        public int pos;
        public int cursorId;
        public long artistAlbumId = -1;
        public long trackId = -1;
        public long gsid = -1;
        public boolean isRec;
        public String path;
        public String imageUrl;
        public String[] urls;
        public int size;
        public boolean thumb;
        public String artist;
        public String album;
        public String title;
        public String rawMeta;
        public String infoSource;

        /** An image at a URL; id is handed back as both id and index. */
        public ArtRequest(long id, String url)
        {
            this.id = id;
            this.index = (int) id;
            this.urls = new String[] { url };
        }

        /** Art of an artist, genre or playlist with the given id. */
        public ArtRequest(ArtType type, long id, int size, int index, boolean thumb)
        {
            this.type = type;
            this.id = id;
            this.size = size;
            this.index = index;
            this.thumb = thumb;
        }

        /** Art of an item from the first of its image links that loads. */
        public ArtRequest(ArtType type, long id, String[] urls, int size, int index, boolean thumb)
        {
            this(type, id, size, index, thumb);
            this.urls = urls;
        }

        /**
         * Album art of a track: local (media store path or Uri) or remote (stream URL with its
         * cover link imageUrl).
         */
        public ArtRequest(long trackId, long artistAlbumId, String path, long gsid, boolean isRec,
                String imageUrl, int index, int size, boolean thumb)
        {
            this.trackId = trackId;
            this.id = trackId;
            this.artistAlbumId = artistAlbumId;
            this.path = path;
            this.gsid = gsid;
            this.isRec = isRec;
            this.imageUrl = imageUrl;
            this.index = index;
            this.size = size;
            this.thumb = thumb;
        }

        /** Art for a stream title (radio); there is no image to load, so the answer is default art. */
        public ArtRequest(long trackId, String artist, String album, String title, String rawMeta, String infoSource)
        {
            this.trackId = trackId;
            this.id = trackId;
            this.artist = artist;
            this.album = album;
            this.title = title;
            this.rawMeta = rawMeta;
            this.infoSource = infoSource;
        }

        public String toString()
        {
            return "ArtRequest " + type + " id=" + id + " aaid=" + artistAlbumId + " path=" + path
                + " url=" + imageUrl + " index=" + index;
        }
    }

    /** The answer to one ArtRequest. */
    public static class ArtResponse
    {
        public final ArtRequest request;
        public ResultCode result = ResultCode.ALBUM_ART_ERROR;
        public Bitmap bitmap;
        public long id;
        public int index;

        ArtResponse(ArtRequest req)
        {
            request = req;
            id = req.id;
            index = req.index;
        }
    }
}
