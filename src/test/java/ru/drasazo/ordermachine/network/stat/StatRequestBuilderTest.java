/*
 * Posts a Stat through StatRequestBuilder.PostStatTask as the logged-in courier and checks what
 * the test server recorded for it: the path built from the courier id passed in, the api user id
 * of that login, and the stat body as JSON. The reply is kept in a one-element array because the
 * lambda can only write into an effectively final variable. The error callback throws, so any
 * failure ends the test.
 */
package ru.drasazo.ordermachine.network.stat;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.model.Stat;

@RunWith(RobolectricTestRunner.class)
public class StatRequestBuilderTest {

    @Test
    public void postsTheStatToTheCourierStatUrlWithTheUsersToken() throws Exception {
        OrderApiServer server = TestHost.freshServer();
        OrderActivity activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        Stat stat = new Stat();
        stat.put("event", "push_received");
        stat.put("order_id", 1003);
        JSONObject[] reply = new JSONObject[1];

        // 31 is passed as the courier id and must come back inside the posted path.
        new StatRequestBuilder.PostStatTask(activity, 31, stat, response -> reply[0] = response,
                error -> { throw new AssertionError(error); }).execute();
        // Waits for the success callback to set reply[0] before the server's record is read.
        TestHost.idleUntil(() -> reply[0] != null);

        JsonObject posted = server.stats().get(0);
        assertEquals("/api/couriers/31/stat", posted.get("path").getAsString());
        assertEquals(5, posted.get("api_user_id").getAsInt());
        assertEquals(JsonParser.parseString("{\"event\":\"push_received\",\"order_id\":1003}"), posted.get("stat"));
    }
}
