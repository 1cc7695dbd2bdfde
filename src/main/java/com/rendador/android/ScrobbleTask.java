package com.rendador.android;

import android.app.Service;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

/**
 * Sends the songs other players played (recorded by MusicBroadcastReceiver through
 * AndroidUtil.addPlayedSong) to the server, with their tags from the media store. Plays that
 * could not be sent are kept for the next time.
 */
public class ScrobbleTask extends AbstractBaseTask {

    private static final String[] COLS = {
        AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.TITLE, AudioColumns.DURATION,
    };

    public ScrobbleTask(Service service) {
        super(service);
    }

    @Override
    protected void doTask() {
        String[] plays = AndroidUtil.takePlayedSongs();
        if (plays.length == 0) {
            return;
        }
        StringBuilder xml = new StringBuilder("<plays>");
        for (String play : plays) {
            int at = play.indexOf('@');
            if (at <= 0) {
                continue;
            }
            String id = play.substring(0, at);
            String time = play.substring(at + 1);
            xml.append("<play id=\"").append(escape(id)).append("\" time=\"").append(escape(time)).append("\"");
            Cursor c = MediaStoreUtil.query(service,
                MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()), COLS,
                MediaStore.Audio.Media._ID + "=?", new String[] { id }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        xml.append(" artist=\"").append(escape(c.getString(0)))
                            .append("\" album=\"").append(escape(c.getString(1)))
                            .append("\" title=\"").append(escape(c.getString(2)))
                            .append("\" duration=\"").append(c.getLong(3)).append("\"");
                    }
                } finally {
                    c.close();
                }
            }
            xml.append("/>");
        }
        xml.append("</plays>");
        boolean sent = false;
        try {
            sent = new BasicServer().postScrobbles(xml.toString(), false);
        } finally {
            if (!sent) {
                AndroidUtil.restorePlayedSongs(plays);
            }
        }
    }

    @Override
    protected String getName() {
        return "ScrobbleTask";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
