package com.cyriren.passwifi.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * On any broadcast it makes sure the widget service is started; on a connectivity change it also
 * reruns the service's setup.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // False before the first start and again after onDestroy.
        if (!UpdateWidgetService.isRunning) {
            Intent newIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
            context.startService(newIntent);
        }

        if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
            try {
                // startService does not create the service at once, so this can still be null; the
                // catch then skips the extra setup.
                UpdateWidgetService.updateWidgetService.setupWidget();
            } catch ( Exception ex) {}
        }
    }
}
