/*
 * Remote playable for a contest track: it reports no album and shares a localized message built
 * from the contest name and the share URL. The track given to the constructor must be a
 * ContestTrack, because getShareData casts it. When either the URL or the contest name is missing,
 * getShareData returns null instead of share data.
 */
package com.rendador.playable;

import android.content.Context;

import com.rendador.basic.R;
import com.rendador.contest.ContestTrack;
import com.rendador.data.ShareData;
import com.rendador.ui.data.Track;

public class ContestPlayable extends RemoteAudioPlayable {

    public ContestPlayable(Track track)
    {
        super(track);
    }
    
    @Override
    public boolean hasAlbum() {
        return false;
    }
    
    @Override
    public ShareData getShareData( Context context ) {
        ShareData sharedata;
        String url = track.getShareURL();
        String contestName = ((ContestTrack)track).getContestName();
        if( (url != null) && (contestName != null) ) {
                String msg = context.getString( R.string.share_contest_message, contestName, url );
                sharedata = new ShareData( msg, url, false );
        } else {
                sharedata = null;
        }
        return sharedata;
    }
}
