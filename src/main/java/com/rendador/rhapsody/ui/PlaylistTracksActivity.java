/*
 * Shows the user's liked or loved tracks, chosen by a boolean intent extra. The playlist is
 * fetched on the shared thread pool, and a cursor and track adapter are then built back on the UI
 * thread. A single "play all" header row is placed above the list before the base class fills it.
 * The same flag also picks the context menu items and the empty-list messages.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.rhapsody.data.Playlist;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.util.RhapsodyWorker;

public class PlaylistTracksActivity extends TrackListActivity {
     public static final String EXTRA_LIKE = "pltLike";

     private final RhapsodyServer server = RhapsodyServer.getInstance();
     private RhapsodyServer.FavoritesList list;
     private Playlist playlist;
     private boolean like;

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Uses whatever value like holds at this point; when it is false the LOVE list is chosen.
         list = (this.like) ? RhapsodyServer.FavoritesList.LIKE : RhapsodyServer.FavoritesList.LOVE;
     }

     @Override
     protected void handleIntent(Intent intent) {
         super.handleIntent(intent);
         // A missing extra counts as false, which selects loves.
         like = intent.getBooleanExtra(EXTRA_LIKE, false);
     }

     @Override
     protected void populate() {
         threadPool.execute(new Runnable() {
             @Override
             public void run() {
                 // The network call runs off the UI thread, and its result is kept in the field so
                 // onListItemClick can later play the whole playlist.
                 playlist = server.getFavoritesPlaylist(list);
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // A null playlist shows the message from getNoInfoMsgId instead of
                         // building a list.
                         if (playlist != null) {
                             Activity activity = PlaylistTracksActivity.this;
                             cursor = new PlaylistTracksCursor(activity, listView, playlist);
                             CursorAdapter adapter = new RhapsodyTrackAdapter(activity, RendaDorR.layout.play_list_item,
                                 cursor, playListener, plusListener);
                             populateList(cursor, adapter, true, true);
                         }
                         else {
                             showErrorCondition(getNoInfoMsgId());
                         }
                     }
                 });
             }
         });
     }

     @Override
     protected void populateList(GenericDataCursor cursor, CursorAdapter adapter, boolean close, boolean extend) {
         // Checking the header count first keeps repeated populate calls from stacking extra "play
         // all" rows.
         if (listView.getHeaderViewsCount() == 0) {
             View header = getLayoutInflater().inflate(RendaDorR.layout.play_all_heading, listView, false);
             TextView tv = (TextView)header.findViewById(R.id.text);
             tv.setText(R.string.play_all_tracks);
             listView.addHeaderView(header, null, true);
         }
         super.populateList(cursor, adapter, close, extend);
     }

     @Override
     protected void onListItemClick(int position) {
         // A negative position plays the stored playlist as a whole, passing -1 instead of a track
         // index; all other positions get the base handling.
         if (position < 0) {
             RhapsodyWorker.getInstance().playPlaylist(this, playlist, -1);
         } else {
             super.onListItemClick(position);
         }
     }

     @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, v, menuInfo);
         // Items use ids 1 to 6. The like list offers unlike and love, and the love list offers
         // like and unlove, so each can remove from its own list and add to the other.
         menu.add(0, 1, 0, R.string.radio_context_song_station);
         if (like) {
             menu.add(0, 3, 0, R.string.radio_context_unlike_fave);
             menu.add(0, 4, 0, R.string.radio_context_love_fave);
         } else {
             menu.add(0, 2, 0, R.string.radio_context_like_fave);
             menu.add(0, 5, 0, R.string.radio_context_unlove_fave);
         }
         menu.add(0, 6, 0, R.string.radio_context_more_by_artist);
     }

     @Override
     protected boolean needsValidUser() {
         return true;
     }

     @Override
     protected int getInvalidUserMsgId(int errcode) {
         return (like) ? R.string.radio_no_likes_no_user : R.string.radio_no_loves_no_user;
     }

     @Override
     protected int getNoInfoMsgId() {
         // A valid user gets the plain no-likes or no-loves message; otherwise the same no-user
         // messages as getInvalidUserMsgId are used.
         return (RhapsodyUser.getInstance().isValid()) ? (like) ? R.string.radio_no_likes : R.string.radio_no_loves
                 : (like) ? R.string.radio_no_likes_no_user : R.string.radio_no_loves_no_user;
     }
 }
