package com.rendador.basic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
