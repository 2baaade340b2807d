package com.cyriren.passwifi.util;

import android.content.Context;
import android.net.TrafficStats;

import com.cyriren.passwifi.widget.UpdateWidgetService;

import java.util.Locale;

public class ThreadUpdateBandwidth extends Thread {

    public interface CallbackBandwidth {
        void update(String strDown, String strUp);
    }

    /**
     * Written by each constructor on the caller's thread and read by every running loop. A newer
     * instance makes older loops stop at their next tick.
     */
    private static volatile ThreadUpdateBandwidth threadUpdateBandwidth = null;
    private final Context context;
    private final CallbackBandwidth callbackBandwidth;

    public ThreadUpdateBandwidth(Context context, CallbackBandwidth callbackBandwidth) {
        this.context = context;
        this.callbackBandwidth = callbackBandwidth;
        threadUpdateBandwidth = this;
    }

    @Override
    public void run() {
        long rxOld = TrafficStats.getTotalRxBytes();
        long txOld = TrafficStats.getTotalTxBytes();
        try {
            while (true) {
                Thread.sleep(1000);
                // The loop ends once the service instance changes or a newer thread is
                // constructed. The check follows the sleep, so stopping takes up to a second.
                if (UpdateWidgetService.updateWidgetService != context || threadUpdateBandwidth != this) {
                    break;
                }
                long rx = TrafficStats.getTotalRxBytes();
                long tx = TrafficStats.getTotalTxBytes();
                // The counters are read about one second apart, so byte differences are per-second
                // rates.
                callbackBandwidth.update(formatRate(rx - rxOld), formatRate(tx - txOld));
                rxOld = rx;
                txOld = tx;
            }
        } catch (InterruptedException ex) {
            LogUtils.logRed("XXX", "ThreadUpdateBandwidth interrupted");
        }
    }

    /**
     * For example, 500 gives "500 B/s", 1536 gives "1.5 KB/s" and 2097152 gives "2.0 MB/s".
     * Locale.US keeps the decimal point a dot.
     */
    private static String formatRate(long bytes) {
        if (bytes < 1024) {
            return bytes + " B/s";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB/s", bytes / (1024.0 * 1024.0));
    }
}
