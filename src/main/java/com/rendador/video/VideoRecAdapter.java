/*
 * Binds recommended videos to list rows, each with a title that opens the video and two rating
 * buttons. The like and dislike icons are scaled once and kept in static fields shared by every
 * adapter instance. newView wires both buttons to buttonListener and records the first button's
 * view id in dislikeId, which is how a click is told apart. A rating click notifies the activity,
 * moves the cursor to the clicked row and records the video in the liked or disliked list on a new
 * thread.
 */
package com.rendador.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.Video;
import com.rendador.util.Server;

import java.util.ArrayList;

public class VideoRecAdapter extends ImageListCursorAdapter {

    private VideoRecActivity activity;
    private VideoRecCursor cursor;
    private VideoType type;
    private Server server;
    
    private ArrayList<Video> disliked;
    private ArrayList<Video> liked;
    private static Bitmap likeImage;
    private static Bitmap dislikeImage;
    
    private int dislikeId;
    
    public VideoRecAdapter(VideoRecActivity activity, int layout, VideoRecCursor cursor, VideoType type) {
        super(activity, layout, 0, cursor);
        this.activity = activity;
        this.cursor = cursor;
        this.type = type;
        server = Server.getInstance();
        disliked = new ArrayList<Video>();
        liked = new ArrayList<Video>();
        // Loading happens only while likeImage is null; a null bitmap from getBitmapFromDrawableId
        // leaves that icon null.
        if (likeImage == null) {
            Resources res = activity.getResources();
            // Both icons are scaled to this one dimension.
            int size = res.getDimensionPixelSize(R.dimen.artist_list_button_dimension); 
            Bitmap bmp = AlbumArt.getBitmapFromDrawableId(R.drawable.ic_rate_like);
            if (bmp != null) likeImage = MusicUtils.scaleBitmap(bmp, size, false);
            bmp = AlbumArt.getBitmapFromDrawableId(R.drawable.ic_rate_dislike);
            if (bmp != null) dislikeImage = MusicUtils.scaleBitmap(bmp, size, false);
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View view = super.newView(context, c, parent);
        ImageLineItem item = (ImageLineItem) view.getTag();
        ImageButton btn = (ImageButton) item.getButton();
        // Every row inflates the same layout, so each row's first button carries this id, and
        // buttonListener compares the clicked view's id against it.
        dislikeId = btn.getId();
        initButton(btn, dislikeImage, item);
        btn = (ImageButton) item.getButton2();
        initButton(btn, likeImage, item);
        return view;
    }
    
    private void initButton(ImageButton btn, Bitmap bmp, ImageLineItem item) {
        // The row item is the tag so the click handler can find the row through item.getRow().
        btn.setTag(item);
        btn.setOnClickListener(buttonListener);
        btn.setImageBitmap(bmp);
        btn.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(final View view) {
            Video video = (Video) view.getTag();
            String location = video.getLocation();
            // A location containing "Expires" is handled like a missing one and replaced by the
            // buy URL.
            if (location == null || location.contains("Expires")) {
                location = video.getBuyURL();
            }
            if (location != null) {
                // ACTION_VIEW lets the system pick an app for the URI; a launch failure and a
                // missing URL both show the same toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                try {
                    activity.startActivity(intent);
                }
                catch (Exception ex) {
                    Log.w("VideoRecAdapter", "Unable to open video location", ex);
                    Toast.makeText(activity, "Sorry, not able to show movie", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(activity, "Sorry, not able to show movie", Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            activity.rated();
            ImageLineItem item = (ImageLineItem) v.getTag();
            // The cursor is moved and the Video read on the click thread, before the new thread
            // starts, so the thread works on that captured video.
            cursor.moveToPosition(item.getRow());
            final Video video = (Video) cursor.getData();
            new Thread() {
                public void run() {
                    boolean dislike = v.getId() == dislikeId;
                    EnumRatingValue rating;
                    if (dislike) {
                        // Each list is locked on its own, since threads from several clicks can
                        // add at the same time.
                        synchronized (disliked) {
                            disliked.add(video);
                        }
                        rating = EnumRatingValue.DISLIKE;
                    }
                    else {
                        synchronized (liked) {
                            liked.add(video);
                        }
                        rating = EnumRatingValue.LIKE;
                    }
                }
            }.start();
        }
    };
    
    @Override
    protected void bindLineItem(View view, ImageLineItem item, GenericDataCursor c) {
        Video video = (Video) c.getData();
        if (video != null) {
            item.setPrimary(video.getTitle());
        }
        // Views are recycled, so the tag is reset on every bind and the title listener always
        // opens the video bound last.
        View primary = view.findViewById(R.id.image_list_item_primary);
        if (primary != null) {
            primary.setOnClickListener(listener);
            primary.setTag(video);
        }
    }
}
