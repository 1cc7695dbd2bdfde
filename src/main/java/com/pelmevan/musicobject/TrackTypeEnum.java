/*
 * Track file formats, with DRM variants and OTHER as a catch-all.
 */
package com.pelmevan.musicobject;

public enum TrackTypeEnum {
    AAC,
    AAC_DRM,
    MP3,
    WMV,
    WMV_DRM,
    MP4,
    OTHER
}
