/*
 * Base adapter for genre tiles showing a name, artwork and optionally a station count, with
 * artwork and counts loaded in the background. Binding a position first checks a bitmap cache
 * keyed by that position. On a miss it shows a default image and asks the art handler once per
 * position, tracked in artRequested. Missing station counts are fetched by a worker job that loads
 * the genre's stations from the server. Both results come back to the handler, which updates a
 * tile only if the subclass's getViewAtPosition finds it on screen. Call shutdown when done to
 * stop both helpers and release the cache.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.music.AlbumArtHandler;
import com.rendador.rhapsody.data.Genre;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.ImageTypeSize;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.ui.ListDataWorker;
import com.rendador.util.BitmapSizeCache;

import java.util.ArrayList;
import java.util.List;

public abstract class GenreAdapter extends BaseAdapter implements ListDataWorker.ListDataOwner
{
    /**
     * Starting capacity and byte limit of the bitmap cache; the limit is 4 MiB.
     */
    private static final int    INITIAL_CAPACITY      = 40;
    private static final int    BITMAP_CACHE_SIZE     = 4 * 1024 * 1024;
    
    /**
     * Message codes for artwork results and station count results arriving at the handler.
     */
    private static final int    MSG_ART_READY         = 1;
    private static final int    MSG_STATIONS          = 2;

    protected final Activity    activity;
    /**
     * Number of genres, fixed at construction; later changes to the list are not reflected in
     * counts or bounds checks.
     */
    protected final int         size;
    private final List<Genre>   genres;
    protected final int         itemLayout;
    private final boolean       hasNumStations;
    protected final LayoutInflater inflater;
    private final RhapsodyServer server;

    private final AlbumArtHandler artHandler;
    private final Bitmap        defaultImage;

    /**
     * One flag per genre position, set while artwork is being fetched so that rebinding the same
     * tile does not request it again.
     */
    private final boolean[]     artRequested;
    private ListDataWorker      stationWorker;
    private final AdapterView.OnItemClickListener listener;

    private final BitmapSizeCache bitmapCache;

    /**
     * Holder kept in each tile's tag; pos is the genre position last bound, which the click
     * listener uses.
     */
    protected static class ViewData
    {
        private final ImageView image;
        private final TextView name;
        private final TextView numStations;
        private int             pos;

        protected ViewData(ImageView image, TextView name, TextView numStations)
        {
            this.image = image;
            this.name = name;
            this.numStations = numStations;
        }
    }

    private final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ART_READY:
                {
                    // The request id set in bindView is the genre position, so it converts back to
                    // an index here.
                    AlbumArtHandler.ArtResponse resp = (AlbumArtHandler.ArtResponse) msg.obj;
                    
                    if (resp.result != AlbumArtHandler.ResultCode.ALBUM_ART_ERROR)
                    {
                        int pos = (int) resp.id;
                        Bitmap bitmap = resp.bitmap;
                        // The bitmap is cached even when the tile is off screen, so the next bind
                        // of this position uses it without another request.
                        bitmapCache.putBitmap(Integer.toString(pos), bitmap);
                        // Cached now, so allow the art to be requested again if it is evicted
                        if (bitmap != null)
                            artRequested[pos] = false;

                        View view = getViewAtPosition(pos);
                        if (view != null)
                        {
                            ViewData viewData = (ViewData) view.getTag();
                            viewData.image.setImageBitmap(bitmap);
                        }
                        else
                        {
                            // Not visible, so allow the art to be requested again when it is bound
                            artRequested[pos] = false;
                        }
                    }
                }
                break;

                case MSG_STATIONS:
                    // Reads the count from the genre, which the job updated through setStations,
                    // rather than from the message.
                    int pos = msg.arg1;
                    View view = getViewAtPosition(pos);
                    if (view != null)
                    {
                        Genre genre = genres.get(pos);
                        ViewData viewData = (ViewData) view.getTag();
                        viewData.numStations.setText(activity.getString(R.string.num_stations, genre.getNumStations()));
                    }
                    break;
            }
        }
    };

    public GenreAdapter(Activity activity, int layout, List<Genre> genres, AdapterView.OnItemClickListener listener, boolean hasNumStations)
    {
        this.activity = activity;
        this.itemLayout = layout;
        this.genres = genres;
        this.size = genres.size();
        this.listener = listener;
        this.hasNumStations = hasNumStations;

        inflater = activity.getLayoutInflater();

        // Art results arrive on the handler as MSG_ART_READY.
        artHandler = AlbumArtHandler.get(activity, handler, MSG_ART_READY, 0, false);
        defaultImage = ImageTypeSize.StationListLarge.getDefaultImage();
        this.server = RhapsodyServer.getInstance();
        // All flags start false, so every position may request its art once.
        this.artRequested = new boolean[size];

        if (hasNumStations) {
            this.stationWorker = new ListDataWorker();
            // Count jobs queued on this worker report to the handler as MSG_STATIONS; this adapter
            // is the owner asked to validate each request.
            this.stationWorker.addQueue(handler, 0, MSG_STATIONS, 0, this);
            this.stationWorker.start();
        }

        bitmapCache = new BitmapSizeCache("GenreAdapter", BITMAP_CACHE_SIZE, INITIAL_CAPACITY);
    }

    /**
     * Quits the art handler and, when one was started, the station worker, then shuts the cache
     * down; the adapter is not meant to bind views after this.
     */
    @Override
    public void shutdown()
    {
        artHandler.quit();
        if (hasNumStations)
            stationWorker.quit();
        
        bitmapCache.shutdown();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new view gets its ViewData holder once; a recycled view already carries one and only
        // needs rebinding.
        View view;
        if (convertView == null) {
            view = newView(position, parent);
            setData(view);
        }
        else
            view = convertView;

        bindView(position, view, parent);
        return view;
    }
    
    protected void setData(View view)
    {
        TextView numStations = (TextView) view.findViewById(R.id.num);
        // The count view is still looked up so the holder always has one; it is hidden when counts
        // are not shown.
        if (!hasNumStations)
            numStations.setVisibility(View.GONE);

        ViewData viewData = new ViewData((ImageView) view.findViewById(R.id.image), (TextView) view.findViewById(R.id.name), numStations);
        view.setTag(viewData);
    }

    protected View newView(int position, ViewGroup parent) {
        return inflater.inflate(itemLayout, parent, false);
    }

    protected void bindView(final int position, View view, ViewGroup parent) {
        ViewData viewData = (ViewData) view.getTag();
        // Positions at or beyond size get a blank, unclickable placeholder below; the two-column
        // subclass relies on this to fill a short last row.
        if (position < size) {
            viewData.pos = position;
            Genre genre = (Genre) genres.get(position);
            viewData.name.setText(genre.getName());
            
            Bitmap bitmap = bitmapCache.getBitmap(Integer.toString(position));
            if (bitmap != null) {
                viewData.image.setImageBitmap(bitmap);
            }
            else {
                // Genres with an id get the default image while their art loads. Those without an
                // id get no image, but the view keeps the large station size so rows line up.
                if (genre.getGenreId() != null) {
                    viewData.image.setImageBitmap(defaultImage);
                    String url = genre.getImageURLLarge();
                    if (url != null && !artRequested[position]) {
                        artRequested[position] = true;
                        AlbumArtHandler.ArtRequest req = new AlbumArtHandler.ArtRequest(position, url);
                        artHandler.requestAlbumArt(req, false);
                    }
                }
                else {
                    viewData.image.setImageDrawable(null);
                    ViewGroup.LayoutParams params = viewData.image.getLayoutParams();
                    params.width = ImageTypeSize.StationListLarge.getWidth();
                    params.height = ImageTypeSize.StationListLarge.getHeight();
                }
            }
                
            if (hasNumStations) {
                int numStations = genre.getNumStations();
                // Zero is treated as unknown: the text is cleared and a fetch is queued. A genre
                // whose fetch returned no stations is queued again each time it is bound.
                if (numStations != 0)
                    viewData.numStations.setText(activity.getString(R.string.num_stations, numStations));
                else {
                    viewData.numStations.setText(null);
                    stationWorker.request(position, getNumStations, genre);
                }
            }
            
            // Undoes the INVISIBLE set when this view was last bound as a placeholder.
            viewData.image.setVisibility(View.VISIBLE);

            if (listener != null)
            {
                // The shared listener reads the position from the tag, so one instance serves
                // every tile.
                view.setOnClickListener(clickListener);
            }
        }
        else {
            viewData.image.setImageBitmap(defaultImage);
            viewData.image.setVisibility(View.INVISIBLE);
            viewData.name.setText(null);
            viewData.numStations.setText(null);
            view.setClickable(false);
            view.setOnClickListener(null);
        }
    }

    /**
     * Accepts every queued count request.
     */
    public boolean isValidRequest(int arg, Object data) {
        return true;
    }

    public int getCount()
    {
        return size;
    }

    public Object getItem(int position)
    {
        // Out-of-range positions yield null here, and -1 in getItemId, instead of throwing.
        return (position < 0 || position >= size) ? null : genres.get(position);
    }

    public long getItemId(int position)
    {
        return (position < 0 || position >= size) ? -1 : genres.get(position).getId();
    }

    protected abstract View getViewAtPosition(int pos);
    
    private ListDataWorker.ListDataJob getNumStations = new ListDataWorker.ListDataJob()
    {
        // Fetches every station for the genre, from 0 up to Integer.MAX_VALUE, stores the list on
        // the genre, and returns its size.
        public Object run(int pos, Object data)
        {
            Genre genre = (Genre) data;
            ArrayList<Station> stations = server.getRadioStations(genre.getGenreId(), false, 0, Integer.MAX_VALUE);
            genre.setStations(stations);
            return Integer.valueOf(stations.size());
        }
    };
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ViewData viewData = (ViewData) view.getTag();
            // Guards against a position past the list. The AdapterView argument passed to the
            // listener is null.
            if (viewData.pos < size)
            {
                Genre genre = genres.get(viewData.pos);
                listener.onItemClick(null, view, viewData.pos, genre.getId());
            }
        }
    };

}
