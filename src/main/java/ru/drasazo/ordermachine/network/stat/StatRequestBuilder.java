/*
 * Posts a courier statistic record to the server once an auth token is available. PostStatTask
 * inherits the token lookup from GetAuthTokenTask. Then, in onPostExecute on the main thread, it
 * wraps the Stat in a JSON body, attaches authorization and API version headers, and hands a
 * Volley POST to the shared request queue. The caller's listeners receive the response or the
 * error.
 */
package ru.drasazo.ordermachine.network.stat;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drasazo.ordermachine.model.Stat;
import ru.drasazo.ordermachine.network.BaseRequestBuilder;
import ru.drasazo.ordermachine.network.RequestQueueSingleton;
import ru.drasazo.ordermachine.network.URL;

import timber.log.Timber;

public class StatRequestBuilder extends BaseRequestBuilder {

    public static class PostStatTask extends GetAuthTokenTask {

        private long courierId;
        private Stat stat;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PostStatTask(Context context, long courierId, Stat stat, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.courierId = courierId;
            this.stat = stat;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(String token) {
            String url = URL.URL_POST_STAT_GOT_PUSH(courierId);

            JSONObject jsonBody = statToJson(stat);

            final Map<String, String> params = new HashMap<>();
            // The header value takes the form Token token="abc" for a token abc; params is
            // captured by the anonymous request below, whose getHeaders returns exactly these two
            // entries.
            params.put("Authorization", String.format("Token token=\"%s\"", token));
            params.put("Accept", "application/vnd.drasazo.v2");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonBody,
                    onResponse,
                    onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };

            int socketTimeout = 4000;
            // Volley's default policy adds timeout times multiplier on each retry, so with one
            // retry the request gets a 4000 ms attempt and then an 8000 ms attempt.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            request.setRetryPolicy(policy);
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }

        private static JSONObject statToJson(Stat stat) {

            // create jsonbody
            JSONObject jsonBody = new JSONObject();
            // On a JSONException the error is logged and the empty object is returned, so the
            // request is still sent.
            try {
                jsonBody.put("stat", stat);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.e("Can't create jsonBody from stat");
            }

            return jsonBody;
        }

    }
}
