/*
 * Edits the tags of one audio file. The activity takes a file path or a media-store audio id, plus
 * optional metadata and an image URL, from the launching intent or a saved bundle. It fills seven
 * text fields and, on OK, writes them back to the file. Tag reading, suggestion loading and the
 * write run on LowPriThread workers, which post view changes back through runOnUiThread; init is
 * started from onCreate by the handler's MSG_INIT message. Each Field pairs a view with its bundle
 * key and a baseline value, which fieldsChanged compares against to decide whether OK must write
 * anything.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorClient;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.help.Help;
import com.rendador.info.InfoManager;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;
import com.rendador.tags.AudioTagger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.LowPriThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TagEditor extends RendaDorActivity {

    private AutoCompleteTextView artistView;
    private AutoCompleteTextView titleView;
    private AutoCompleteTextView albumView;
    private AutoCompleteTextView genreView;
    private TextView commentView;
    private TextView fileView;
    private EditText trackView;
    private EditText yearView;

    private Button okBtn;
    private Button cancelBtn;
    private InputMethodManager imm;

    /**
     * Keys shared by the launching intent extras and onSaveInstanceState, so a recreated activity
     * reads its arguments the same way a new one does.
     */
    public static final String INTENT_ID = "id";
    public static final String INTENT_FNAME = "fname";
    public static final String INTENT_META = "meta";
    public static final String INTENT_IMAGE_URL = "imageUrl";

    private int id;
    private String filename;
    private String imageUrl;
    private CoreMetaData meta;
    /**
     * When true, OK always runs update and skips the fieldsChanged check.
     */
    private boolean fromBundleOrCaller;

    private static final Logger log = Logger.getRootLogger();

    private View progress;
    private TextView progressText;
    /**
     * Static, so a loaded suggestion list outlives this activity and later instances in the
     * process reuse it instead of rereading the raw resource.
     */
    private static FastArrayAdapter<String> artistAdapter;
    private static FastArrayAdapter<String> genreAdapter;
    private static int MSG_INIT = 1;
    private static int MSG_SET_ADAPTER = 2;
    private Activity activity;
    private Uri uri;
    private Field[] fields;
    private Help.Topic helpTopic = Help.Topic.TAG_EDITOR;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        activity = this;

        // A saved bundle takes precedence over the intent, so a recreated activity resumes with
        // its stored id, path, metadata and image URL.
        if (saved != null) {
            id = saved.getInt(INTENT_ID);
            filename = saved.getString(INTENT_FNAME);
            meta = saved.getParcelable(INTENT_META);
            imageUrl = saved.getString(INTENT_IMAGE_URL);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                id = intent.getIntExtra(INTENT_ID, 0);
                filename = intent.getStringExtra(INTENT_FNAME);
                meta = (CoreMetaData)intent.getParcelableExtra(INTENT_META);
                imageUrl = intent.getStringExtra(INTENT_IMAGE_URL);
            }
        }

        // Without a path, the id is resolved through the media store on the current volume; an id
        // of 0 here means neither argument was supplied.
        if (filename == null) {
            if (id == 0) {
                log.error("TagEditor.onCreate: no args");
                finish();
                return;
            }
            
            //id is a sound id
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media
                    .getContentUri(SdCardHandler.getVolume()), id);
            filename = MusicUtils.getPathname(uri);
            
        }

        // Both an unresolved path and an unsupported format end with a one-button dialog that
        // cancels the activity; the layout is never set and fields stays null.
        if ((filename == null) || !AudioTagger.isSupported(filename)){
            int msgId = R.string.tags_unsupported;
            if (filename == null) {
                msgId = R.string.tags_bad_file;
                log.error("TagEditor.onCreate: null filename for id " + id);
            }
            PromptDialog pd = PromptDialog.createDialog(activity, -1, msgId
                    , R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   setResult(RESULT_CANCELED);
                   finish();
               }
            });
            pd.show();
            return;
        }

        setContentView(R.layout.tag_editor);
        setTitle(R.string.edit_tags);

        artistView = (AutoCompleteTextView) findViewById(R.id.artist);
        titleView = (AutoCompleteTextView) findViewById(R.id.title);
        albumView = (AutoCompleteTextView) findViewById(R.id.album);
        genreView = (AutoCompleteTextView) findViewById(R.id.genre);
        commentView = (TextView) findViewById(R.id.comment);
        fileView = (TextView)findViewById(R.id.file_name);
        yearView = (EditText) findViewById(R.id.year);
        trackView = (EditText) findViewById(R.id.track);
        progress = findViewById(R.id.progress);
        progressText = (TextView)findViewById(R.id.progressText);

        File f = new File(filename);
        fileView.setText(f.getName());

        // These entries drive saving, restoring and change detection; each key names the bundle
        // entry written for that view by onSaveInstanceState.
        fields = new Field[] {
            new Field(artistView, "artistView"),
            new Field(titleView, "titleView"),
            new Field(albumView, "albumView"),
            new Field(genreView, "genreView"),
            new Field(commentView, "commentView"),
            new Field(yearView, "yearView"),
            new Field(trackView, "trackView")
        };

        okBtn = (Button) findViewById(R.id.rightButton);
        okBtn.setOnClickListener(btnListener);
        cancelBtn = (Button) findViewById(R.id.leftButton);
        cancelBtn.setOnClickListener(btnListener);

        // With caller metadata, the views are filled from it and snapshotted as the baseline, then
        // overwritten by any saved edits, since setFields(Bundle) also resets each baseline.
        // Without metadata, the file's tags are read later in init while the progress view is
        // shown.
        if (meta != null) {
            setFields(meta);
            saveFields();
            if (saved != null) {
                setFields(saved);
            }
            fromBundleOrCaller = true;
        } else {
            if (saved != null) {
                setFields(saved);
                fromBundleOrCaller = true;
            }
            setProgress(true);
        }

        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Posted rather than called, so init runs on a later pass of the main loop after onCreate
        // has returned.
        handler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Starts the tag read and the artist-list load on worker threads; the genre list is read
     * synchronously on the calling thread.
     */
    private void init() {
        new LowPriThread() {
            @Override
            public void run() {
                try {
                    // Later steps use this DB form of the path, including update and the RendaDor
                    // client.
                    String fpath = MusicUtils.getDbPathname(filename);
                    // If no DB form exists, the original path is kept and the miss is logged.
                    if (fpath != null) {
                        filename = fpath;
                    } else {
                        log.error("TagEditor.init: no db path for " + filename);
                    }
                    // Tags are read only when no metadata arrived. The file's tags then overwrite
                    // whatever the views show, including values restored from a bundle.
                    if (meta == null) {
                        meta = AudioTagger.readTags(filename);
                        // View updates must run on the UI thread; a null read leaves the views
                        // unchanged but still hides the progress view.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (meta != null) {
                                    setFields(meta);
                                    saveFields();
                                } else {
                                    if (Logger.shouldSelectivelyLog()) {
                                    log.error("TagEditor.init: error reading meta from " + filename);
                                    }
                                }
                                setProgress(false);
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Any failure, including errors, is logged and swallowed here, so the worker
                    // thread ends without throwing.
                    log.error("TagEditor.init:", t);
                }
            }
        }.start();

        
        // The first instance in the process loads the popular-artist list on a worker and attaches
        // it. Later instances reuse the static adapter, attached 1000 ms later through
        // MSG_SET_ADAPTER.
        if (artistAdapter == null) {
            new LowPriThread() {
                @Override
                public void run() {
                    final ArrayList<String> popartists = readList(R.raw.popartists);
                    if (popartists != null){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                FastArrayAdapter<String> adapter = new FastArrayAdapter<String>(activity
                                        , android.R.layout.simple_dropdown_item_1line, popartists);
                                artistAdapter = adapter;
                                artistView.setAdapter(adapter); 
                                
                            }
                        });
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessageDelayed(MSG_SET_ADAPTER, 1000);
        }

        // Loaded once per process and shared by every instance.
        if (genreAdapter == null) {
            genreAdapter = getAdapter(R.raw.genres);
            genreAdapter.setDropDownViewResource(R.layout.dropdown_item);
        }
        genreView.setAdapter(genreAdapter);
    }

    /**
     * MSG_INIT runs init; any other message attaches the cached artist adapter, but only if both
     * the view and the adapter exist.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INIT) {
                init();
            } else {
                if ((artistView != null) && (artistAdapter != null)) {
                    artistView.setAdapter(artistAdapter); 
                }
            }
        }
    };

    @Override
    public void onStop(){
        super.onStop();
        // Drops a pending MSG_INIT or MSG_SET_ADAPTER so neither fires after the activity has
        // stopped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Year and track are shown as numbers, so an int of 0 appears as "0" rather than as an empty
     * field.
     */
    private void setFields(CoreMetaData meta) {
        setAutoCompleteText(artistView,meta.getArtist()); 
        setAutoCompleteText(titleView, meta.getTitle());
        setAutoCompleteText(albumView, meta.getAlbum());
        setAutoCompleteText(genreView, meta.getGenre());
        commentView.setText(meta.getComment());
        trackView.setText(Integer.toString(meta.getTrackNum()));
        yearView.setText(Integer.toString(meta.getYear()));
    }

    /**
     * Lifts the completion threshold far above any text length while setting the value, so a
     * programmatic change does not filter; restoring it keeps typing suggestions working.
     */
    private void setAutoCompleteText(AutoCompleteTextView field, String val) {
        int thresh = field.getThreshold();
        field.setThreshold(10000); //don't open popup box
        field.setText(val);
        field.setThreshold(thresh);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MusicUtils.makeStandardMenu(this, menu, true, true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MusicUtils.checkNowPlayingMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MusicUtils.handleStandardMenu(item, this, helpTopic)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on a worker thread from the OK handler. It writes the trimmed values to the file and
     * returns 0 on success, or a string resource id for the error dialog. On success it also
     * starts a second worker that syncs the new tags and finishes the activity.
     */
    private int update(){
        String artist = artistView.getText().toString().trim();
        String title = titleView.getText().toString().trim();
        String album = albumView.getText().toString().trim();
        String genre = genreView.getText().toString().trim();
        // Empty or non-numeric year and track values become 0 through getInt.
        int year = getInt(yearView);
        int track = getInt(trackView);
        String comment = commentView.getText().toString().trim();

        int errorMsg = 0;

        CoreMetaData meta = new CoreMetaData(artist, album, title, genre, year, track, comment);
        try {
            boolean ok = AudioTagger.updateTags(filename, meta);
            if (!ok)  errorMsg = R.string.err_io_write;
        } catch(Exception e) {
            // A full disk is recognised only by this exact IOException message; any other
            // exception is logged and reported as a write error.
            if ((e instanceof IOException) && "No space left on device".equals(e.getMessage())) {
                errorMsg = R.string.err_no_space;
            } else {
                log.error("TagEditor.updateFile:", e);
                errorMsg = R.string.err_io_write;
            }
        }

        if (errorMsg == 0) {
            new LowPriThread() {
                @Override
                public void run() {

                    // The media-store duration is in milliseconds and the client is given seconds,
                    // e.g. 245000 becomes 245.
                    long duration = MusicUtils.getDuration(uri) / 1000;
                    
                    RendaDorClient client = RendaDorClient.getInstance(activity);
                    client.updateTags(filename, title, album, artist, track, year, genre, duration);
                    
                    MusicUtils.AudioIds aids = MusicUtils.getAudioIds(filename);
                    if (aids != null) {
                        InfoManager.invalidateCache(aids.trackId, -1);
                    }

                    // Rescanning makes the media store reflect the new tags; the local DB is
                    // requeried even when the scan returns no uri, with null passed.
                    Uri updatedUri = MusicUtils.scanFile(filename);
                    MusicUtils.requeryLocalDB(updatedUri != null ? updatedUri.toString() : null);
                    
                    // A caller-supplied image URL is applied as album art only after the rescan,
                    // using ids looked up from the rescanned uri.
                    if (imageUrl != null) {
                        aids = updatedUri != null ? MusicUtils.getAudioIds(updatedUri) : null;
                        if (aids != null) {
                            AlbumArt.invalidateAlbumArtCache(aids.trackId, aids.artistAlbumId);
                            MusicUtils.requestArtFromUri(aids.trackId, aids.artistAlbumId, Uri.parse(imageUrl));
                        }
                    }
                    
                    activity.runOnUiThread(new Runnable(){
                        public void run() {
                            setProgress(false);
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }.start();
        }

        return errorMsg;
    }

    /**
     * Reads an int from EditText text, a Spinner selection or ComboBox text. Any parse failure,
     * including null or empty text, yields 0; e.g. " 12 " trims to "12" and gives 12, while "12a"
     * gives 0.
     */
    private int getInt(View field) {
        String val;
        if (field instanceof EditText) {
            val = ((EditText)field).getText().toString().trim(); 
        } else if (field instanceof Spinner) {
            val = (String)((Spinner)field).getSelectedItem();
        } else { //ComboBox
            val = ((ComboBox)field).getText();
        }
        int ret = 0;
        try {
            ret = Integer.parseInt(val);
        } catch (Exception e){
            //ignore
        }
        return ret;
    }

    /**
     * Returns null when the raw resource could not be read.
     */
    private FastArrayAdapter<String> getAdapter(int res) {
        FastArrayAdapter<String> ret = null;
        ArrayList<String> lst = readList(res);
        if (lst != null) {
           ret = new FastArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, lst);
        }
        return ret;
    }

    /**
     * Adds one entry per line, with line terminators removed. Returns null on any read error, and
     * the reader is closed on every path.
     */
    private ArrayList<String> readList(int res) {
        ArrayList<String> lst = new ArrayList<String>();
        BufferedReader rd = null;
        try {
           InputStream input = getResources().openRawResource(res);
           rd = new BufferedReader(new InputStreamReader(input));
           for ( ; ; ) {
                String nextLine = rd.readLine();
                if (nextLine == null) {
                    break;
                }
                lst.add(nextLine);
           }
           return lst;
        } catch (Exception ex) {
            log.error("TagEditor.readList: error reading " + res, ex);
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return null; 
    }

    /**
     * Hides the keyboard first. OK either writes the tags in the background or, when nothing
     * changed and fromBundleOrCaller is false, finishes with RESULT_OK without touching the file;
     * any other button cancels.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {
       public void onClick(View v) {
           imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
           if (v == okBtn) {
               if (fromBundleOrCaller || fieldsChanged()) {
                   setProgress(true, R.string.updating_file);
                   new LowPriThread() {
                       @Override
                       public void run() {
                           // On failure the progress view is hidden and the error is shown; on
                           // success update itself finishes the activity.
                           final int msg = update();
                           if (msg != 0) {
                               activity.runOnUiThread(new Runnable(){
                                   public void run() {
                                       setProgress(false); //close progress box
                                       PromptDialog.createDialog(activity, msg, R.string.ok).show();
                                 }
                               });
                            }
                       }
                   }.start();
                 }  else {
                     activity.setResult(RESULT_OK);
                     finish();
                 }
           } else {
               activity.setResult(RESULT_CANCELED);
               finish();
           }
       }
    };

    /**
     * Stores the arguments plus each field's current trimmed text under its key, so that
     * setFields(Bundle) can restore edits. fields is null when onCreate returned before building
     * the layout.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(INTENT_ID, id);
        outState.putString(INTENT_FNAME, filename);
        outState.putParcelable(INTENT_META, meta);
        outState.putString(INTENT_IMAGE_URL, imageUrl);
        if (fields != null) {
            Field field;
            for (int i = 0; i < fields.length; i++) {
                field = fields[i];
                View view = field.view;
                if (view instanceof TextView) {
                    outState.putString(field.key,((TextView)view).getText().toString().trim());
                } else if (view instanceof Spinner){
                    outState.putInt(field.key, ((Spinner)view).getSelectedItemPosition());
                }
            }
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Snapshots the current trimmed values as the baseline for fieldsChanged; a Spinner's position
     * is stored as text.
     */
    private void saveFields() {
        Field field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            View view = field.view;
            if (view instanceof TextView) {
                field.value = ((TextView)view).getText().toString().trim();
            } else if (view instanceof  Spinner) {
                field.value = Integer.toString(((Spinner)view).getSelectedItemPosition());
            }
        }
    }

    /**
     * Restores each view's content and baseline from the bundle; a missing text key yields null,
     * and a missing Spinner key yields position -1.
     */
    private void setFields(Bundle saved) {
        Field field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            View view = field.view;
            if (view instanceof TextView) {
                field.value = saved.getString(field.key);
                ((TextView)view).setText(field.value);
            } else if (view instanceof  Spinner) {
                int pos = saved.getInt(field.key, -1);
                field.value = Integer.toString(pos);
                ((Spinner)view).setSelection(pos);
            }
        }
    }

    /**
     * Returns true at the first field whose current trimmed value differs from its baseline.
     * Trimming means that typing "Abba " over a baseline of "Abba" counts as unchanged; a null
     * baseline always counts as changed.
     */
    private boolean fieldsChanged() {
        Field field;
        boolean ret = false;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            View view = field.view;
            String val;
            if (view instanceof TextView) {
                val = ((TextView)view).getText().toString().trim();
            } else if (view instanceof Spinner) {
                val = Integer.toString(((Spinner)view).getSelectedItemPosition());
            } else {
                val = "";
            }

            if (!val.equals(field.value)) {
               ret = true;
               break;
            }
        }
        return ret;
    }

    private void setProgress(boolean show) {
        setProgress(show, 0);
    }

    /**
     * A promptId of 0 shows the progress view with empty text.
     */
    private void setProgress(boolean show, int promptId) {
        if (show) {
              progressText.setText(promptId == 0 ? "" : getString(promptId));
              progress.setVisibility(View.VISIBLE);
        } else {
              progress.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs a view with its bundle key and the baseline value set by saveFields or
     * setFields(Bundle).
     */
    private static class Field {
        View view;
        String key;
        String value;
        Field(View view, String key) {
            this.view = view;
            this.key = key;
        }
    }
}
