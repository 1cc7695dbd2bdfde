package com.rendador.servicelayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns message objects into bytes and back. Failures give null (or false), not exceptions.
 */
public interface RendadorMarshaller {
    public byte[] marshall(Object o);

    public ByteArrayOutputStream marshallToStream(Object o);

    public boolean marshallToStream(Object o, OutputStream out);

    public Object unmarshall(byte[] data);

    public Object unmarshall(InputStream is);
}
