package com.rendador.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/**
 * The fft20 fingerprint: the identify screen asks for 5 s at 43 s; a shorter song gives the
 * stretch that ends at its end. The signature is 5 hex digits a frame, the same for the same
 * audio and different for other audio.
 */
public class RendaDorFingerPrinterTest
{
    @Test
    public void fingerprintsTheLastStretchOfAShortSong() throws Exception
    {
        File a = MusicDecoderTest.resource("tone_a.mp3");
        File b = MusicDecoderTest.resource("tone_b.mp3");
        assertTrue(RendaDorFingerPrinter.isSupported(a.getPath()));
        assertFalse(RendaDorFingerPrinter.isSupported("song.m4a"));

        Signature sa = RendaDorFingerPrinter.generateFinger(a.getPath(), 43000, 5000, null);
        assertNotNull(sa);
        assertEquals(22050, sa.getRate());
        assertEquals(1, sa.getChans());
        // the whole 1 s song, as the stretch moved back to its start
        assertTrue("frames " + sa.getLength(), sa.getLength() > 20000 && sa.getLength() < 26000);
        int frames = (sa.getLength() - 2048) / 1024 + 1;
        assertEquals((frames - 1) * 5, sa.getSig().length());
        assertTrue(sa.getSig().matches("[0-9a-f]+"));

        Signature again = RendaDorFingerPrinter.generateFinger(a.getPath(), 43000, 5000, null);
        assertEquals(sa.getSig(), again.getSig());
        Signature sb = RendaDorFingerPrinter.generateFinger(b.getPath(), 43000, 5000, null);
        assertFalse(sa.getSig().equals(sb.getSig()));
    }
}
