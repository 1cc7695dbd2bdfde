/*
 * Supplies the artist biography HTML from the activity's song info instead of a URL.
 */
package com.rendador.info;

public class BioFragment extends WebFragment
{
  @Override
  protected String getUrl()
  {
    return null;
  }
  
  @Override
  protected String getContent()
  {
    return activity.getInfo().getArtistInfoHTML();
  }
}
