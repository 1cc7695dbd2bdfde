package com.rendador.metadata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.widget.TagEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Identify a song: the file's fingerprint goes to the song-id server, which matches it against
 * its own songs; the match offered leads to the tag editor to retag the file. A file the server
 * does not know shows the unidentifiable-song message.
 */
@RunWith(RobolectricTestRunner.class)
public class SongIdentifierTest {

    private static File copy(String resource, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), name);
        InputStream in = SongIdentifierTest.class.getResourceAsStream(resource);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    /** What MusicUtils.identify sends for an untagged file. */
    private static SongIdentifier identify(File f) {
        CoreMetaData meta = new CoreMetaData();
        meta.setTitle("Track 01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongIdentifier.class);
        intent.putExtra("fname", f.getPath());
        intent.putExtra("meta", meta);
        return Robolectric.buildActivity(SongIdentifier.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void identifiesTheFileAndOffersTheMatchToRetag() throws Exception {
        Jobs.start("songid-test");
        Jobs.services();
        // an untagged copy of a song the server has
        final SongIdentifier a = identify(copy("/server/data/audio/t201.mp3", "untagged.mp3"));
        final ListView list = (ListView) a.findViewById(R.id.list_view);
        Jobs.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Minor Seventh", ((TextView) row.findViewById(R.id.image_list_item_primary)).getText().toString());
        assertEquals("Square Root", ((TextView) row.findViewById(R.id.image_list_item_aux1)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TagEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("Minor Seventh", ((CoreMetaData) edit.getParcelableExtra("meta")).getTitle());
    }

    @Test
    public void anUnknownFileShowsTheUnidentifiableMessage() throws Exception {
        Jobs.start("songid-test");
        Jobs.services();
        final SongIdentifier a = identify(copy("/com/rendador/decoder/tone_a.mp3", "tone.mp3"));
        final TextView error = (TextView) a.findViewById(R.id.error_view);
        Jobs.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.unidentifiable_song), error.getText().toString());
    }
}
