package com.rendador.widget;

import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * One entry of an IntentChooser: the activity found for the intent, the label shown for it, and
 * the intent started when it is picked. With noComponent the intent is started as it is, to be
 * resolved by the system, instead of being sent to the entry's activity.
 */
public class DisplayResolveInfo {

    final ResolveInfo info;
    final CharSequence displayLabel;
    Intent intent;
    boolean noComponent;

    public DisplayResolveInfo(ResolveInfo info, CharSequence displayLabel, Intent intent) {
        this.info = info;
        this.displayLabel = displayLabel;
        this.intent = intent;
    }

    public ResolveInfo getInfo() {
        return info;
    }

    public CharSequence getDisplayLabel() {
        return displayLabel;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setNoComponent(boolean noComponent) {
        this.noComponent = noComponent;
    }
}
