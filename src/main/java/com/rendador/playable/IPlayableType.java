/*
 * Marks playable types as Android Parcelables; the interface's own CREATOR is null.
 */
package com.rendador.playable;

import android.os.Parcelable;

public interface IPlayableType extends Parcelable 
{
    public static final Parcelable.Creator<IPlayableType> CREATOR = null;
}
