package com.pelmevan.util;

import java.util.Properties;

/**
 * The properties the app and the manager are configured with: the shipped app properties plus
 * the values the manager adds at start.
 */
public class XProperties extends Properties {
    private static final long serialVersionUID = 1L;
}
