/*
 * Keeps one process-wide map from widget view to icon. On each change it rebuilds the widget
 * layout from the whole map and pushes that layout to every placed instance of SecurityWidget.
 */
package com.valvoto.Antitheft;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import com.valvoto.mobilesecurity.R;

/**
 * Sets the charger and headset icons of every home-screen widget of the app.
 */
public class MyWidgetUpdater {
    /**
     * The icon last set on each view. A widget update replaces the whole layout, so every update
     * sets them all, and one service's icon does not reset the other's.
     */
    private static final SparseIntArray icons = new SparseIntArray();
    private Context context;

    public void init(Context context) {
        // updateWidget needs this call first, because context starts as null. Keeping only the
        // application context means a caller's service or activity is not held.
        this.context = context.getApplicationContext();
    }

    public void updateWidget(int viewId, int drawableId) {
        icons.put(viewId, drawableId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.security_widget);
        for (int i = 0; i < icons.size(); i++) {
            views.setImageViewResource(icons.keyAt(i), icons.valueAt(i));
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no widget placed, the id array is empty and nothing is drawn, but the icons are
        // still kept for the next update.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, SecurityWidget.class)), views);
    }
}
