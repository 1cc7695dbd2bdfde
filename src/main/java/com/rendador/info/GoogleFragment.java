/*
 * Builds a mobile Google search URL that excludes YouTube, Wikipedia and lyrics results, appends
 * the query from buildQuery, and supplies no inline content.
 */
package com.rendador.info;

import java.util.Locale;

public class GoogleFragment extends WebFragment
{
  private static final String GOOGLE_BASE_URL = "http://www.google.com/m?q=-site:youtube.com+-lyrics+-site:wikipedia.org+";

  @Override
  protected String getUrl()
  {
    StringBuilder urlBuilder = new StringBuilder(GOOGLE_BASE_URL);
    buildQuery(urlBuilder, true);
    String lang = Locale.getDefault().getLanguage();
    // An empty language code, as with the root locale, leaves out the hl parameter.
    if(lang.length() > 0)
    {
      urlBuilder.append("&hl=");
      urlBuilder.append(lang);
    }
    return urlBuilder.toString();
  }
  
  @Override
  protected String getContent()
  {
    return null;
  }
}
