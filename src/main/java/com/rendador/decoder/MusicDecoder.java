package com.rendador.decoder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes an MP3 (javazoom jlayer) or Ogg Vorbis (jorbis) file or HTTP stream into interleaved
 * 16-bit PCM. The format is told by the first bytes ("OggS" is Ogg, anything else is tried as
 * MP3). Positions are in ms (seek, tell), the length in microseconds (0 when unknown). An optional
 * equalizer (one peaking biquad per band and channel), a gain factor and a count of clipped samples
 * are applied to every buffer read.
 */
public class MusicDecoder
{
    private static final int HTTP_TIMEOUT = 15000;

    private String path;
    private Source source;
    private int channels;
    private int rate;
    private long lengthUs;
    /** Sample frames (one sample per channel) handed out since the start of the stream. */
    private long framesRead;

    // equalizer and gain
    private float[] cfs;
    private float[] qs;
    private int[] types;
    private float[] bandGains;
    private Biquad[][] filters;
    private boolean eqActive;
    private float gainFactor = 1f;
    private int clipped;

    /** A fresh decoder; nothing is opened yet. */
    public static MusicDecoder getInstance()
    {
        return new MusicDecoder();
    }

    /** A buffer for size sample frames of the given channel count. */
    public static short[] allocateShortBuffer(int size, int channels)
    {
        return new short[size * Math.max(1, channels)];
    }

    /**
     * Opens a file path, a file:// Uri or an http(s):// URL. Throws when the stream cannot be read
     * or holds no decodable audio.
     */
    public synchronized void openMusicFile(String pathOrUrl) throws IOException
    {
        dispose();
        path = pathOrUrl;
        source = openSource(pathOrUrl);
        channels = source.channels;
        rate = source.rate;
        lengthUs = source.lengthUs;
        framesRead = 0;
        setupFilters();
    }

    public int getNumChannels()
    {
        return channels;
    }

    public int getRate()
    {
        return rate;
    }

    /**
     * Fills the buffer with whole sample frames and returns the number of shorts written; 0 or
     * less at the end of the stream or when nothing is open.
     */
    public synchronized int readSamples(short[] samples)
    {
        Source s = source;
        if (s == null || channels == 0)
        {
            return -1;
        }
        int max = samples.length - (samples.length % channels);
        int n = 0;
        try
        {
            while (n < max)
            {
                int got = s.read(samples, n, max - n);
                if (got <= 0)
                {
                    break;
                }
                n += got;
            }
        }
        catch (Exception e)
        {
            // A broken stream ends like a finished one.
        }
        if (n > 0)
        {
            framesRead += n / channels;
            process(samples, n);
        }
        return n > 0 ? n : -1;
    }

    /**
     * Moves to a position in ms by decoding from the start (or on from the current place when
     * ahead), and returns the position reached.
     */
    public synchronized long seek(long ms)
    {
        if (source == null || rate == 0)
        {
            return 0;
        }
        if (ms < 0)
        {
            ms = 0;
        }
        long target = ms * rate / 1000;
        try
        {
            if (target < framesRead)
            {
                source.close();
                source = openSource(path);
                framesRead = 0;
            }
            framesRead += source.skip(target - framesRead, channels);
        }
        catch (Exception e)
        {
            source = null;
        }
        resetFilters();
        return tell();
    }

    /** Position in ms of the next sample readSamples hands out. */
    public long tell()
    {
        return rate == 0 ? 0 : framesRead * 1000 / rate;
    }

    /** Length in microseconds, 0 when not known (an HTTP stream with no length). */
    public long getLength()
    {
        return lengthUs;
    }

    public synchronized void dispose()
    {
        if (source != null)
        {
            source.close();
            source = null;
        }
    }

    // Equalizer //////////////////////////////////////////////////////////////////////////////

    /** Sets the bands: centre frequencies, their q and filter types. All gains start at 0 dB. */
    public synchronized void initEQ(float[] cfs, float[] qs, int[] types)
    {
        this.cfs = cfs.clone();
        this.qs = qs.clone();
        this.types = types.clone();
        bandGains = new float[cfs.length];
        setupFilters();
    }

    /** Gains of the bands in dB, in the order given to initEQ. */
    public synchronized void setEQ(float[] gains)
    {
        if (cfs == null)
        {
            return;
        }
        int n = Math.min(gains.length, cfs.length);
        System.arraycopy(gains, 0, bandGains, 0, n);
        setupFilters();
    }

    /** Overall gain as a factor of the level (the equalizer's 0..2; 1 leaves it alone). */
    public synchronized void setGain(float gain)
    {
        gainFactor = gain;
    }

    /** Samples clipped by the equalizer or gain since the last reset. */
    public int getClipped()
    {
        return clipped;
    }

    public void resetClipped()
    {
        clipped = 0;
    }

    private void setupFilters()
    {
        eqActive = false;
        if (cfs == null || rate == 0 || channels == 0)
        {
            filters = null;
            return;
        }
        filters = new Biquad[channels][cfs.length];
        for (int b = 0; b < cfs.length; b++)
        {
            if (bandGains[b] != 0f && cfs[b] < rate / 2f)
            {
                eqActive = true;
            }
            for (int c = 0; c < channels; c++)
            {
                // A band at or above half the rate gets no filter: it would not be stable.
                filters[c][b] = cfs[b] < rate / 2f ? new Biquad(types[b], cfs[b], qs[b], bandGains[b], rate) : null;
            }
        }
    }

    private void resetFilters()
    {
        if (filters != null)
        {
            for (Biquad[] chan : filters)
            {
                for (Biquad f : chan)
                {
                    if (f != null)
                    {
                        f.reset();
                    }
                }
            }
        }
    }

    private void process(short[] samples, int n)
    {
        boolean eq = eqActive && filters != null;
        if (!eq && gainFactor == 1f)
        {
            return;
        }
        int ch = channels;
        for (int i = 0; i < n; i++)
        {
            double v = samples[i];
            if (eq)
            {
                Biquad[] chain = filters[i % ch];
                for (Biquad f : chain)
                {
                    if (f != null)
                    {
                        v = f.filter(v);
                    }
                }
            }
            v *= gainFactor;
            if (v > Short.MAX_VALUE)
            {
                v = Short.MAX_VALUE;
                clipped++;
            }
            else if (v < Short.MIN_VALUE)
            {
                v = Short.MIN_VALUE;
                clipped++;
            }
            samples[i] = (short) Math.round(v);
        }
    }

    /**
     * Second order filter. Type 0 is a low shelf, 2 a high shelf, anything else (the players use
     * 1) a peaking band; gain in dB at the centre frequency f0.
     */
    private static class Biquad
    {
        private final double b0, b1, b2, a1, a2;
        private double x1, x2, y1, y2;

        Biquad(int type, double f0, double q, double gainDb, int rate)
        {
            double a = Math.pow(10, gainDb / 40.0);
            double w = 2 * Math.PI * f0 / rate;
            double cos = Math.cos(w);
            double alpha = Math.sin(w) / (2 * Math.max(q, 0.01));
            double nb0, nb1, nb2, na0, na1, na2;
            if (type == 0 || type == 2)
            {
                double sq = 2 * Math.sqrt(a) * alpha;
                double sign = (type == 0) ? 1 : -1;
                nb0 = a * ((a + 1) - sign * (a - 1) * cos + sq);
                nb1 = sign * 2 * a * ((a - 1) - sign * (a + 1) * cos);
                nb2 = a * ((a + 1) - sign * (a - 1) * cos - sq);
                na0 = (a + 1) + sign * (a - 1) * cos + sq;
                na1 = -sign * 2 * ((a - 1) + sign * (a + 1) * cos);
                na2 = (a + 1) + sign * (a - 1) * cos - sq;
            }
            else
            {
                nb0 = 1 + alpha * a;
                nb1 = -2 * cos;
                nb2 = 1 - alpha * a;
                na0 = 1 + alpha / a;
                na1 = -2 * cos;
                na2 = 1 - alpha / a;
            }
            b0 = nb0 / na0;
            b1 = nb1 / na0;
            b2 = nb2 / na0;
            a1 = na1 / na0;
            a2 = na2 / na0;
        }

        double filter(double x)
        {
            double y = b0 * x + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2;
            x2 = x1;
            x1 = x;
            y2 = y1;
            y1 = y;
            return y;
        }

        void reset()
        {
            x1 = x2 = y1 = y2 = 0;
        }
    }

    // Sources ////////////////////////////////////////////////////////////////////////////////

    private static Source openSource(String pathOrUrl) throws IOException
    {
        InputStream in;
        long size = -1;
        File file = null;
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://"))
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(pathOrUrl).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + pathOrUrl);
            }
            size = conn.getContentLength();
            in = conn.getInputStream();
        }
        else
        {
            String p = pathOrUrl.startsWith("file://") ? pathOrUrl.substring(7) : pathOrUrl;
            file = new File(p);
            size = file.length();
            in = new FileInputStream(file);
        }
        BufferedInputStream bin = new BufferedInputStream(in, 16384);
        Source s = null;
        try
        {
            bin.mark(4);
            byte[] magic = new byte[4];
            int got = 0;
            while (got < 4)
            {
                int r = bin.read(magic, got, 4 - got);
                if (r < 0)
                {
                    break;
                }
                got += r;
            }
            bin.reset();
            if (got == 4 && magic[0] == 'O' && magic[1] == 'g' && magic[2] == 'g' && magic[3] == 'S')
            {
                s = new OggSource(bin, file);
            }
            else
            {
                s = new Mp3Source(bin, size);
            }
        }
        finally
        {
            if (s == null)
            {
                try { bin.close(); } catch (IOException ignored) { }
            }
        }
        return s;
    }

    private static abstract class Source
    {
        int channels;
        int rate;
        long lengthUs;

        /** Decoded shorts still to hand out. */
        short[] pending = new short[0];
        int pendingPos;
        int pendingLen;

        /** Decodes the next block into pending; false at the end of the stream. */
        abstract boolean decodeNext() throws IOException;

        abstract void close();

        int read(short[] out, int off, int max) throws IOException
        {
            while (pendingPos >= pendingLen)
            {
                if (!decodeNext())
                {
                    return -1;
                }
            }
            int n = Math.min(max, pendingLen - pendingPos);
            System.arraycopy(pending, pendingPos, out, off, n);
            pendingPos += n;
            return n;
        }

        /** Drops up to frames sample frames; returns how many were dropped. */
        long skip(long frames, int chans) throws IOException
        {
            long done = 0;
            while (done < frames)
            {
                if (pendingPos >= pendingLen && !decodeNext())
                {
                    break;
                }
                long avail = (pendingLen - pendingPos) / chans;
                long n = Math.min(avail, frames - done);
                pendingPos += (int) (n * chans);
                done += n;
            }
            return done;
        }

        void setPending(short[] buf, int len)
        {
            pending = buf;
            pendingPos = 0;
            pendingLen = len;
        }
    }

    private static class Mp3Source extends Source
    {
        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();
        private Header first;

        Mp3Source(InputStream in, long size) throws IOException
        {
            bitstream = new Bitstream(in);
            try
            {
                first = bitstream.readFrame();
            }
            catch (Exception e)
            {
                throw new IOException("not an mp3 stream", e);
            }
            if (first == null)
            {
                throw new IOException("no mp3 frame");
            }
            channels = (first.mode() == Header.SINGLE_CHANNEL) ? 1 : 2;
            rate = first.frequency();
            if (size > 0)
            {
                lengthUs = (long) (first.total_ms((int) Math.min(size, Integer.MAX_VALUE)) * 1000);
            }
        }

        @Override
        boolean decodeNext() throws IOException
        {
            try
            {
                Header h = first;
                first = null;
                if (h == null)
                {
                    h = bitstream.readFrame();
                }
                if (h == null)
                {
                    return false;
                }
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                bitstream.closeFrame();
                setPending(out.getBuffer(), out.getBufferLength());
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        void close()
        {
            try { bitstream.close(); } catch (Exception ignored) { }
        }
    }

    private static class OggSource extends Source
    {
        private final InputStream in;
        private final SyncState sync = new SyncState();
        private final StreamState stream = new StreamState();
        private final Page page = new Page();
        private final Packet packet = new Packet();
        private final Info info = new Info();
        private final Comment comment = new Comment();
        private final DspState dsp = new DspState();
        private final Block block = new Block(dsp);
        private final float[][][] pcmOut = new float[1][][];
        private int[] index;
        private boolean eos;
        private short[] buf = new short[0];

        OggSource(InputStream in, File file) throws IOException
        {
            this.in = in;
            sync.init();
            info.init();
            comment.init();
            if (!nextPage())
            {
                throw new IOException("no ogg page");
            }
            stream.init(page.serialno());
            stream.pagein(page);
            if (stream.packetout(packet) != 1 || info.synthesis_headerin(comment, packet) < 0)
            {
                throw new IOException("not a vorbis stream");
            }
            int headers = 1;
            while (headers < 3)
            {
                int r = stream.packetout(packet);
                if (r == 1)
                {
                    if (info.synthesis_headerin(comment, packet) < 0)
                    {
                        throw new IOException("bad vorbis header");
                    }
                    headers++;
                }
                else if (r == 0)
                {
                    if (!nextPage())
                    {
                        throw new IOException("short vorbis header");
                    }
                    stream.pagein(page);
                }
                else
                {
                    throw new IOException("bad vorbis header");
                }
            }
            channels = info.channels;
            rate = info.rate;
            dsp.synthesis_init(info);
            block.init(dsp);
            index = new int[channels];
            if (file != null && rate > 0)
            {
                lengthUs = lastGranule(file) * 1000000L / rate;
            }
        }

        /** Reads the next page from the stream into page; false at the end. */
        private boolean nextPage() throws IOException
        {
            while (true)
            {
                int r = sync.pageout(page);
                if (r == 1)
                {
                    return true;
                }
                int off = sync.buffer(4096);
                int n = in.read(sync.data, off, 4096);
                if (n <= 0)
                {
                    return false;
                }
                sync.wrote(n);
            }
        }

        @Override
        boolean decodeNext() throws IOException
        {
            while (true)
            {
                int samples = dsp.synthesis_pcmout(pcmOut, index);
                if (samples > 0)
                {
                    float[][] pcm = pcmOut[0];
                    int len = samples * channels;
                    if (buf.length < len)
                    {
                        buf = new short[len];
                    }
                    for (int c = 0; c < channels; c++)
                    {
                        float[] chan = pcm[c];
                        int base = index[c];
                        for (int i = 0; i < samples; i++)
                        {
                            int v = (int) (chan[base + i] * 32767f);
                            if (v > 32767)
                            {
                                v = 32767;
                            }
                            else if (v < -32768)
                            {
                                v = -32768;
                            }
                            buf[i * channels + c] = (short) v;
                        }
                    }
                    dsp.synthesis_read(samples);
                    setPending(buf, len);
                    return true;
                }
                int r = stream.packetout(packet);
                if (r == 1)
                {
                    if (block.synthesis(packet) == 0)
                    {
                        dsp.synthesis_blockin(block);
                    }
                    continue;
                }
                if (r < 0)
                {
                    continue; // a hole in the data
                }
                if (eos || !nextPage())
                {
                    return false;
                }
                stream.pagein(page);
                if (page.eos() != 0)
                {
                    eos = true;
                }
            }
        }

        /** The granule position (sample frames) of the last page in a file, 0 if none found. */
        private static long lastGranule(File file)
        {
            RandomAccessFile raf = null;
            try
            {
                raf = new RandomAccessFile(file, "r");
                long len = raf.length();
                int n = (int) Math.min(len, 65536);
                byte[] tail = new byte[n];
                raf.seek(len - n);
                raf.readFully(tail);
                for (int i = n - 14; i >= 0; i--)
                {
                    if (tail[i] == 'O' && tail[i + 1] == 'g' && tail[i + 2] == 'g' && tail[i + 3] == 'S')
                    {
                        long g = 0;
                        for (int b = 7; b >= 0; b--)
                        {
                            g = (g << 8) | (tail[i + 6 + b] & 0xff);
                        }
                        if (g >= 0)
                        {
                            return g;
                        }
                    }
                }
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (raf != null)
                {
                    try { raf.close(); } catch (IOException ignored) { }
                }
            }
            return 0;
        }

        @Override
        void close()
        {
            try { in.close(); } catch (IOException ignored) { }
            stream.clear();
            block.clear();
            dsp.clear();
            info.clear();
            sync.clear();
        }
    }
}
