package com.rendador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.music.BasicLaunch;
import com.rendador.music.MediaPlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README, "Start"): runs the program under Robolectric as a device starts it,
 * with the server stand-in up. PlayerApp is created, the launcher BasicLaunch is opened with
 * MAIN/LAUNCHER, and the activities it forwards to are followed through the intents it starts
 * (BasicLaunch -> HomeActivity -> RendaDorHome) until one stays; its visible texts are printed and
 * a PNG of it saved as target/&lt;Activity&gt;.png. The system property "activity" names another
 * activity to open instead of the launcher (its full name, or the part after com.rendador.).
 * <p>
 * Not part of the test suite (surefire's default includes don't match the name); run it with
 * {@code mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dactivity=com.rendador.music.MusicListActivity]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Longest wait for a screen to load (the home gallery waits for the library id, ~10 s). */
    private static final long LOAD_WAIT = 45000;

    @Test
    public void start() throws Exception {
        int port = server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // the media store (Robolectric has none) and the system's running of the app's services
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        SystemServices services = SystemServices.host(app,
                RendaDorAndroidService.class, MediaPlaybackService.class);
        ActivityController<? extends Activity> screen = null;
        try {
            String name = System.getProperty("activity", "").trim();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (name.isEmpty()) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BasicLaunch.class);
            } else {
                // a full name, or one under com.rendador (music.MusicListActivity)
                intent.setClassName(app, name.startsWith("com.") ? name : "com.rendador." + name.replaceFirst("^\\.", ""));
            }
            System.out.println("Server stand-in on 127.0.0.1:" + port);
            screen = open(intent);
            Activity activity = screen.get();
            settle(activity);

            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent other;
            while ((other = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("It also started (not opened): " + other.getComponent().getClassName());
            }
            System.out.println("Saved " + savePng(activity));
        } finally {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            services.shutdown();
            server.LocalServer.stop();
        }
    }

    /**
     * Opens the activity of the intent; while an activity finishes in onCreate (as the launcher
     * does), the activity it started is opened next, as the system would.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> c = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).create();
            shadowOf(Looper.getMainLooper()).idle();
            Activity a = controller.get();
            if (!a.isFinishing()) {
                return controller.start().postCreate(null).resume().visible();
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            controller.destroy();
            if (next == null || next.getComponent() == null) {
                throw new IllegalStateException(c.getName() + " finished without opening a screen");
            }
            System.out.println(c.getName() + " -> " + next.getComponent().getClassName());
            intent = next;
        }
    }

    /** Runs posted work until no loading spinner shows any more (at most LOAD_WAIT). */
    private static void settle(Activity activity) throws InterruptedException {
        long start = System.currentTimeMillis();
        long end = start + LOAD_WAIT;
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end
                && (System.currentTimeMillis() - start < 1000 || loading(activity.getWindow().getDecorView())));
    }

    /**
     * A spinner set visible counts even inside a part still held invisible until it has content
     * (as the home gallery's header); parts that are gone don't count.
     */
    private static boolean loading(View v) {
        if (v.getVisibility() == View.GONE) {
            return false;
        }
        if (v instanceof ProgressBar && v.getVisibility() == View.VISIBLE && ((ProgressBar) v).isIndeterminate()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (loading(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }

    /** Draws the window's decor view into a bitmap, saved as target/&lt;Activity&gt;.png. */
    private static File savePng(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("basedir", "."), "target");
        dir.mkdirs();
        File out = new File(dir, activity.getClass().getSimpleName() + ".png");
        OutputStream os = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        return out;
    }
}
