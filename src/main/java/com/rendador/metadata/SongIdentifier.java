/*
 * Fingerprints a fixed region of an audio file, queries the server with the signature and lists
 * the matches. Picking one opens TagEditor, and when that returns RESULT_OK this activity finishes
 * with the same result. onCreate takes the file name and tags from the saved bundle or the
 * launching intent, then posts MSG_INIT. MSG_INIT either populates at once, when retained data and
 * a signature are both present, or shows progress, possibly an ad, and builds the signature on a
 * worker thread that posts MSG_SIG. The static last* fields hold the signature and results of the
 * most recent file across activity instances.
 */
package com.rendador.metadata;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.ads.AdManager;
import com.rendador.ads.Interstitial;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.data.DataCursorListener;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListActivityBase;
import com.rendador.data.RetainedCursorData;
import com.rendador.data.SongIdData;
import com.rendador.decoder.RendaDorFingerPrinter;
import com.rendador.decoder.Signature;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.widget.TagEditor;

public class SongIdentifier extends ImageListActivityBase {
    private static final Logger log = Logger.getRootLogger();

    /**
     * The same region values go to the fingerprinter and to the server query, so the query
     * describes exactly the part the signature covers.
     */
    private static final int SKIP = 43000;
    private static final int DURATION = 5000;

    private static final int MSG_SIG  = 1;
    private static final int MSG_INIT = 2;

    public final static String INTENT_FNAME = "fname";
    public final static String INTENT_META = "meta";
    public final static String INTENT_SHOWED_AD = "showed";
    public final static String INTENT_SIG = "sig";

    /**
     * Shared by every instance. getRetainedCursorData clears these fields when a different file is
     * opened.
     */
    private static String lastFname;
    private static RetainedCursorData lastData;
    private static Signature lastSig;

    private Signature sig;
    private SongIdCursor cursor;
    private String fname;
    private CoreMetaData meta;
    private View message;
    private Interstitial ad;
    private boolean showedAd;

    /**
     * Created in a field initializer during activity construction, so messages are handled on the
     * main thread, where the list and dialogs can be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SIG:
                // A null signature means fingerprinting failed.
                if (sig == null) {
                    showErrorCondition(R.string.sig_error);
                }
                else {
                    showList();
                    populate();
                }
                break;
            case MSG_INIT:
                // with retained data and a sig already at hand, populate directly
                if (retainedCursorData == null || sig == null) {
                    showProgress(R.string.generating_sig);
                    // Shows the ad at most once. showedAd is saved in the bundle, so a recreated
                    // activity does not show it again.
                    if (ad != null && !showedAd) {
                        showedAd = true;
                        ad.show();
                    }

                    getSig();
                }
                else {
                    populate();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        // A restored bundle takes precedence over the intent; only the bundle can carry a
        // signature already computed.
        if (bundle != null) {
            fname = bundle.getString(INTENT_FNAME);
            meta = bundle.getParcelable(INTENT_META);
            sig = bundle.getParcelable(INTENT_SIG);
            showedAd = bundle.getBoolean(INTENT_SHOWED_AD);
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                fname = intent.getStringExtra(INTENT_FNAME);
                meta = (CoreMetaData) intent.getParcelableExtra(INTENT_META);
            }
        }

        // Both the file name and the tags are required; without them the activity ends.
        if (fname == null || meta == null) {
            log.error("SongIdentifier: missing params");
            finish();
            return;
        }

        super.onCreate(bundle);

        setTitleText(getString(R.string.identify));

        if (RendaDorActivityHelper.adsEnabled() && !showedAd) {
            ViewGroup view = (ViewGroup) findViewById(R.id.content);

            boolean playing = MusicUtils.isPlaying();
            // A static ad is chosen while music is playing, and a video ad otherwise.
            ad = Interstitial.get(this, playing ? AdManager.AdType.STATIC_INTERSTITIAL : AdManager.AdType.VIDEO_INTERSTITIAL, view.getWidth(), view.getHeight(), R.string.song_id_ad_message);
        }
        message = findViewById(R.id.message);
        if (retainedCursorData != null) {
            message.setVisibility(View.VISIBLE);
        }

        handler.sendEmptyMessage(MSG_INIT);
    }

    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString(INTENT_FNAME, fname);
        bundle.putParcelable(INTENT_META, meta);
        bundle.putParcelable(INTENT_SIG, sig);
        bundle.putBoolean(INTENT_SHOWED_AD, showedAd);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Three cases. Same file with a cached signature: reuse that signature and return lastData, so
     * MSG_INIT can populate at once. Same file without a signature: defer to the base class.
     * Different file: clear the cache, then defer. Example: open A and fingerprint it, then reopen
     * A and its signature is reused; opening B drops A's cache.
     */
    public RetainedCursorData getRetainedCursorData() {
        if (fname.equals(lastFname)) {
            // if we have the sig for this file, skip requesting it, and go immediately to populate
            if (lastSig != null) {
                sig = lastSig;
                return lastData;
            }
            // else fall through and request one
        }
        else {
            lastSig = null;
            lastData = null;
        }

        lastFname = fname;
        return super.getRetainedCursorData();
    }

    private void getSig() {
        new Thread() {
            public void run() {
                // Runs off the main thread. It sets both the instance field and the static cache,
                // and the MSG_SIG handler reads sig only after this message arrives.
                sig = lastSig = RendaDorFingerPrinter.generateFinger(fname, SKIP, DURATION, meta);
                handler.sendMessage(handler.obtainMessage(MSG_SIG));
            }
        }.start();
    }

    private void populate() {
        // Each call builds a new cursor and adapter for the current signature and attaches the
        // listener that fills the static cache.
        cursor = new SongIdCursor(this, listView, fname, sig, SKIP, DURATION, meta);
        cursor.addCursorListener(listener);
        SongIdCursorAdapter idAdapter = new SongIdCursorAdapter(this, R.layout.image_user_list_item, cursor);
        super.populateList(cursor, idAdapter, true, true);
    }

    protected void onListItemClick(final int position) {

        Intent intent = new Intent(this, TagEditor.class);

        SongIdData data = cursor.getSongIdData();

        intent.putExtra(INTENT_FNAME, fname);
        // The chosen match is passed under the same key this activity reads its own tags from.
        intent.putExtra(INTENT_META, data);
        intent.putExtra("imageUrl", data.getImageURLLarge());
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is TagEditor. A successful edit closes this screen and passes RESULT_OK
        // on; any other result leaves the list open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isSupported(String fname) {
        return RendaDorFingerPrinter.isSupported(fname);
    }

    @Override
    protected int getDownloadingStringId() {
        return R.string.querying_server;
    }

    @Override
    protected int getNoInfoMsgId() {
        return R.string.unidentifiable_song;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.song_id;
    }

    public String getDataUrl(int startIndex, int count) {
        return null;
    }

    /**
     * Results are cached only when the cursor is still open and belongs to the current file, so a
     * reply for another file cannot overwrite lastData.
     */
    private DataCursorListener listener = new DataCursorListener() {
        public void onFetchComplete(GenericDataCursor c, int responseSize) {
            if (!c.isClosed()) {

                String fname = ((SongIdCursor) c).getFname();
                if (fname != null && fname.equals(SongIdentifier.this.fname)) {
                    message.setVisibility(View.VISIBLE);
                    lastData = c.getRetainedData(listView);
                }
            }
        }
        public void onNoResults(GenericDataCursor c) {}
        public void onError(GenericDataCursor c, int errorCode) {}
        public void onStartExtend(GenericDataCursor c, int currentSize) {}
    };
}
