package com.cyriren.passwifi.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.cyriren.passwifi.network.ThreadGetIpPublic;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.LogUtils;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.vmbpro.masterpasswf.R;

/**
 * Started service that keeps the home-screen widgets filled with public IP, wifi LAN IP and
 * download/upload rates; its static fields are shared with UserPresentReceiver.
 */
public class UpdateWidgetService extends Service {

    /**
     * Non-null once setup has run in onStartCommand; onDestroy clears it, so the next start runs
     * setup again.
     */
    public static UpdateWidgetService updateWidgetService = null;
    private static AppWidgetManager appWidgetManager;
    public static String ipPublic;
    public static boolean isRunning = false;
    /**
     * Last network state painted: -1 not yet painted, 0 no connection, 1 mobile data, 2 wifi. The
     * colours and "N/A" fields are rewritten only when this changes.
     */
    public static int statusInternetOld;

    /**
     * Read once, when setup first runs; widgets added later are not in this array until the
     * service is created again.
     */
    public static int[] allWidgetIds;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // onStartCommand runs on every startService call; this guard keeps setup, and the
            // threads it starts, to once per service instance.
            if(UpdateWidgetService.updateWidgetService == null) {
                // -1 matches no state, so the first bandwidth update always paints the colours and
                // "N/A" fields.
                statusInternetOld = -1;
                isRunning = true;
                UpdateWidgetService.updateWidgetService = UpdateWidgetService.this;
                appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), AppWidget.class));

                setupWidget();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LogUtils.logRed("XXX", "Service onStartCommand");
        // START_STICKY lets the system recreate the service after killing it; the intent is then
        // null, which is harmless because it is never read.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Reset so UserPresentReceiver restarts the service and a new instance runs setup again.
        isRunning = false;
        updateWidgetService = null;
        appWidgetManager = null;
        allWidgetIds = null;
        LogUtils.logRed("XXX", "Service onDestroy");
        super.onDestroy();
    }

    /**
     * Each call starts a new public-IP thread and a new bandwidth thread; UserPresentReceiver
     * calls this again on every connectivity change.
     */
    public void setupWidget() {
        newThreadGetIpPublic();
        newThreadUpdateBandwidth();
    }

    private void newThreadGetIpPublic() {
        ThreadGetIpPublic threadGetIpPublic = new ThreadGetIpPublic(UpdateWidgetService.this, new ThreadGetIpPublic.CallbackGetIpPublic() {
            @Override
            public void getSuccess(String country, String ip) {
                // Stored so the bandwidth callback can tell whether a public address has been
                // obtained.
                ipPublic = ip;
                setTextIpPublic(ip);
                // The LAN IP is written only to the wifi row; on mobile data or offline that field
                // is left untouched.
                if (!DeviceUtil.isInternetWifi(UpdateWidgetService.this)) {
                    return;
                }

                try {
                    // allWidgetIds and updateWidgetService are nulled in onDestroy; if this
                    // callback runs after that, the catch absorbs the failure.
                    for (int widgetId : allWidgetIds) {
                        // Get the layout for the App Widget
                        RemoteViews views = new RemoteViews(updateWidgetService.getApplicationContext().getPackageName(),
                                R.layout.app_widget);

                        views.setTextViewText(R.id.app_widget_txt_wifi_ip_lan, DeviceUtil.getWifiIPLan(updateWidgetService));
                        // Tell the AppWidgetManager to perform an update on the current app widget
                        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        threadGetIpPublic.start();
    }

    private void newThreadUpdateBandwidth() {
        ThreadUpdateBandwidth threadUpdateBandwidth = new ThreadUpdateBandwidth(UpdateWidgetService.this, new ThreadUpdateBandwidth.CallbackBandwidth() {
            @Override
            public void update(String strDown, String strUp) {
                setTextRateBandwidth(strDown, strUp);

                // Fetch the public IP again only when no fetch thread is recorded and the stored
                // value is null or shorter than 8 characters.
                if (ThreadGetIpPublic.threadGetIpPublic == null
                    && ( ipPublic == null || ipPublic.length() < 8)) {
                    newThreadGetIpPublic();
                }
            }
        });
        threadUpdateBandwidth.start();
    }

    /**
     * Writes the address into the wifi or the mobile public-IP field, whichever network is
     * current; offline, nothing is written. A partial update changes only the fields set here, and
     * the other texts keep their values.
     */
    public void setTextIpPublic(final String ipPublic) {

        if (DeviceUtil.isInternetWifi(UpdateWidgetService.this)) {

            for (int widgetId : allWidgetIds) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);

                views.setTextViewText(R.id.app_widget_txt_wifi_ip_public, ipPublic);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
        } else if (DeviceUtil.isInternet3G(UpdateWidgetService.this)) {

            for (int widgetId : allWidgetIds) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);

                views.setTextViewText(R.id.app_widget_txt_3g_ip_public, ipPublic);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * Writes the rates into the row of the current network. The full repaint of labels, colours
     * and "N/A" texts happens only when the state differs from statusInternetOld. A partial update
     * keeps everything it does not set, so the repaint does not need repeating.
     */
    private void setTextRateBandwidth(final String strDown, final String strUp) {
        if (DeviceUtil.isInternetWifi(UpdateWidgetService.this)) {

            for (int widgetId : allWidgetIds) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);

                views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_download, strDown);
                views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_upload, strUp);

                // Switching to wifi: the mobile row becomes "N/A" and gray, the wifi row white.
                if( statusInternetOld != 2) {

                    views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_download, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_upload, "N/A");

                    views.setTextViewText(R.id.app_widget_txt_3g_ip_lan, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_3g_ip_public, "N/A");

                    views.setTextColor(R.id.app_widget_label_3g_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_down, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_up, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_txt_3g_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_download, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_upload, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_label_wifi_data, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_wifi_down, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_wifi_up, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_lan, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_public, getResources().getColor(R.color.white));

                    views.setTextColor(R.id.app_widget_txt_wifi_data, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_download, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_upload, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_lan, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_public, getResources().getColor(R.color.white));
                }

                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
            // Set after the loop, so every widget in this call is compared with the same previous
            // state.
            statusInternetOld = 2;

        } else if (DeviceUtil.isInternet3G(UpdateWidgetService.this)) {

            for (int widgetId : allWidgetIds) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);

                views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_download, strDown);
                views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_upload, strUp);

                // Switching to mobile data: the wifi row becomes "N/A" and gray, the mobile row
                // white.
                if (statusInternetOld != 1) {
                    views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_download, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_upload, "N/A");

                    views.setTextViewText(R.id.app_widget_txt_wifi_ip_lan, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_wifi_ip_public, "N/A");

                    views.setTextColor(R.id.app_widget_label_3g_data, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_3g_down, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_3g_up, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_3g_ip_lan, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_label_3g_ip_public, getResources().getColor(R.color.white));

                    views.setTextColor(R.id.app_widget_txt_3g_data, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_download, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_upload, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_lan, getResources().getColor(R.color.white));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_public, getResources().getColor(R.color.white));

                    views.setTextColor(R.id.app_widget_label_wifi_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_down, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_up, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_txt_wifi_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_download, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_upload, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_public, getResources().getColor(R.color.gray_3));
                }

                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
            // Set after the loop, for the same reason as in the wifi branch.
            statusInternetOld = 1;
        } else {
            // No connection: strDown and strUp are ignored; both rows become "N/A" and gray, once
            // per transition.
            for (int widgetId : allWidgetIds) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);

                if (statusInternetOld != 0) {

                    views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_download, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_3g_bandwidth_upload, "N/A");

                    views.setTextViewText(R.id.app_widget_txt_3g_ip_lan, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_3g_ip_public, "N/A");

                    views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_download, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_wifi_bandwidth_upload, "N/A");

                    views.setTextViewText(R.id.app_widget_txt_wifi_ip_lan, "N/A");
                    views.setTextViewText(R.id.app_widget_txt_wifi_ip_public, "N/A");

                    views.setTextColor(R.id.app_widget_label_3g_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_down, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_up, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_3g_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_txt_3g_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_download, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_bandwidth_upload, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_3g_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_label_wifi_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_down, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_up, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_label_wifi_ip_public, getResources().getColor(R.color.gray_3));

                    views.setTextColor(R.id.app_widget_txt_wifi_data, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_download, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_bandwidth_upload, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_lan, getResources().getColor(R.color.gray_3));
                    views.setTextColor(R.id.app_widget_txt_wifi_ip_public, getResources().getColor(R.color.gray_3));

                }

                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
            statusInternetOld = 0;

        }
    }
}
