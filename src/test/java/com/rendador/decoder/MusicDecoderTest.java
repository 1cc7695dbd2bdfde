package com.rendador.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * MusicDecoder turns the test tones (1 s of 440 Hz, mono: tone_a.mp3 made with lame at 22050 Hz,
 * tone_a.ogg with oggenc at 44100 Hz) into real PCM, seeks, and applies EQ (bands above half the
 * rate left flat), gain and clip counting to the samples.
 */
public class MusicDecoderTest
{
    static File resource(String name) throws Exception
    {
        InputStream in = MusicDecoderTest.class.getResourceAsStream(name);
        File f = File.createTempFile("tone", name.substring(name.lastIndexOf('.')));
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    /** Reads to the end; returns {samples, peak, zero crossings}. */
    private static long[] readAll(MusicDecoder d)
    {
        short[] buf = MusicDecoder.allocateShortBuffer(4096, d.getNumChannels());
        long total = 0, peak = 0, crossings = 0;
        short last = 0;
        int n;
        while ((n = d.readSamples(buf)) > 0)
        {
            for (int i = 0; i < n; i++)
            {
                peak = Math.max(peak, Math.abs(buf[i]));
                if ((last < 0) != (buf[i] < 0))
                {
                    crossings++;
                }
                last = buf[i];
            }
            total += n;
        }
        return new long[] { total, peak, crossings };
    }

    private static void assertTone(String name, int rate) throws Exception
    {
        MusicDecoder d = MusicDecoder.getInstance();
        d.openMusicFile(resource(name).getPath());
        assertEquals(1, d.getNumChannels());
        assertEquals(rate, d.getRate());
        long lengthMs = d.getLength() / 1000;
        assertTrue("length " + lengthMs, lengthMs > 900 && lengthMs < 1300);
        long[] r = readAll(d);
        // about one second of samples, loud (encoded at 12000), 440 Hz = 880 sign changes a second
        assertTrue("samples " + r[0], r[0] > rate * 9 / 10 && r[0] < rate * 12 / 10);
        assertTrue("peak " + r[1], r[1] > 9000 && r[1] < 16000);
        assertTrue("crossings " + r[2], r[2] > 800 && r[2] < 960);
        assertTrue(d.tell() >= 1000);
        d.dispose();
    }

    @Test
    public void decodesMp3AndOggToPcm() throws Exception
    {
        assertTone("tone_a.mp3", 22050);
        assertTone("tone_a.ogg", 44100);
    }

    @Test
    public void seeksForwardAndBack() throws Exception
    {
        MusicDecoder d = MusicDecoder.getInstance();
        d.openMusicFile(resource("tone_a.mp3").getPath());
        assertEquals(500, d.seek(500));
        assertEquals(500, d.tell());
        long rest = readAll(d)[0];
        assertTrue("rest " + rest, rest < 22050 * 7 / 10 && rest > 22050 * 4 / 10);
        assertEquals(200, d.seek(200));
        assertTrue(readAll(d)[0] > rest);
        d.dispose();
    }

    @Test
    public void eqAndGainChangeTheSamplesAndCountClipping() throws Exception
    {
        File f = resource("tone_a.mp3");
        MusicDecoder plain = MusicDecoder.getInstance();
        plain.openMusicFile(f.getPath());
        MusicDecoder eq = MusicDecoder.getInstance();
        eq.openMusicFile(f.getPath());
        eq.initEQ(new float[] { 125f, 1000f, 8000f }, new float[] { 0.152f, 0.152f, 0.152f }, new int[] { 1, 1, 1 });

        // flat bands and no gain leave the samples alone
        short[] a = MusicDecoder.allocateShortBuffer(4096, 1);
        short[] b = MusicDecoder.allocateShortBuffer(4096, 1);
        eq.setEQ(new float[] { 0f, 0f, 0f });
        int n = plain.readSamples(a);
        assertEquals(n, eq.readSamples(b));
        for (int i = 0; i < n; i++)
        {
            assertEquals(a[i], b[i]);
        }
        assertEquals(0, eq.getClipped());

        // four times the level drives the 12000 peak past full scale
        eq.setGain(4f);
        plain.readSamples(a);
        eq.readSamples(b);
        assertTrue(eq.getClipped() > 0);
        long sa = 0, sb = 0;
        for (int i = 0; i < n; i++)
        {
            sa += Math.abs(a[i]);
            sb += Math.abs(b[i]);
        }
        assertTrue(sb > sa * 2);
        eq.resetClipped();
        assertEquals(0, eq.getClipped());

        // a cut on the band at 440 Hz's neighbour makes the tone quieter
        eq.setGain(1f);
        eq.setEQ(new float[] { -12f, -12f, 0f });
        plain.readSamples(a);
        eq.readSamples(b);
        sa = 0;
        sb = 0;
        for (int i = 0; i < n; i++)
        {
            sa += Math.abs(a[i]);
            sb += Math.abs(b[i]);
        }
        assertTrue("cut " + sb + " vs " + sa, sb < sa);
        assertEquals(0, eq.getClipped());
        plain.dispose();
        eq.dispose();

        // a band above half the rate (11025 Hz here) boosted with another one stays flat
        MusicDecoder high = MusicDecoder.getInstance();
        high.openMusicFile(f.getPath());
        high.initEQ(new float[] { 125f, 16000f }, new float[] { 0.152f, 0.152f }, new int[] { 1, 1 });
        high.setEQ(new float[] { 3f, 6f });
        readAll(high);
        assertEquals(0, high.getClipped());
        high.dispose();
    }

    @Test
    public void refusesWhatIsNotAudio() throws Exception
    {
        File f = File.createTempFile("notaudio", ".mp3");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write("this is plain text, no frames at all".getBytes("US-ASCII"));
        out.close();
        try
        {
            MusicDecoder.getInstance().openMusicFile(f.getPath());
            fail("opened a text file");
        }
        catch (Exception expected)
        {
        }
    }
}
