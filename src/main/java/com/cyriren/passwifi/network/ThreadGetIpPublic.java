package com.cyriren.passwifi.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyriren.passwifi.util.LogUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ThreadGetIpPublic extends Thread {

    public interface CallbackGetIpPublic {
        void getSuccess(String country, String ip);
    }

    public static final String KEY_URL_IP_PUBLIC = "url_ip_public";
    /**
     * Holds the most recently constructed thread. The finally block clears it only while it still
     * points at that thread, so an older thread that finishes late cannot clear a newer one's
     * slot.
     */
    public static ThreadGetIpPublic threadGetIpPublic = null;

    private final Context context;
    private final CallbackGetIpPublic callbackGetIpPublic;

    public ThreadGetIpPublic(Context context, CallbackGetIpPublic callbackGetIpPublic) {
        this.context = context;
        this.callbackGetIpPublic = callbackGetIpPublic;
        threadGetIpPublic = this;
    }

    @Override
    public void run() {
        try {
            // With no stored preference, the address comes from the default URL.
            String url = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY_URL_IP_PUBLIC, "https://ipinfo.io/json");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A missing "country" gives an empty string. A missing "ip" throws, which is
                // caught below, so the callback is skipped.
                callbackGetIpPublic.getSuccess(json.optString("country"), json.getString("ip"));
            }
        } catch (Exception ex) {
            LogUtils.logRed("XXX", "ThreadGetIpPublic failed: " + ex);
        } finally {
            if (threadGetIpPublic == this) {
                threadGetIpPublic = null;
            }
        }
    }
}
