package com.rendador.util;

import com.rendador.external.android.KeyValuePair;

import java.util.HashMap;
import java.util.List;

/**
 * The server parameters of a library status, looked up by name.
 */
public class Parameters {

    private final HashMap<String, String> values = new HashMap<String, String>();

    /**
     * A null list gives no parameters. A repeated key keeps its last value.
     */
    public Parameters(List<KeyValuePair> pairs) {
        if (pairs != null) {
            for (KeyValuePair pair : pairs) {
                values.put(pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Null when the parameter was not sent.
     */
    public String getParameter(String name) {
        return values.get(name);
    }
}
