/*
 * Shows a downloaded splash image full screen and manages when that image is fetched and shown.
 * checkContent asks the Server for splash content, downloads it into the private file "splash"
 * when its modification time changed, then stores the click link and colors in preferences.
 * showIfShould launches this activity only inside the configured start/stop window, at most once
 * per display interval, and deletes the file once no start time is set. onCreate reads the file
 * and the stored prefs, then closes itself after the display time, so checkContent must succeed
 * before anything is shown.
 */
package com.rendador.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.ui.RendaDorActivity;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.util.Server;
import com.rendador.util.Web;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.log4j.Logger;

public class SplashScreen extends RendaDorActivity
{
    private static final String SPLASH_FILE = "splash";
    public static final String INTENT_FILE ="file";
    private static final Logger log = Logger.getRootLogger();
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setShowDialogs(false);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.splash);

        // Defaults to the private file written by download; an intent extra under INTENT_FILE
        // replaces it with another path.
        String path = getFileStreamPath(SPLASH_FILE).getAbsolutePath();
        
        Intent intent = getIntent();
        if (intent != null)
        {
            String file = intent.getStringExtra(INTENT_FILE);
            if (file != null)
                path = file;
        }
        final ImageView iv = (ImageView) findViewById(R.id.content);
        iv.setImageURI(Uri.parse(path));
        
        // The link is saved by checkContent; when it is missing or empty the image stays
        // unclickable.
        final String url = AndroidUtil.getStringPref(null, "splashLink", null);
        if (url != null && url.length() != 0)
        {
            iv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
            );
        }
        
        View f = findViewById(R.id.frame);
        // Colors come from the last successful checkContent; the literal defaults apply before any
        // download has happened.
        f.setBackgroundColor(AndroidUtil.getIntPref(null, "splashBackground", 0xff000000));
        
        TextView t = (TextView) findViewById(R.id.text);
        t.setTextColor(AndroidUtil.getIntPref(null, "splashForeground", 0xffb0b0b0));

        Handler h = new Handler();
        // The activity finishes itself after the configured splash display time.
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                finish();
            }
        }, AndroidUtil.getSplashDisplayTime());
    }

    /**
     * Streams the URL into the private splash file through a 128 KB buffer and returns true only
     * when the status is HTTP_OK and close succeeds; on any failure the file is deleted, so
     * showIfShould never finds a partial image.
     */
    private static boolean download(Context c, String url)
    {
        BufferedOutputStream out = null;
        boolean ret = false;
        try
        {
            out = new BufferedOutputStream(c.openFileOutput(SPLASH_FILE, Context.MODE_PRIVATE), 128*1024);
            int status = Web.getWebContent(Uri.parse(url), out);
            // A non-200 status counts as failure even if some bytes were written.
            ret = status == HttpURLConnection.HTTP_OK;
        }
        catch (Exception e)
        {
            ret = false;
            log.error("SplashScreen.download:", e);
        }
        finally
        {
            if (out != null)
            {
                // Close flushes the buffer, so a failing close leaves the file incomplete; an
                // IOException with the exact full-disk message is not logged, but ret still
                // becomes false.
                try { out.close(); } catch (Exception e)
                {
                    ret = false;
                    if (!(e instanceof IOException) || !"No space left on device".equals(e.getMessage()))
                        log.error("SplashScreen.download:", e);
                }
            }
        }
        if (!ret)
        {
            File file = c.getFileStreamPath(SPLASH_FILE);
            if (file.exists())
            {
                try { file.delete(); } catch (Exception e)
                { 
                    log.error("SplashScreen.download:", e); 
                }
            }
        }
        return ret;
    }
    
    /**
     * Example: start=1000, stop=5000, now=3000, interval=600, last=2000 gives 1000 >= 600, so 3000
     * is stored and the activity starts; a call at now=3300 then sees 300 < 600 and skips.
     */
    public static void showIfShould(Context c)
    {
        File file = c.getFileStreamPath(SplashScreen.SPLASH_FILE);
        boolean haveSplash = file.exists();

        long start = AndroidUtil.getSplashStartTime(), stop = 0;
        if (start != 0)
        {
            stop = AndroidUtil.getSplashStopTime();
            long now = System.currentTimeMillis();
            if (now >= start && now <= stop && haveSplash)
            {
                long interval = AndroidUtil.getSplashDisplayInterval();
                long last = AndroidUtil.getLongPref(null, "lastSplashDisplayTime", 0);
                if (now - last >= interval)
                {
                    // The time is stored before launching, so repeated calls within the interval
                    // do not relaunch.
                    AndroidUtil.setLongPref(null, "lastSplashDisplayTime", now);
                    c.startActivity(new Intent(c, SplashScreen.class));
                }
            }
        }
        else if (haveSplash)
        {
            try { file.delete(); } catch (Exception e)
            {
                log.error("SplashScreen.showIfShould:", e);
            }
        }
    }

    public static void checkContent(Context c)
    {
        if (AndroidUtil.getSplashStartTime() == 0)
            return;
        
        long stop = AndroidUtil.getSplashStopTime();
        long now = System.currentTimeMillis();
        if (now > stop)
            return;
        
        Server server = Server.getInstance(AndroidUtil.getProperties());
        Server.ServerFile content = server.getSplashContent();
        if (content == null)
            return;
        
        int t = content.time;
        // A time of 0, or one equal to the last stored time, means there is nothing new to fetch.
        if (t == 0 || t == AndroidUtil.getIntPref(null, "lastSplashModTime", 0))
            return;
        
        // Prefs change only after a successful download, so a failed one is retried on the next
        // call with the same time.
        if (!SplashScreen.download(c, content.url))
            return;
        AndroidUtil.setIntPref(null, "lastSplashModTime", t);
        AndroidUtil.setStringPref(null, "splashLink", content.link);
        AndroidUtil.setIntPref(null, "splashBackground", content.background);
        AndroidUtil.setIntPref(null, "splashForeground", content.foreground);
    }
}
