/*
 * Records which media-store song a music player has just played. Each broadcast is handled on a
 * LowPriThread, so onReceive returns at once. The stock and HTC metachanged intents carry the song
 * id in their extras. The Meridian playstatechanged intent instead carries artist, album and track
 * strings, which are matched against the media store to find an id. Both paths end in addSong,
 * which passes the id to AndroidUtil.addPlayedSong and then calls the checkIfBootReceived hook.
 */
package com.rendador.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import com.rendador.log.Logger;
import com.rendador.util.LowPriThread;

public class MusicBroadcastReceiver extends BroadcastReceiver {
	protected static Logger log = Logger.getRootLogger();
	@Override
    public void onReceive( final Context ctx, final Intent i ) {
	    // The background thread runs after onReceive has returned, so it uses the application
	    // context rather than the receiver's.
	    final Context context = ctx.getApplicationContext();
		new LowPriThread() {
			public void run() {
				try {
					// Get the play intent.  Could be either of these intents.
					String intent = i.getAction();
					if ( "com.android.music.metachanged".equals( intent ) ||
	                    "com.htc.music.metachanged".equals( intent ) ) {
						Bundle b = i.getExtras();
						// Ignore broadcasts carrying the rendador media source key.
						if (null != b && !b.containsKey( "com.rendador.basic.mediaSource" )) {
	                        // The id stays -1 when it is absent, of an unhandled type or fails to
	                        // parse, and then no song is added.
	                        long id = -1;
	                        Object idObj = b.get("id");
	                        if (null != idObj) {
	                            try {
	                                // The extra may be boxed as a Long, an Integer or a numeric
	                                // String; for example, "42" parses to 42.
	                                if (idObj instanceof Long) {
	                                    id = ((Long) idObj).longValue();
	                                } else if (idObj instanceof Integer) {
	                                    id = ((Integer) idObj).longValue();
	                                } else if (idObj instanceof String) {
	                                    id = Long.parseLong((String) idObj);
	                                } else {
	                                    if (Logger.shouldSelectivelyLog()) {
	                                        log.error("MusicBroadcastReceiver.onReceive: bad id type: "
	                                                + idObj.getClass().getName());
	                                    }
	                                }
	                            } catch (Exception e) {
	                                log.error("MusicBroadcastReceiver.onReceive: error getting id:", e);
	                            }
	                        }
	                        if (-1 != id) {
	                            // The id is narrowed to int, and ignoreDups is false for these
	                            // player intents.
	                            addSong((int) id, false);
	                        }
	                    } // if b != null
					} else if ("org.iii.romulus.meridian.playstatechanged".equals( intent )) {
	                    // Meridian events have artist, album, track fields.
	                    String artist = i.getStringExtra("artist");
	                    String album = i.getStringExtra("album");
	                    String track = i.getStringExtra("track");
	                    // When all three extras are null, no query is made at all.
	                    if (artist != null || album != null || track != null) {
	                        // at least one of the extras are non null, so find the
	                        // matching song.
	                        StringBuilder where = new StringBuilder( MediaStore.Audio.Media.IS_MUSIC + "=1" );
	                        ArrayList<String> argList = new ArrayList<String>();
	                        if ( artist != null ) {
	                            where.append( " AND " + MediaStore.Audio.Media.ARTIST + "=?" );
	                            argList.add( artist );
	                        }
	                        if ( album != null ) {
	                            where.append( " AND " + MediaStore.Audio.Media.ALBUM + "=?" );
	                            argList.add( album );
	                        }
	                        if ( track != null ) {
	                            where.append( " AND " + MediaStore.Audio.Media.TITLE + "=?" );
	                            argList.add( track );
	                        }
	                        String[] selArgs = argList.toArray( new String[argList.size()] );
	                        // The selection requires IS_MUSIC=1 and an exact match on each non-null field,
	                        // taken in the same order as selArgs.
	                        final Cursor c = MediaStoreUtil.query( context,
	                                MediaStore.Audio.Media.getContentUri( SdCardHandler.getVolume() ), idCols, where.toString(), selArgs, null );
	                        if ( null != c ) {
	                            try {
	                                // use the first match
	                                final int num = c.getCount();
	                                // Only the first matching row is used, even if several songs
	                                // share the same tags; duplicates are ignored on this path.
	                                if ( 0 != num ) {
	                                    c.moveToFirst();
	                                    addSong( c.getInt( 0 ), true);
	                                }
	                            } catch ( Exception e ) {
	                            } finally {
	                                // The cursor is closed in finally, so it is released even when
	                                // reading it throws.
	                                c.close();
	                            }
	                        }
	                    }      
					}
				} catch( Exception e ) {
					// Any failure while handling the broadcast is logged here instead of ending
					// the thread with an exception.
					log.error( "MusicBroadcastReceiver.onreceive: ", e );
				}
			}
		}.start();
    }
	
	/**
	 * This is the single point through which both player paths record a play.
	 */
	private void addSong( int id, boolean ignoreDups ) {
        AndroidUtil.addPlayedSong(id, ignoreDups);
        checkIfBootReceived();
	}
	
	// Hook for subclasses; does nothing here.
	protected void checkIfBootReceived() {};
    
	/**
	 * The Meridian lookup uses this projection, and its single _ID column is why getInt(0) reads
	 * the id.
	 */
	protected static final String[] idCols = new String[] { MediaStore.Audio.Media._ID };

	/**
	 * COL_ARTIST, COL_ALBUM and COL_TITLE give each column's position in this array.
	 */
	protected static final String[] tagCols = new String[] { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
	    MediaStore.Audio.Media.TITLE };
	protected static final int   COL_ARTIST = 0;
	protected static final int   COL_ALBUM  = 1;
	protected static final int   COL_TITLE  = 2;
	/**
	 * Selects a single row by _ID, with the id as its only argument.
	 */
	protected static final String tagWhere = MediaStore.Audio.Media._ID + "=?";
	/**
	 * Requires all three tags to match, unlike the selection built in onReceive, which includes
	 * only the non-null ones.
	 */
	protected static final String idWhere = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.ARTIST + "=? AND "
	    + MediaStore.Audio.Media.ALBUM + "=? AND " + MediaStore.Audio.Media.TITLE + "=?";
}
