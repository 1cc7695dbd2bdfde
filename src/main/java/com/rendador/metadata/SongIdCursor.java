/*
 * Sends an audio signature, the sampled region, the file name and any known tags to the song-id
 * server, and turns the JSON reply into list rows sorted by album score, highest first. getDataUrl
 * builds the request URL and parseJson takes the decoded reply; each match becomes a SongIdData
 * wrapped in a GenericColumnData that carries its small image URL. An "invalid sigtype" error asks
 * the user, in a dialog, whether to install RendaDor. Other server errors and parse failures are
 * only logged, and the cursor then reports zero results.
 */
package com.rendador.metadata;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.data.SongIdData;
import com.rendador.decoder.Signature;
import com.rendador.log.Logger;
import com.rendador.util.Server;
import com.rendador.widget.PromptDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongIdCursor extends JSONDataCursor {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Passed to the base cursor as two of its size arguments in the constructor.
     */
    private static final int MAX_SIZE = 100;

    private Server server;

    /**
     * Orders rows by album score, highest first. Example: rows scoring 0.4 and 0.9 give
     * compare(0.4 row, 0.9 row) = 1, so the 0.9 row sorts ahead. Equal scores return 0, and
     * Collections.sort is stable, so ties keep their arrival order. Every row must be a
     * GenericColumnData whose core data is a SongIdData, or the casts throw ClassCastException.
     */
    private Comparator<Object> sortByScoreDesc = new Comparator<Object> () {
        public int compare(Object row1, Object row2) {
            SongIdData s1 = (SongIdData) ((GenericColumnData) row1).getCoreData();
            SongIdData s2 = (SongIdData) ((GenericColumnData) row2).getCoreData();
            double score1 = s1.getAlbumScore();
            double score2 = s2.getAlbumScore();
            // Explicit comparisons keep fractional score differences from truncating to 0, as an
            // int cast of score2 - score1 would.
            return score1 < score2 ? 1 : score1 > score2 ? -1 : 0;
        }
    };

    private CoreMetaData meta;

    private String fname;

    private int skip;

    private int duration;

    private Signature sig;

    public SongIdCursor(Activity activity, ListView listView, String fname, Signature sig, int skip, int duration, CoreMetaData meta) {
        super(activity, listView, RendaDorR.drawable.default_album_list, MAX_SIZE, MAX_SIZE, 0);

        this.fname = fname;
        this.skip = skip;
        this.duration = duration;
        this.sig = sig;
        this.meta = meta;
        // The server base address comes from the "IdUrl" application property.
        this.server = Server.getInstance(AndroidUtil.getProperties().getProperty("IdUrl"));
    }

    public SongIdData getSongIdData() {
        return (SongIdData) getData();
    }

    /**
     * Builds a flat list of alternating names and values. Free-text values are URI-encoded, and
     * skip and duration are sent twice, under both the reg and the actual names. Tag fields are
     * added only when known: strings when non-null, track and year when non-zero. A null meta
     * sends the signature fields alone.
     */
    public String getDataUrl(int startIndex, int count) {
        ArrayList<String> params = new ArrayList<String>();

        params.add("sigtype");
        params.add("fft20");
        params.add("filename");
        params.add(Uri.encode(fname));
        params.add("regskip");
        params.add(Integer.toString(skip));
        params.add("regdur");
        params.add(Integer.toString(duration));
        params.add("actualskip");
        params.add(Integer.toString(skip));
        params.add("actualdur");
        params.add(Integer.toString(duration));
        params.add("sig");
        params.add(Uri.encode(sig.getSig()));
        params.add("len");
        params.add(Integer.toString(sig.getLength()));
        params.add("rate");
        params.add(Integer.toString(sig.getRate()));
        params.add("chans");
        params.add(Integer.toString(sig.getChans()));

        if (meta != null) {
            String s = meta.getArtist();
            if (s != null) {
                params.add("artist");
                params.add(Uri.encode(s));
            }
            s = meta.getAlbum();
            if (s != null) {
                params.add("album");
                params.add(Uri.encode(s));
            }
            s = meta.getTitle();
            if (s != null) {
                params.add("title");
                params.add(Uri.encode(s));
            }
            s = meta.getGenre();
            if (s != null) {
                params.add("genre");
                params.add(Uri.encode(s));
            }
            int i = meta.getTrackNum();
            if (i != 0) {
                params.add("track");
                params.add(Integer.toString(i));
            }
            i = meta.getYear();
            if (i != 0) {
                params.add("year");
                params.add(Integer.toString(i));
            }
        }

        // getOldUrl takes the name/value pairs as one flat array, so the even/odd order built
        // above must be kept.
        return server.getOldUrl("getSongId", params.toArray(new String [params.size()]));
    }

    /**
     * Returns the number of matches in this reply and also stores that count in totalResults. A
     * null or empty object, a server error or a JSON failure gives 0.
     */
    @Override
    public int parseJson(JSONObject obj, List<GenericColumnData> data, int start, int howMany) {
        int additions = 0;

        if (obj != null && obj.length() != 0) {
            try {
                // The null fallback makes a missing "error" key mean success.
                String error = obj.optString("error", null);
                if (error == null) {
                    // A missing "found" or "artsongs" key throws JSONException, which is logged
                    // below.
                    int found = obj.getInt("found");
                    if (found != 0) {
                        JSONArray artsongs = obj.getJSONArray("artsongs");
                        int len = artsongs.length();
                        for (int i = 0; i < len; i++) {
                            SongIdData songIdData = new SongIdData((JSONObject) artsongs.get(i));
                            data.add(toData(songIdData));
                        }
                        if (len != 0) {
                            // Sorts the whole data list, including rows that were already in it,
                            // not only the new ones.
                            Collections.sort(data, sortByScoreDesc);
                        }
                        additions = len;
                    }
                }
                else {
                    // This is the one server error shown to the user. Dialogs must be built on the
                    // UI thread, so the prompt is posted there. "Yes" runs installRendaDor, and
                    // "Later" only dismisses.
                    if (error.equals("invalid sigtype")) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AndroidUtil.installRendaDor(activity);
                                    }
                                };
                                PromptDialog dialog = PromptDialog.createDialog(activity, R.string.invalid_sig_title, R.string.invalid_sig_message, android.R.drawable.ic_dialog_alert, R.string.yes, listener);
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.later), (Message) null);
                                dialog.show();
                            }});
                    }
                    else {
                        log.error("SongIdCursor.parseJson: server error: " + error);
                    }
                }
            }
            catch (JSONException e) {
                log.error("SongIdCursor.parseJson: malformed json: " + obj + ":", e);
            }
            catch (Exception e) {
                log.error("SongIdCursor.parseJson: " + obj + ":", e);
            }
        }

        // Set to the count from this reply, not added to an earlier total.
        totalResults.set(additions);
        return additions;
    }

    private GenericColumnData toData(SongIdData food) {
        return new GenericColumnData(food, food.getImageURLSmall());
    }

    public String getFname() {
        return fname;
    }
}
