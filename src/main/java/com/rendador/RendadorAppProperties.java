package com.rendador;

import com.pelmevan.util.XProperties;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app properties that ship with the code (rendador.properties beside this class): the base
 * URLs of the servers the app talks to.
 */
public class RendadorAppProperties {

    private static final String FILE = "rendador.properties";
    private static XProperties props;

    public static synchronized XProperties getProperties() {
        if (props == null) {
            XProperties p = new XProperties();
            InputStream in = RendadorAppProperties.class.getResourceAsStream(FILE);
            if (in == null) {
                throw new RuntimeException("missing " + FILE);
            }
            try {
                p.load(in);
            } catch (IOException e) {
                throw new RuntimeException("cannot read " + FILE, e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            props = p;
        }
        return props;
    }
}
