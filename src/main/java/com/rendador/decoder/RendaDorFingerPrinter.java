package com.rendador.decoder;

import com.rendador.data.CoreMetaData;
import com.rendador.log.Logger;

import java.util.Locale;

/**
 * Makes the "fft20" fingerprint of a stretch of a song. The stretch is decoded with MusicDecoder
 * and mixed to mono; every FRAME samples (half-overlapping, Hann window) an FFT gives the energy of
 * 21 log-spaced bands between 300 Hz and 5 kHz. Each frame after the first yields 20 bits, bit b
 * set when the energy difference of bands b and b+1 grew since the previous frame, written as 5
 * hex digits. The signature is those digits for all frames in order.
 */
public class RendaDorFingerPrinter
{
    private static final Logger log = Logger.getRootLogger();

    private static final int FRAME = 2048;
    private static final int HOP = FRAME / 2;
    private static final int BANDS = 21;
    private static final double LOW_HZ = 300.0;
    private static final double HIGH_HZ = 5000.0;

    private static final String[] EXTENSIONS = { "mp3", "ogg", "oga" };

    /** True for the formats MusicDecoder reads. */
    public static boolean isSupported(String fname)
    {
        if (fname == null)
        {
            return false;
        }
        int dot = fname.lastIndexOf('.');
        if (dot < 0)
        {
            return false;
        }
        String ext = fname.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : EXTENSIONS)
        {
            if (e.equals(ext))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The fingerprint of durMs ms starting skipMs ms into the file. When the song is shorter, the
     * stretch moves back to end at the song's end. Null when the file can't be decoded or holds
     * less than two frames. The metadata is not part of the signature.
     */
    public static Signature generateFinger(String fname, int skipMs, int durMs, CoreMetaData meta)
    {
        MusicDecoder d = MusicDecoder.getInstance();
        try
        {
            d.openMusicFile(fname);
            int rate = d.getRate();
            int chans = d.getNumChannels();
            long lenMs = d.getLength() / 1000;
            long skip = skipMs;
            if (lenMs > 0 && skip + durMs > lenMs)
            {
                skip = Math.max(0, lenMs - durMs);
            }
            if (skip > 0)
            {
                d.seek(skip);
            }
            int want = (int) ((long) durMs * rate / 1000);
            float[] mono = new float[want];
            short[] buf = MusicDecoder.allocateShortBuffer(4096, chans);
            int have = 0;
            int n;
            while (have < want && (n = d.readSamples(buf)) > 0)
            {
                for (int i = 0; i + chans <= n && have < want; i += chans)
                {
                    float sum = 0;
                    for (int c = 0; c < chans; c++)
                    {
                        sum += buf[i + c];
                    }
                    mono[have++] = sum / chans;
                }
            }
            String sig = fingerprint(mono, have, rate);
            if (sig == null)
            {
                return null;
            }
            return new Signature(sig, have, rate, chans);
        }
        catch (Exception e)
        {
            log.error("RendaDorFingerPrinter.generateFinger: " + fname, e);
            return null;
        }
        finally
        {
            d.dispose();
        }
    }

    static String fingerprint(float[] samples, int count, int rate)
    {
        int frames = (count - FRAME) / HOP + 1;
        if (frames < 2)
        {
            return null;
        }
        int[] edges = bandEdges(rate);
        double[] window = new double[FRAME];
        for (int i = 0; i < FRAME; i++)
        {
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1));
        }
        double[] re = new double[FRAME];
        double[] im = new double[FRAME];
        double[] prev = null;
        StringBuilder sb = new StringBuilder((frames - 1) * 5);
        for (int f = 0; f < frames; f++)
        {
            int off = f * HOP;
            for (int i = 0; i < FRAME; i++)
            {
                re[i] = samples[off + i] * window[i];
                im[i] = 0;
            }
            fft(re, im);
            double[] energy = new double[BANDS];
            for (int b = 0; b < BANDS; b++)
            {
                double e = 0;
                for (int k = edges[b]; k < edges[b + 1]; k++)
                {
                    e += re[k] * re[k] + im[k] * im[k];
                }
                energy[b] = e;
            }
            if (prev != null)
            {
                int bits = 0;
                for (int b = 0; b < BANDS - 1; b++)
                {
                    double delta = (energy[b] - energy[b + 1]) - (prev[b] - prev[b + 1]);
                    if (delta > 0)
                    {
                        bits |= 1 << (BANDS - 2 - b);
                    }
                }
                String hex = Integer.toHexString(bits);
                for (int p = hex.length(); p < 5; p++)
                {
                    sb.append('0');
                }
                sb.append(hex);
            }
            prev = energy;
        }
        return sb.toString();
    }

    /** FFT bin boundaries of the log-spaced bands (BANDS + 1 entries, each band at least a bin). */
    private static int[] bandEdges(int rate)
    {
        int[] edges = new int[BANDS + 1];
        double high = Math.min(HIGH_HZ, rate / 2.0);
        double ratio = Math.pow(high / LOW_HZ, 1.0 / BANDS);
        for (int b = 0; b <= BANDS; b++)
        {
            double hz = LOW_HZ * Math.pow(ratio, b);
            edges[b] = (int) Math.round(hz * FRAME / rate);
            if (b > 0 && edges[b] <= edges[b - 1])
            {
                edges[b] = edges[b - 1] + 1;
            }
        }
        return edges;
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im)
    {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++)
        {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
            {
                j ^= bit;
            }
            j ^= bit;
            if (i < j)
            {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1)
        {
            double ang = -2 * Math.PI / len;
            double wr = Math.cos(ang);
            double wi = Math.sin(ang);
            for (int i = 0; i < n; i += len)
            {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++)
                {
                    int a = i + k;
                    int b = a + len / 2;
                    double tr = re[b] * cr - im[b] * ci;
                    double ti = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = ncr;
                }
            }
        }
    }
}
