/*
 * Anything that exposes a long id through getId.
 */
package com.rendador.ui.data;

public interface ItemListData {
    public long getId();    
}
