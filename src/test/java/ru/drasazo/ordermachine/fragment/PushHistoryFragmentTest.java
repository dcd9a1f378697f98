/*
 * Robolectric tests for the push history screen in settings: it lists stored pushes, trims old
 * ones and exports the list to the server. Pushes reach SharedPreferences "push_list" under
 * "LIST", either through TestHost.deliverPush or by being written there directly as Gson JSON.
 * openPushHistory then opens the screen and reads each row's type. Export sends that stored JSON
 * as a stat, and its outcome is shown in a toast.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.model.Push;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryFragmentTest {

    private OrderApiServer server;
    private OrderActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.freshServer();
        // Every test starts logged in as the courier, on a fresh server.
        activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
    }

    /**
     * Returns the type labels of the laid-out rows from top to bottom, which shows both the
     * content and the order.
     */
    private List<String> openPushHistory() {
        TestHost.clickPreference(TestHost.openSettings(activity), "pref_key_push_history");
        RecyclerView list = activity.findViewById(R.id.push_list);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            types.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_push_type)).getText().toString());
        }
        return types;
    }

    /**
     * Builds a stored push with an empty payload, dated daysAgo days before now in the screen's
     * date pattern. The long literal keeps the product from overflowing int. For example, 3 days
     * give 259,200,000 ms, and at 25 days an int product would already pass 2,147,483,647.
     */
    private static Push stored(String type, int daysAgo) {
        Push push = new Push();
        push.setType(type);
        push.setPayload(new JSONObject());
        push.setDate(new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L)));
        return push;
    }

    @Test
    public void listsThePushesAndExportsThem() {
        TestHost.deliverPush("type", "order_added", "order_id", "1009", "muted", "true");
        // The type given in lower case is shown in upper case.
        assertEquals(Arrays.asList("ORDER_ADDED"), openPushHistory());

        activity.findViewById(R.id.export_push_history).performClick();
        TestHost.idleUntil(() -> !server.stats().isEmpty());
        JsonObject stat = server.stats().get(0).getAsJsonObject("stat");
        assertEquals("push_notifications", stat.get("scope").getAsString());
        JsonElement data = JsonParser.parseString(stat.get("data").getAsString());
        // Both sides are parsed as JSON, so the export has to carry the stored list's content, not
        // its exact text.
        assertEquals(JsonParser.parseString(activity.getSharedPreferences("push_list", 0).getString("LIST", null)), data);
        TestHost.idleUntil(() -> "Данные успешно отправлены".equals(ShadowToast.getTextOfLatestToast()));

        // Back to the list, then the history again: it is still there.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The second press is needed to leave the settings as well.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ORDER_ADDED"), openPushHistory());
    }

    @Test
    public void keepsTwoDaysNewestFirst() {
        // commit writes synchronously, so the stored list is in place before the next push is
        // added to it.
        activity.getSharedPreferences("push_list", 0).edit().putString("LIST",
                new Gson().toJson(Arrays.asList(stored("OLD", 3), stored("RECENT", 1)))).commit();
        TestHost.deliverPush("type", "order_changed", "order_id", "1003", "muted", "true");

        // OLD, three days back, is dropped, while RECENT, one day back, is kept below the new
        // push.
        assertEquals(Arrays.asList("ORDER_CHANGED", "RECENT"), openPushHistory());
    }

    @Test
    public void failedExportShowsTheError() {
        openPushHistory();
        // The server is stopped only after the screen is open, so only the export request fails.
        server.stop();
        activity.findViewById(R.id.export_push_history).performClick();
        // The toast is expected to carry the exception's class name.
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }
}
