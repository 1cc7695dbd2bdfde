/*
 * Hosts one VideoBrowserFragment in the list content area under the tag "explorer". The same
 * fragment object is handed across configuration changes through the custom non-configuration
 * instance, so it is reused rather than rebuilt. This activity also turns off the storage prompt.
 */
package com.rendador.music;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class VideoBrowserActivity extends MediaListActivity implements MusicUtils.Defs{
  private VideoBrowserFragment frag;

  @Override
  public void onCreate(Bundle instance) {
    super.onCreate(instance);
    frag = (VideoBrowserFragment) getLastCustomNonConfigurationInstance();
    if (frag == null) {
      frag = new VideoBrowserFragment();
    }
    // A retained fragment may already be attached; adding it again would fail, so it is added only
    // when it is not.
    if(!frag.isAdded()){
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(getListContentId(), frag, "explorer");
      ft.commit();
    }
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    // Hands the fragment to the next instance, which reads it in onCreate.
    return frag;
  }
  
  @Override
  public boolean shouldShowStoragePrompt(){
    return false;
  }
}
