/*
 * Points the web page at a mobile Wikipedia search for the artist and title, supplying only a URL.
 */
package com.rendador.info;

import java.util.Locale;

public class WikiFragment extends WebFragment
{
    private static final String WIKIPEDIA_BASE_URL = ".m.wikipedia.org/wiki?search=";

    @Override
    protected String getUrl() {
        String prefix = Locale.getDefault().getLanguage();
        if (prefix.length() == 0) {
            prefix = "en";
        }
        StringBuilder sb = new StringBuilder("http://");
        sb.append(prefix);
        sb.append(WIKIPEDIA_BASE_URL);
        buildQuery(sb, true);
        return sb.toString();
    }
    
    @Override
    protected String getContent() {
        return null;
    }
}
