/*
 * Turns a request URL into its final address through Web.resolve, stopping at a marketplace mp3
 * link and treating a denied-request page as an error. An exception result sends the request on to
 * the next resolver, an error also sets the notify flag, and any other string replaces the request
 * URL.
 */
package com.rendador.resolver;

import android.net.Uri;

import com.rendador.util.Web;

public class AmazonResolver implements UrlResolver {
    private static final AmazonResolver instance = new AmazonResolver();

    private AmazonResolver() {}

    public static AmazonResolver getInstance() {
        return instance;
    }

    private static final String[] STOP = { "mp3?marketplace=" };
    private static final String[] ERROR = { "request_denied.html" };

    @Override
    public void resolve(ResolveHandler.ResolveRequest req) {
        Uri uri = Uri.parse(req.url);
        String str = Web.resolve(uri, STOP, ERROR);
        if (str == "Web.exception") {
            req.result = ResolveHandler.ResolveResult.NEXT;
        } else {
            if (str == "Web.error" || str == "Web.errorUrl") {
                req.result = ResolveHandler.ResolveResult.NEXT;
                req.notify = true;
            } else {
                req.url = str;
            }
        }
    }
}
