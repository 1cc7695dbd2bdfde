/*
 * Lists the video categories, each tied to the string resource id of its display label.
 */
package com.rendador.video;

import android.content.Context;
import android.content.res.Resources;

import com.rendador.basic.R;

import java.util.ArrayList;

public enum VideoType {
    FEATURE(R.string.video_type_feature),
    DOCUMENTARY(R.string.video_type_documentary),
    SHORT(R.string.video_type_short),
    TV_SERIES(R.string.video_type_tv_series),
    VIDEO(R.string.video_type_video),
    BOOK(R.string.video_type_book),
    GAME(R.string.video_type_game);

    private int label;
    
    VideoType(int label) { this.label = label; }
    
    public int getLabel() { return label; }
    
    /**
     * Labels follow declaration order, so a list index equals the constant's ordinal, which
     * VideoPlaylist relies on when it maps a spinner position back to a type.
     */
    public static ArrayList<String> getLabels(Context context) {
        Resources res = context.getResources();
        VideoType[] types = values();
        int len = types.length;
        ArrayList<String> labels = new ArrayList<String>(len);
        for (int i = 0; i < len; i++) {
            labels.add(res.getString(types[i].label));
        }
        return labels;
    }
}
