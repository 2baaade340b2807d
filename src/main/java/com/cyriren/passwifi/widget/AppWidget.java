package com.cyriren.passwifi.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class AppWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // onUpdate can run many times; the running flag keeps a second start request from being
        // sent.
        if (!UpdateWidgetService.isRunning) {
            context.startService(new Intent(context.getApplicationContext(), UpdateWidgetService.class));
        }
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled runs when the last widget instance is removed, so the service stops with it.
        context.stopService(new Intent(context.getApplicationContext(), UpdateWidgetService.class));
    }
}
