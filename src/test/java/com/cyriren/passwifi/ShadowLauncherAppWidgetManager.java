package com.cyriren.passwifi;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher as the system feeds it: a full update replaces what the widget shows
 * (always recreating its views), a partial one, which Robolectric leaves out, is merged into it.
 */
@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {

    public ShadowLauncherAppWidgetManager() {
        // Every full update recreates the views, so it discards anything an earlier partial update
        // merged in.
        setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // Applies only the actions in the partial RemoteViews to the views already shown, leaving
        // the other views untouched.
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
