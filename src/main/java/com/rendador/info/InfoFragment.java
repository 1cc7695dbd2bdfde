/*
 * Base for the information tabs hosted by MediaInfoActivity. It keeps the host activity and is
 * retained across activity recreation. It calls update() on each start once the host has song
 * info. Its helpers take artist and title from that info, falling back to the currently playing
 * track. They also strip tags for use in queries and turn web status codes into toast messages.
 */
package com.rendador.info;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.util.Web2;

public abstract class InfoFragment extends SherlockFragment
{
  private static final Logger log = Logger.getRootLogger();
  
  protected MediaInfoActivity activity;
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // The host must be a MediaInfoActivity, or this cast throws. Because the instance is retained,
    // this runs again after each recreation and refreshes the reference.
    this.activity = (MediaInfoActivity) activity;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    if(activity.getInfo() != null)
    {
      update();
    }
  }
  
  /**
   * Bracketed parts are removed first: "Song (Live) [Remix]" becomes "Song". For an artist,
   * slashes and any punctuation then become spaces, so "AC/DC" becomes "AC DC". For other fields
   * only commas become spaces, so "a,b" becomes "a b". A null input is returned as null.
   */
  protected String cleanTag(String str, boolean artist)
  {
    if(str != null)
    {
      str = str.replaceAll("\\s*\\([^)]*\\)", "");
      str = str.replaceAll("\\s*\\[[^\\]]*\\]", "");
      if(artist)
      {
        str = str.replaceAll("/+", " ");
        str = str.replaceAll("\\p{Punct}+", " ");
      }
      else
      {
        str = str.replaceAll(",+", " ");
      }
    }
    return str;
  }
  
  protected String getArtist()
  {
    SongInfo info = activity.getInfo();
    // Info that is missing or not valid falls back to the track now playing.
    String artist = (info != null) && info.isValid() ?
                    info.getArtist() :
                    MusicUtils.getCurrentArtistName();
    // Both null and the media store's unknown-artist marker become an empty string.
    if((artist == null) || MediaStore.UNKNOWN_STRING.equals(artist))
    {
      artist = "";
    }
    return artist;
  }
  
  protected String getTitle()
  {
    SongInfo info = activity.getInfo();
    String title = (info != null) && info.isValid() ?
                   info.getTitle() :
                   MusicUtils.getCurrentTrackName();
    return title == null ? "" : title;
  }
  
  private void showToast(int msgResId)
  {
    Toast.makeText(activity, msgResId, Toast.LENGTH_SHORT).show();
  }
  
  protected void showError(int msgResId)
  {
    showToast(msgResId);
  }
  
  protected void showStatus(int status, boolean error)
  {
    int msgId;
    // The checks run in this order, so a status matching more than one test gets the first
    // message.
    if(Web2.isNetworkError(status))
    {
      msgId = R.string.no_network_message;
    }
    else if(Web2.isUnreachableStatus(status))
    {
      msgId = R.string.info_server_unreachable;
    }
    else if(Web2.isNoSpaceStatus(status))
    {
      msgId = R.string.no_space_message;
    }
    else
    {
      msgId = R.string.info_error;
    }
    // Errors go through showError, which subclasses may override; other statuses always show a
    // plain toast.
    if(error)
    {
      showError(msgId);
    }
    else
    {
      showToast(msgId);
    }
  }
  
  public abstract void update();
}
