package com.rendador.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog that lists the activities able to handle an intent, after the given initial intents,
 * and starts the one picked. The list is built when the dialog is first shown, so subclasses may
 * set their fields after construction; they can change or drop entries in addItem and hear of
 * the pick in log.
 */
public class IntentChooser extends AlertDialog {

    private static final Logger log = Logger.getRootLogger();

    protected final Context context;
    protected final Intent intent;
    private final Intent[] initialIntents;
    private final List<DisplayResolveInfo> items = new ArrayList<DisplayResolveInfo>();

    public IntentChooser(Context context, String title, Intent intent, Intent[] initialIntents) {
        super(context);
        this.context = context;
        this.intent = intent;
        this.initialIntents = initialIntents;
        setTitle(title);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        buildList();
        ListView list = new ListView(context);
        list.setAdapter(new ItemAdapter());
        list.setOnItemClickListener(clickListener);
        setView(list);
        super.onCreate(savedInstanceState);
    }

    private void buildList() {
        PackageManager pm = context.getPackageManager();
        if (initialIntents != null) {
            for (Intent initial : initialIntents) {
                ActivityInfo ai = initial.resolveActivityInfo(pm, 0);
                if (ai != null) {
                    ResolveInfo ri = new ResolveInfo();
                    ri.activityInfo = ai;
                    addItem(items, new DisplayResolveInfo(ri, ri.loadLabel(pm), initial));
                }
            }
        }
        List<ResolveInfo> found = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (found != null) {
            Collections.sort(found, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo ri : found) {
                addItem(items, new DisplayResolveInfo(ri, ri.loadLabel(pm), new Intent(intent)));
            }
        }
    }

    /**
     * Adds the entry to the list; subclasses may change it first.
     */
    protected void addItem(List<DisplayResolveInfo> dlist, DisplayResolveInfo dri) {
        dlist.add(dri);
    }

    /**
     * Called with the picked entry before its intent is started.
     */
    protected void log(DisplayResolveInfo dri) {
    }

    private void start(DisplayResolveInfo dri) {
        Intent launch = new Intent(dri.intent);
        ActivityInfo ai = dri.info.activityInfo;
        if (!dri.noComponent && ai != null) {
            launch.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        }
        log(dri);
        try {
            context.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            log.error("IntentChooser.start: " + launch, e);
        }
    }

    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            start(items.get(position));
        }
    };

    private class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(context);
        private final PackageManager pm = context.getPackageManager();

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : inflater.inflate(android.R.layout.activity_list_item, parent, false);
            DisplayResolveInfo dri = items.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(dri.displayLabel);
            ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(dri.info.loadIcon(pm));
            return view;
        }
    }
}
