/*
 * Specialises the intent chooser for sharing. show builds a plain-text ACTION_SEND intent and
 * opens the chooser. addItem rewrites the Facebook app's entry as a link to the web sharer page
 * carrying the given URL. log sends one "Share" event to Analytics with the chosen entry's label
 * and package.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.rendador.android.Analytics;
import com.rendador.basic.R;
import com.rendador.log.Logger;

import java.util.HashMap;
import java.util.List;

public class ShareChooser extends IntentChooser {

    private static final Logger log = Logger.getRootLogger();

    private String fbUrl;

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_SHARER_URL = "http://m.facebook.com/sharer.php?u=";

    /**
     * fbURL is null when the shorter constructor is used; getUrl returns it unchanged.
     */
    public ShareChooser(Context context, String fbURL, String title, Intent intent,
            Intent[] initialIntents) {
        super(context, title, intent, initialIntents);
        this.fbUrl = fbURL;
    }

    public ShareChooser(Context context, String title, Intent intent, Intent[] initialIntents) {
        this(context, null, title, intent, initialIntents);
    }

    /** The URL given to the Facebook sharer page. */
    protected String getUrl() {
        return fbUrl;
    }

    protected void addItem(List<DisplayResolveInfo> dlist, DisplayResolveInfo dri) {

        try {
            // The Facebook entry becomes a VIEW intent on the sharer URL with getUrl() appended. Its
            // component is cleared so the URL is resolved as a link.
            if (FACEBOOK_PACKAGE.equals(dri.getInfo().activityInfo.applicationInfo.packageName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = FACEBOOK_SHARER_URL + getUrl();
                intent.setData(Uri.parse(url));
                intent.setComponent(null);
                dri.setNoComponent(true);
                dri.setIntent(intent);
            }

        } catch (Exception ex) {
            // A failure while checking or rewriting the entry is only logged, and the entry is
            // still added below.
            log.error("ShareChooser.addItem:", ex);
        }

        super.addItem(dlist, dri);
    }

    protected void log(DisplayResolveInfo dri) {
        // Sized for the two fields; a missing activityInfo is recorded as "unknown".
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("ShareLabel", dri.getDisplayLabel().toString());
        ActivityInfo activityInfo = dri.getInfo().activityInfo;
        map.put("SharePackage", activityInfo == null ? "unknown" : activityInfo.packageName);
        Analytics.event("Share", map);
    }

    public static void show(Context context, String msg, String fbURL) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        // The chooser title comes from the share_title string, and no extra initial intents are
        // passed.
        new ShareChooser(context, fbURL, context.getString(R.string.share_title), shareIntent, null).show();
    }
}
