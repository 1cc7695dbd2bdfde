/*
 * Shared base for the event widget sizes. It renders one layout in three states (a spinner, an
 * error text, or the list of event rows) and pushes it to the home screen. Subclasses supply the
 * layout and fill the rows in setInfo, while the base handles the alarm broadcast, first
 * placement, the tap action and where each update is sent. Every push builds fresh RemoteViews,
 * and updateAppWidget replaces the whole widget, so anything not set in that call falls back to
 * the layout's defaults.
 */
package com.rendador.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService;
import com.rendador.social.SocialDashboardActivity;

import java.util.List;

public abstract class SMWidgetProvider extends AppWidgetProvider implements SMWidgetProviderInterface {

    private static final Logger log = Logger.getRootLogger();

    public static final String WIDGET_TYPE = "com.rendador.appwidget.widgetType";

    /**
     * Parallel tables of nine row slots: index i in items, textIds and thumbIds names the
     * container, text and thumbnail of the same row. A subclass's row count must therefore stay at
     * or below 9.
     */
    protected static int items[] = {
        R.id.item1, R.id.item2, R.id.item3,
        R.id.item4, R.id.item5, R.id.item6,
        R.id.item7, R.id.item8, R.id.item9
    };

    protected static int textIds[] = {
        R.id.image_list_item_primary1, R.id.image_list_item_primary2,
        R.id.image_list_item_primary3, R.id.image_list_item_primary4,
        R.id.image_list_item_primary5, R.id.image_list_item_primary6,
        R.id.image_list_item_primary7, R.id.image_list_item_primary8,
        R.id.image_list_item_primary9
    };

    protected static int thumbIds[] = {
        R.id.image_list_item_thumb1, R.id.image_list_item_thumb2,
        R.id.image_list_item_thumb3, R.id.image_list_item_thumb4,
        R.id.image_list_item_thumb5, R.id.image_list_item_thumb6,
        R.id.image_list_item_thumb7, R.id.image_list_item_thumb8,
        R.id.image_list_item_thumb9
    };

    private int widgetType;
    private ComponentName widgetName;
    protected int displayWidth;
    protected int displayHeight;

    /**
     * These are initialized before the constructor body runs, so init and the subclass overrides
     * it calls can already use them.
     */
    protected RendaDorApp app = RendaDorApp.getInstance();
    protected Resources res = app.getResources();
    protected String pkgName = app.getPackageName();

    /**
     * Calls overridable methods before any subclass field initializer has run. Subclasses
     * therefore compute their state in init and must leave those fields without initializers,
     * which would overwrite what init set.
     */
    public SMWidgetProvider() {
        widgetType = getWidgetType();
        widgetName = getWidgetName();
        init();
    }

    protected Bitmap getDefaultArt(int id) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(res, id, o);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Any broadcast whose extras carry alarm_message, such as the one scheduled by
        // SMWidgetManager.setAlarm, triggers a refresh. The intent still goes on to the base class
        // for its normal widget dispatch.
        if (bundle != null) {
            String message = bundle.getString("alarm_message");
            if (message != null) {
                SMWidgetManager.onAlarm(context);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A newly placed or updated widget starts a refresh, then immediately shows the spinner
        // together with its tap action.
        SMWidgetManager.onAlarm(context);

        RemoteViews views = new RemoteViews(pkgName, getLayout());
        setProgress(views, true);

        views.setOnClickPendingIntent(R.id.mainArea, getPendingIntent(context));

        pushUpdate(context, appWidgetIds, views);
    }

    private PendingIntent getPendingIntent(Context context) {
        // Create an Intent to launch SocialDashboardActivity
        Intent intent = new Intent(context, SocialDashboardActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        intent.putExtra("dashboardMode", SocialDashboardActivity.DashboardMode.EVENTS.ordinal());

        // Next, schedule the Intent to be launched when the user touches the widget.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent shared by every widget,
        // with its extras replaced on each call. FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a non-activity context.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void pushUpdate(Context context,
            int[] appWidgetIds, RemoteViews views) {
        // Update specific list of appWidgetIds if given, other wise use this widget Name
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(widgetName, views);
        }
    }

    public void performUpdate(MediaPlaybackService service,
            List<Bitmap> imageList,
            List<String> messageList,
            int[] ids,
            String errMsg) {
        // Get the layout for the App Widget and attach an on-click listener
        RemoteViews views = new RemoteViews(pkgName, getLayout());
        // An error replaces the list. Otherwise the spinner and error text are both hidden before
        // the subclass fills the rows, because setProgress(false) leaves the error text untouched.
        if (errMsg != null) {
            showError(views, errMsg, true);
        } else {
            setProgress(views, false);
            showError(views, null, false);
            setInfo(views, imageList, messageList);
        }

        // The tap action is set again on every push because each push replaces the whole widget.
        views.setOnClickPendingIntent(R.id.mainArea, getPendingIntent(app));

        pushUpdate(app, ids, views);
    }

    public void showProgress() {
        // Get the layout for the App Widget
        RemoteViews views = new RemoteViews(pkgName, getLayout());
        setProgress(views, true);

        // Null ids send the spinner to every placed instance of this size.
        pushUpdate(app, null, views);
    }

    protected void setProgress(RemoteViews views, boolean progressVisible) {
        if (progressVisible) {
            views.setViewVisibility(R.id.list, View.GONE);
            views.setViewVisibility(R.id.progress, View.VISIBLE);
            views.setViewVisibility(R.id.text, View.GONE);
        } else {
            views.setViewVisibility(R.id.list, View.VISIBLE);
            views.setViewVisibility(R.id.progress, View.GONE);
        }
    }

    protected void showError(RemoteViews views, String message, boolean isVisible) {
        if (isVisible) {
            views.setViewVisibility(R.id.list, View.GONE);
            views.setViewVisibility(R.id.progress, View.GONE);
            views.setViewVisibility(R.id.text, View.VISIBLE);
            views.setTextViewText(R.id.error_msg, message);
        } else {
            views.setViewVisibility(R.id.text, View.GONE);
        }
    }

    /**
     * Stores the default display's size in pixels. Subclasses override this method to derive their
     * row count from displayWidth.
     */
    protected void init() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        displayWidth = disp.getWidth();
        displayHeight = disp.getHeight();
    }

    protected abstract int getLayout();
    protected abstract void setInfo(RemoteViews views, List<Bitmap> imageList,
            List<String> messageList);
}
