/*
 * A Parcelable contract exposing a site's error and stop URL lists.
 */
package com.rendador.music;

import android.os.Parcelable;

public interface IResolverSite extends Parcelable
{
    public static final Parcelable.Creator<IResolverSite> CREATOR = null;
    String[] getErrorUrls();

    String[] getStopUrls();
}
