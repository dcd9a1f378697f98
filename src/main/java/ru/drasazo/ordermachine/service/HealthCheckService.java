/*
 * Probes a host's reachability once per start command on a background thread. It records how long
 * the probe took, or "timeout", as JSON through NetworkHistoryFragment. Only started use is
 * supported, because binding throws. Each probe thread stops the service for its own start id when
 * it finishes.
 */
package ru.drasazo.ordermachine.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drasazo.ordermachine.fragment.NetworkHistoryFragment;

public class HealthCheckService extends Service {

    public HealthCheckService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            try {
                long startTime = System.currentTimeMillis();
                boolean reachable = false;
                try {
                    // The host comes from the system property ordermachine.health_check_host, with
                    // a fixed address as fallback. isReachable blocks for up to 30000 ms, so the
                    // thread can run that long.
                    InetAddress address = InetAddress.getByName(System.getProperty("ordermachine.health_check_host", "203.0.113.10"));
                    reachable = address.isReachable(30000);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                long endTime = System.currentTimeMillis();

                JSONObject json = new JSONObject();
                try {
                    // A failed lookup or probe leaves reachable false, so "timeout" is stored
                    // instead of a duration. The measured time includes the name lookup. For
                    // example, start 1000 and end 1250 store "250".
                    json.put("response_time", reachable ? Long.toString(endTime - startTime) : "timeout");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new NetworkHistoryFragment().setNetworkItemToStorage(json);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // One probe per start; the service stops once the last started probe is done.
            stopSelf(startId);
        }
        ).start();
        // Returns at once with the default start mode while the probe thread keeps running.
        return super.onStartCommand(intent, flags, startId);
    }


}
