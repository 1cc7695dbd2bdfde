/*
 * Wraps another RendadorMarshaller, gzip-compressing whatever it writes and gunzipping input
 * before handing it over. The byte-array and single-argument variants funnel into
 * marshallToStream(Object, OutputStream) and unmarshall(InputStream), where the compression
 * streams live. I/O errors there are swallowed, giving false or null.
 */
package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.servicelayer.RendadorMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipMarshaller implements RendadorMarshaller  
{
    private static Logger lgr = Logger.getRootLogger();
    
    protected RendadorMarshaller parent;
    
    public GzipMarshaller(RendadorMarshaller m) {
        this.parent = m;
    }
    /**
     * @see com.rendador.servicelayer.RendadorMarshaller#marshall(java.lang.Object)
     */
    public byte[] marshall(Object o) 
    {
        ByteArrayOutputStream out = marshallToStream(o);
        return out != null ? out.toByteArray() : null;
    }
    /**
     * @see com.rendador.servicelayer.RendadorMarshaller#marshallToStream(java.lang.Object)
     */
    public ByteArrayOutputStream marshallToStream(Object o) 
    {
        // The 4096 bytes are only an initial capacity, and the buffer grows as the compressed data
        // needs.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        marshallToStream(o, out);
        return out;
    }
    
    /**
     * @see com.rendador.servicelayer.RendadorMarshaller#unmarshall(byte[])
     */
    public Object unmarshall(byte[] data) 
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        return unmarshall(stream);
    }
    
    /**
     * @see com.rendador.servicelayer.RendadorMarshaller#unmarshall(java.io.InputStream)
     */
    public Object unmarshall(InputStream is) 
    {
        Object o = null;
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so input that is not
            // gzip data throws here and null is returned.
            o = parent.unmarshall(new GZIPInputStream(is));
        } catch (IOException ie) {}
        return o;
    }
    
    /**
     * @see com.rendador.servicelayer.RendadorMarshaller#marshallToStream(java.lang.Object, java.io.OutputStream)
     */
    public boolean marshallToStream(Object o, OutputStream out) 
    {
        boolean isDone = false;
        try {
            GZIPOutputStream stream = new GZIPOutputStream(out);
            boolean parentDone = parent.marshallToStream(o, stream);
            // Closing finishes the compression and writes the gzip trailer, and it also closes the
            // caller's stream. If it throws, isDone stays false even when the parent succeeded.
            stream.close();
            isDone = parentDone;
        } catch (IOException ie){
        }
        return isDone;
    }
}
