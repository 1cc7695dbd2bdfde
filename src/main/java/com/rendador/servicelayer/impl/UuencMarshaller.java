package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.servicelayer.RendadorMarshaller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Wraps another marshaller's bytes in classic uuencode text so they travel as plain ASCII:
 * "begin 644 msg", lines of at most 45 bytes (a length character, then 4 characters per 3 bytes,
 * each 32 + a 6-bit value with 0 written as '`'), a "`" line and "end". Unmarshalling decodes
 * that text (lines before "begin" are skipped) and hands the bytes to the inner marshaller.
 */
public class UuencMarshaller implements RendadorMarshaller {
    private static Logger lgr = Logger.getRootLogger();
    private static final int LINE_BYTES = 45;

    protected RendadorMarshaller parent;

    public UuencMarshaller(RendadorMarshaller m) {
        this.parent = m;
    }

    public byte[] marshall(Object o) {
        ByteArrayOutputStream out = marshallToStream(o);
        return out != null ? out.toByteArray() : null;
    }

    public ByteArrayOutputStream marshallToStream(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        return marshallToStream(o, out) ? out : null;
    }

    public boolean marshallToStream(Object o, OutputStream out) {
        byte[] inner = parent.marshall(o);
        if (inner == null) {
            return false;
        }
        try {
            out.write(encode(inner, "msg"));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Object unmarshall(byte[] data) {
        if (data == null) {
            return null;
        }
        return unmarshall(new ByteArrayInputStream(data));
    }

    public Object unmarshall(InputStream is) {
        try {
            byte[] inner = decode(is);
            return inner == null ? null : parent.unmarshall(inner);
        } catch (IOException e) {
            lgr.error("UuencMarshaller.unmarshall", e);
            return null;
        }
    }

    private static char enc(int v) {
        return v == 0 ? '`' : (char) (32 + v);
    }

    public static byte[] encode(byte[] data, String name) {
        StringBuilder sb = new StringBuilder(data.length * 4 / 3 + 64);
        sb.append("begin 644 ").append(name).append('\n');
        for (int pos = 0; pos < data.length; pos += LINE_BYTES) {
            int n = Math.min(LINE_BYTES, data.length - pos);
            sb.append(enc(n));
            for (int i = 0; i < n; i += 3) {
                int b0 = data[pos + i] & 0xff;
                int b1 = i + 1 < n ? data[pos + i + 1] & 0xff : 0;
                int b2 = i + 2 < n ? data[pos + i + 2] & 0xff : 0;
                sb.append(enc(b0 >> 2));
                sb.append(enc(((b0 << 4) | (b1 >> 4)) & 0x3f));
                sb.append(enc(((b1 << 2) | (b2 >> 6)) & 0x3f));
                sb.append(enc(b2 & 0x3f));
            }
            sb.append('\n');
        }
        sb.append("`\nend\n");
        try {
            return sb.toString().getBytes("US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the decoded bytes, or null if there is no "begin" line.
     */
    public static byte[] decode(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
        String line;
        boolean begun = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((line = reader.readLine()) != null) {
            if (!begun) {
                begun = line.startsWith("begin ");
                continue;
            }
            if (line.equals("end")) {
                break;
            }
            if (line.length() == 0) {
                continue;
            }
            int n = (line.charAt(0) - 32) & 0x3f;
            if (n == 0) {
                continue; // the closing "`" line
            }
            int c = 1;
            for (int written = 0; written < n; written += 3, c += 4) {
                int v0 = val(line, c), v1 = val(line, c + 1), v2 = val(line, c + 2), v3 = val(line, c + 3);
                out.write((v0 << 2) | (v1 >> 4));
                if (written + 1 < n) {
                    out.write(((v1 << 4) | (v2 >> 2)) & 0xff);
                }
                if (written + 2 < n) {
                    out.write(((v2 << 6) | v3) & 0xff);
                }
            }
        }
        return begun ? out.toByteArray() : null;
    }

    private static int val(String line, int i) {
        // Some encoders drop trailing blanks, so a missing character counts as 0.
        return i < line.length() ? (line.charAt(i) - 32) & 0x3f : 0;
    }
}
