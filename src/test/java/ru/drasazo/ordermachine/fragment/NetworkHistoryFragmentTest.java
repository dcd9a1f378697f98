/*
 * Tests the network history screen fed by HealthCheckService. Each health-check run adds a sample
 * to the LIST entry of the network_list preferences, and the settings screen lists those samples
 * and can export them to the test server. setUp starts a fresh server and logs in as a courier
 * before each test. runHealthCheck is called before openNetworkHistory so that the new sample is
 * in the list.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.model.NetworkItem;
import ru.drasazo.ordermachine.service.HealthCheckService;

@RunWith(RobolectricTestRunner.class)
public class NetworkHistoryFragmentTest {

    private OrderApiServer server;
    private OrderActivity activity;
    private SharedPreferences storage;

    @Before
    public void setUp() throws Exception {
        server = TestHost.freshServer();
        activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        storage = activity.getSharedPreferences("network_list", 0);
    }

    /** One run of the health check, as the alarm starts it. */
    private void runHealthCheck() {
        Robolectric.buildService(HealthCheckService.class).create().startCommand(0, 1);
        // The write is awaited rather than assumed done once startCommand returns.
        TestHost.idleUntil(() -> storage.getString("LIST", "").contains("response_time"));
    }

    private List<String> openNetworkHistory() {
        TestHost.clickPreference(TestHost.openSettings(activity), "pref_key_network_history");
        RecyclerView list = activity.findViewById(R.id.network_list);
        List<String> payloads = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            payloads.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_network_payload)).getText().toString());
        }
        return payloads;
    }

    private static NetworkItem stored(String sample, int daysAgo) throws Exception {
        NetworkItem item = new NetworkItem();
        item.setPayload(new JSONObject().put("sample", sample));
        // Dates use the same pattern with the default locale. 86_400_000 ms is one day, so daysAgo
        // 3 places the item 259,200,000 ms before now.
        item.setDate(new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L)));
        return item;
    }

    @Test
    public void listsTheSamplesAndExportsThem() {
        runHealthCheck();
        List<String> rows = openNetworkHistory();
        assertEquals(1, rows.size());
        // The single row is the stored payload as JSON: one response_time given as a string of
        // digits.
        assertTrue(rows.get(0), rows.get(0).matches("\\{\"response_time\":\"\\d+\"\\}"));

        activity.findViewById(R.id.export_network_history).performClick();
        TestHost.idleUntil(() -> !server.stats().isEmpty());
        JsonObject stat = server.stats().get(0).getAsJsonObject("stat");
        assertEquals("network", stat.get("scope").getAsString());
        // Compared as parsed JSON, so formatting differences between the stored and the sent text
        // do not matter; the export carries the stored list under scope network.
        assertEquals(JsonParser.parseString(storage.getString("LIST", null)),
                JsonParser.parseString(stat.get("data").getAsString()));
        TestHost.idleUntil(() -> "Данные успешно отправлены".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keepsTwoDaysNewestFirst() throws Exception {
        // Seeds one sample three days old and one a day old. After a new run only the new sample
        // and RECENT remain, newest first, and OLD is dropped.
        storage.edit().putString("LIST", new Gson().toJson(Arrays.asList(stored("OLD", 3), stored("RECENT", 1)))).commit();
        runHealthCheck();

        List<String> rows = openNetworkHistory();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("response_time"));
        assertEquals("{\"sample\":\"RECENT\"}", rows.get(1));
    }

    @Test
    public void failedExportShowsTheError() {
        openNetworkHistory();
        // The server is stopped only after the screen is open, so the click reaches the export and
        // its connection failure ends up in the toast.
        server.stop();
        activity.findViewById(R.id.export_network_history).performClick();
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }
}
