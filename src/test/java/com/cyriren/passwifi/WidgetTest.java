package com.cyriren.passwifi;

import static com.cyriren.passwifi.WidgetExample.placeWidget;
import static com.cyriren.passwifi.WidgetExample.pointAtStub;
import static com.cyriren.passwifi.WidgetExample.setNetwork;
import static com.cyriren.passwifi.WidgetExample.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyriren.passwifi.network.ThreadGetIpPublic;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.cyriren.passwifi.widget.AppWidget;
import com.cyriren.passwifi.widget.UpdateWidgetService;
import com.sun.net.httpserver.HttpServer;
import com.vmbpro.masterpasswf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<UpdateWidgetService> service;

    @Before
    public void setUp() {
        // Static fields outlive each test; clearing this keeps an earlier test's public address
        // out.
        UpdateWidgetService.ipPublic = null;
        // The counters start at zero, so the first tick's difference is the value a test sets.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    @After
    public void tearDown() {
        // A test may have destroyed the service already.
        if (UpdateWidgetService.isRunning) {
            service.destroy();
        }
        // Every test assigns server; one that did not would fail here.
        server.stop(0);
    }

    /** The service's threads update the widget while the test reads it: retry a check for up to five seconds. */
    private static void eventually(Runnable check) throws InterruptedException {
        // 250 retries with 20 ms sleeps give about five seconds; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                check.run();
                return;
            } catch (AssertionError ex) {
                if (i == 250) {
                    throw ex;
                }
            }
            Thread.sleep(20);
        }
    }

    private static void waitFor(String idName, String text) throws InterruptedException {
        eventually(() -> assertEquals(idName, text, view(idName).getText().toString()));
    }

    /** Every view of the active network is white, every other one gray_3 with N/A for a value. */
    private void assertOnlyActive(String active) {
        ViewGroup widget = WidgetExample.widget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            TextView view = (TextView) widget.getChildAt(i);
            String name = app.getResources().getResourceEntryName(view.getId());
            // The active network is matched by "_wifi_" or "_3g_" in the resource name. "none"
            // matches no name, so every view must be gray.
            boolean grey = !name.contains("_" + active + "_");
            assertEquals(name, app.getColor(grey ? R.color.gray_3 : R.color.white), view.getCurrentTextColor());
            // Only _txt_ views whose names do not end in _data must read N/A.
            if (grey && name.contains("_txt_") && !name.endsWith("_data")) {
                assertEquals(name, "N/A", view.getText().toString());
            }
        }
    }

    @Test
    public void placedWidgetOnWifiShowsAddressesAndRatesInEachUnit() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        setNetwork("wifi", "192.168.1.23");
        service = placeWidget();
        // The stub echoes the caller's address, which is loopback here.
        waitFor("app_widget_txt_wifi_ip_public", "127.0.0.1");
        waitFor("app_widget_txt_wifi_ip_lan", "192.168.1.23");
        assertEquals("127.0.0.1", view("app_widget_txt_wifi_ip_public").getText().toString());
        eventually(() -> assertOnlyActive("wifi"));
        // Starting from zero, one tick sees 500 down and 1536 up.
        ShadowTrafficStats.setTotalRxBytes(500);
        ShadowTrafficStats.setTotalTxBytes(1536);
        waitFor("app_widget_txt_wifi_bandwidth_download", "500 B/s");
        waitFor("app_widget_txt_wifi_bandwidth_upload", "1.5 KB/s");
        // The next tick sees a download difference of exactly 2 MiB and an upload difference of 0.
        ShadowTrafficStats.setTotalRxBytes(500 + 2 * 1024 * 1024);
        waitFor("app_widget_txt_wifi_bandwidth_download", "2.0 MB/s");
        assertEquals("127.0.0.1", view("app_widget_txt_wifi_ip_public").getText().toString());
        assertOnlyActive("wifi");
    }

    @Test
    public void mobileShowsInThe3GSlotsAndGreysOutWifi() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        // The port is kept so that a stub restarted on it matches the URL already stored, while
        // the first fetch finds nothing listening.
        int port = server.getAddress().getPort();
        server.stop(0);
        setNetwork("mobile", "10.0.0.5");
        service = placeWidget();
        eventually(() -> assertOnlyActive("3g"));
        server = pointAtStub("127.0.0.1", port);
        waitFor("app_widget_txt_3g_ip_public", "127.0.0.1");
        eventually(() -> assertOnlyActive("3g"));
        ShadowTrafficStats.setTotalRxBytes(2048);
        waitFor("app_widget_txt_3g_bandwidth_download", "2.0 KB/s");
        assertOnlyActive("3g");
    }

    @Test
    public void noNetworkGreysOutEveryWidget() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        server.stop(0);
        setNetwork("none", "0.0.0.0");
        // Two widgets exist, but only one service start is taken; both must be drawn.
        int[] widgetIds = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(AppWidget.class, R.layout.app_widget, 2);
        service = WidgetExample.startRequestedService();
        for (int widgetId : widgetIds) {
            // view() reads this field, so each widget is checked in turn.
            WidgetExample.widgetId = widgetId;
            eventually(() -> assertOnlyActive("none"));
        }
        // This waits past at least one bandwidth tick to show that a tick does not recolour the
        // widgets.
        Thread.sleep(1100);
        assertOnlyActive("none");
    }

    @Test
    public void ipServiceDownIsFetchedAgainOnALaterTick() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        int port = server.getAddress().getPort();
        server.stop(0);
        setNetwork("wifi", "192.168.1.23");
        service = placeWidget();
        // Once the inactive slot shows N/A, the service has drawn at least once.
        waitFor("app_widget_txt_3g_ip_public", "N/A");
        assertTrue(UpdateWidgetService.isRunning);
        // A failed fetch leaves the Wi-Fi public address empty, not N/A.
        assertEquals("", view("app_widget_txt_wifi_ip_public").getText().toString());
        server = pointAtStub("127.0.0.1", port);
        waitFor("app_widget_txt_wifi_ip_public", "127.0.0.1");
        waitFor("app_widget_txt_wifi_ip_lan", "192.168.1.23");
        assertOnlyActive("wifi");
    }

    @Test
    public void lastWidgetRemovedStopsTheServiceAndItsThreads() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        setNetwork("wifi", "192.168.1.23");
        service = placeWidget();
        new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded here; destroy() runs the service's onDestroy.
        service.destroy();
        assertFalse(UpdateWidgetService.isRunning);
        // A bandwidth loop notices the change only after its one-second sleep, so 1.5 s lets it
        // exit.
        Thread.sleep(1500);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ThreadUpdateBandwidth || t instanceof ThreadGetIpPublic));
    }

    @Test
    public void userPresentStartsTheServiceAndConnectivityChangeFetchesTheAddressAgainWithOneBandwidthThread() throws Exception {
        server = pointAtStub("127.0.0.1", 0);
        setNetwork("wifi", "192.168.1.23");
        WidgetExample.widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget.class, R.layout.app_widget);
        // Drops the start request from createWidget, so the next request must come from
        // USER_PRESENT.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Broadcast receivers run on the main looper and only run once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        service = WidgetExample.startRequestedService();
        waitFor("app_widget_txt_wifi_ip_public", "127.0.0.1");
        server.stop(0);
        // The IPv6 loopback makes the new fetch's answer differ from the first one.
        server = pointAtStub("[::1]", 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connectivity change must not request a second service start.
        assertNull(shadowOf(app).getNextStartedService());
        // getHostAddress gives IPv6 in full, uncompressed form.
        waitFor("app_widget_txt_wifi_ip_public", "0:0:0:0:0:0:0:1");
        // The thread started for the reconnect replaces the old one, which exits at its next tick.
        eventually(() -> assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ThreadUpdateBandwidth).count()));
    }
}
