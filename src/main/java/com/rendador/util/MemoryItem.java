/*
 * Contract for objects that report their own memory size as an int.
 */
package com.rendador.util;

public interface MemoryItem {
    public int getMemorySize();
}
