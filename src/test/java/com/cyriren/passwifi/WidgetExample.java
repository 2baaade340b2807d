package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyriren.passwifi.network.ThreadGetIpPublic;
import com.cyriren.passwifi.stubs.IpServiceStub;
import com.cyriren.passwifi.widget.AppWidget;
import com.cyriren.passwifi.widget.UpdateWidgetService;
import com.sun.net.httpserver.HttpServer;
import com.vmbpro.masterpasswf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The start: Robolectric plays the phone and the launcher, stubs/ the public-IP service.
 * mvn test -Dtest=WidgetExample -Dnetwork=wifi -Dlan=192.168.1.23 -Ddown=150000 -Dup=20000
 * (network: wifi, mobile or none; down and up: bytes a second).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    /**
     * Static so that widget() and view() read it. Tests assign it directly to check another placed
     * widget.
     */
    public static int widgetId;

    /**
     * Port 0 lets the system pick a free port, and the URL uses the port actually bound. commit()
     * writes synchronously, so the fetch thread sees the new URL.
     */
    public static HttpServer pointAtStub(String loopback, int port) throws Exception {
        HttpServer server = IpServiceStub.start(loopback, port);
        // The stub's "/" context matches "/json" too.
        String url = "http://" + loopback + ":" + server.getAddress().getPort() + "/json";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ThreadGetIpPublic.KEY_URL_IP_PUBLIC, url).commit();
        return server;
    }

    public static void setNetwork(String network, String lan) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any value other than "wifi" gives the mobile type. "none" then sets no active network at
        // all.
        int type = network.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network.equals("none") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        // The Wi-Fi connection info is set even for mobile or none, so the LAN address always
        // reads back as given.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(lan));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /** Places the widget, then starts the service that it asked for, as the phone would. */
    public static ServiceController<UpdateWidgetService> placeWidget() {
        Application app = RuntimeEnvironment.getApplication();
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget.class, R.layout.app_widget);
        return startRequestedService();
    }

    public static ServiceController<UpdateWidgetService> startRequestedService() {
        // If nothing was started, the intent is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
    }

    public static ViewGroup widget() {
        return (ViewGroup) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    public static TextView view(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        // The id is resolved by name at run time. An unknown name gives id 0, so findViewById
        // returns null.
        return widget().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    @Test
    public void run() throws Exception {
        HttpServer server = pointAtStub("127.0.0.1", 0);
        setNetwork(System.getProperty("network", "wifi"), System.getProperty("lan", "192.168.1.23"));
        int down = Integer.getInteger("down", 150000), up = Integer.getInteger("up", 20000);
        ServiceController<UpdateWidgetService> service = placeWidget();
        // The half-second offset lands each counter change between two bandwidth ticks, so every
        // tick sees exactly one step.
        Thread.sleep(500);
        for (int second = 1; second <= 4; second++) {
            Thread.sleep(1000);
            // The totals are cumulative, so each tick's difference equals down: 150000 shows as
            // "146.5 KB/s".
            ShadowTrafficStats.setTotalRxBytes(second * down);
            ShadowTrafficStats.setTotalTxBytes(second * up);
        }
        Thread.sleep(1000);
        ViewGroup widget = widget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            TextView view = (TextView) widget.getChildAt(i);
            // Prints the view name, its text and its colour as eight-digit hex ARGB.
            System.out.printf("%-40s %-16s #%08X%n", widget.getResources().getResourceEntryName(view.getId()),
                    view.getText(), view.getCurrentTextColor());
        }
        service.destroy();
        server.stop(0);
    }
}
