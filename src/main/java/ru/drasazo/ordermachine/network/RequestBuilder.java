/*
 * Builds and queues the app's authenticated HTTP calls to the order server through Volley. Each
 * public static factory only constructs a task, and nothing happens until the caller runs it as an
 * AsyncTask. For every task except LoginTask, the GetAuthTokenTask base hands a token to
 * onPostExecute, which runs on the main thread. A null token ends the task without calling either
 * listener; otherwise a Volley request is built with the token in an Authorization header, given
 * its own timeout and retry budget, and passed to RequestQueueSingleton. Private helpers turn
 * arguments into the nested JSON bodies some requests send, and results reach the caller only
 * through the listeners given at construction.
 */
package ru.drasazo.ordermachine.network;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

import timber.log.Timber;

/**
 * Holds no state of its own; the private constructor keeps it from being instantiated, so callers
 * go through the static build methods or construct the public nested task classes directly.
 */
public class RequestBuilder extends BaseRequestBuilder {

    private static final String TAG = "RequestBuilder";

    private RequestBuilder() {
    }

    /**
     * Each build method forwards its arguments to the matching task constructor and returns the
     * task unstarted; the caller must execute it, and since an AsyncTask instance can be executed
     * only once, every request needs a freshly built task.
     */
    public static GetOrderTask buildGetOrderTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetOrderTask(context, orderId, onResponse, onError);
    }

    public static GetBuddiesTask buildGetBuddiesTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetBuddiesTask(context, orderId, onResponse, onError);
    }

    /**
     * Login is the one call made before any token exists, so LoginTask is a plain AsyncTask rather
     * than a GetAuthTokenTask, and the credentials are sent as form fields rather than JSON.
     */
    public static LoginTask buildLoginTask(Context context, String login, String password, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new LoginTask(context, login, password, onResponse, onError);
    }

    /**
     * gcmToken may be null; the task then deletes the session without adding a gcm_token query
     * parameter.
     */
    public static LogoutTask buildLogoutTask(Context context, String gcmToken, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new LogoutTask(context, gcmToken, onResponse, onError);
    }

    public static GetCurrentOrdersTask buildGetCurrentOrdersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetCurrentOrdersTask(context, onResponse, onError);
    }

    public static GetCurrentRestaurantsTask buildGetCurrentRestaurantsTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetCurrentRestaurantsTask(context, onResponse, onError);
    }

    public static GetCurrentCouriersTask buildGetCurrentCouriersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetCurrentCouriersTask(context, onResponse, onError);
    }

    public static GetArchiveOrdersTask buildGetArchiveOrdersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetArchiveOrdersTask(context, onResponse, onError);
    }

    /**
     * The returned task posts only when the current user is a courier; for any other user it ends
     * without calling either listener.
     */
    public static PostCourierLocationTask buildPostCourierLocationTask(Context context, Location location, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new PostCourierLocationTask(context, location, onResponse, onError);
    }

    public static PostCourierNearRestaurantTask buildPostCourierNearRestaurantTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new PostCourierNearRestaurantTask(context, orderId, onResponse, onError);
    }

    public static PutConfirmOrderTask buildPutConfirmOrderTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new PutConfirmOrderTask(context, orderId, onResponse, onError);
    }

    public static PutOrderStatusTask buildPutOrderStatusTask(Context context, long orderId, OrderStatus status, String reason, String comment, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new PutOrderStatusTask(context, orderId, status, reason, comment, onResponse, onError);
    }

    public static PostDisposeOrderTask buildPostDisposeOrderTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new PostDisposeOrderTask(context, orderId, onResponse, onError);
    }

    public static PutPlaceOutsourceTask buildPutPlaceOutsourceTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new PutPlaceOutsourceTask(context, orderId, onResponse, onError);
    }

    public static PutCancelOutsourceTask buildPutCancelOutsourceTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        return new PutCancelOutsourceTask(context, orderId, onResponse, onError);
    }

    public static PutGcmTokenTask buildPutGcmTokenTask(Context context, String gcmToken, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new PutGcmTokenTask(context, gcmToken, onResponse, onError);
    }

    public static GetCouriersTask buildGetCouriersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetCouriersTask(context, onResponse, onError);
    }

    /**
     * courierId is boxed so it can be null, which the task sends as an explicit JSON null so the
     * order's courier field is cleared rather than omitted.
     */
    public static PutCourierIdTask buildPutCourierIdTask(Context context, long orderId, Long courierId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new PutCourierIdTask(context, orderId, courierId, onResponse, onError);
    }

    /**
     * The listener receives the raw NetworkResponse rather than a parsed JSON object or String.
     */
    public static PostUserSign buildPostUserSign(Context context, long orderId, byte[] bitmapByteArray, Response.Listener<NetworkResponse> onResponse, Response.ErrorListener onError) {
        return new PostUserSign(context, orderId, bitmapByteArray, onResponse, onError);
    }

    public static GetOrganizations buildGetOrganizations(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new GetOrganizations(context, onResponse, onError);
    }

    /**
     * payload and scope become the data and scope fields of a stat object built by statsToJson.
     */
    public static PostStatsTask buildPostStatsTask(Context context, String payload, String scope, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        return new PostStatsTask(context, payload, scope, onResponse, onError);
    }

    /**
     * Produces {"stat":{"data":data,"scope":scope}}; for example data x and scope y give
     * {"stat":{"data":"x","scope":"y"}}. Because JSONObject.put removes the key when given a plain
     * null, a null data or scope is left out of stat entirely rather than sent as null.
     */
    private static JSONObject statsToJson(String data, String scope) {
        JSONObject jsonStats = new JSONObject();
        try {
            JSONObject stat = new JSONObject();
                stat.put("data", data);
                stat.put("scope", scope);
            jsonStats.put("stat", stat);
        } catch (JSONException e) {
            // On a JSONException the error is logged and whatever was built so far is returned, so
            // the caller still posts a body, possibly an empty {}.
            e.printStackTrace();
            Timber.e("Can't create jsonBody from stat");
        }
        return jsonStats;
    }

    /**
     * Produces {"courier":{"lat":..,"lon":..}} from the fix's degrees; latitude 55.75 and
     * longitude 37.61 give {"courier":{"lat":55.75,"lon":37.61}}.
     */
    private static JSONObject locationToJson(Location location) {
        JSONObject jsonLocation = new JSONObject();
        try {
            JSONObject courier = new JSONObject();
            courier.put("lat", location.getLatitude());
            courier.put("lon", location.getLongitude());
            jsonLocation.put("courier", courier);
        } catch (JSONException e) {
            // put with a double throws for NaN or infinite values; the courier object is then
            // never attached, and the empty {} that is returned is still posted by
            // PostCourierLocationTask.
            e.printStackTrace();
            Timber.e("Can't create jsonBody from location");
        }
        return jsonLocation;
    }

    /**
     * Stores the enum under category as a plain object; when the request body is serialized,
     * JSONObject writes such a value as the string returned by its toString.
     */
    private static JSONObject categoryToJson(UserType type) {
        JSONObject jsonCategory = new JSONObject();
        try {
            jsonCategory.put("category", type);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from category");
        }
        return jsonCategory;
    }

    /**
     * Produces {"api_user":{"gcm_token":...}}. A null token is replaced by JSONObject.NULL because
     * put with a plain null would remove the key, leaving api_user as {} instead of carrying an
     * explicit null.
     */
    private static JSONObject gcmTokenToJson(String gcmToken) {
        JSONObject jsonGcmToken = new JSONObject();
        try {
            JSONObject apiUser = new JSONObject();
            if (gcmToken == null) {
                apiUser.put("gcm_token", JSONObject.NULL);
            } else {
                apiUser.put("gcm_token", gcmToken);
            }
            jsonGcmToken.put("api_user", apiUser);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from gcmToken");
        }
        return jsonGcmToken;
    }

    /**
     * Produces {"order":{"courier_id":...}}; 42 gives {"order":{"courier_id":42}} and null gives
     * {"order":{"courier_id":null}}, the explicit JSONObject.NULL keeping the field present when a
     * courier is being unassigned.
     */
    private static JSONObject courierIdToJson(Long courierId) {
        JSONObject json = new JSONObject();
        try {
            JSONObject order = new JSONObject();
            if (courierId == null) {
                order.put("courier_id", JSONObject.NULL);
            } else {
                order.put("courier_id", courierId);
            }
            json.put("order", order);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from courierId");
        }
        return json;
    }

    /**
     * Fetches one order by id as a JSON object; the id is fixed at construction and the token
     * arrives later in onPostExecute.
     */
    public static class GetOrderTask extends GetAuthTokenTask {

        private long orderId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetOrderTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Receives the base task's result on the main thread; a null token means no request is
         * built and neither listener fires, so a caller waiting on onError gets no signal in that
         * case.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDER(orderId);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                // Volley calls this when it sends the request, building a fresh map each time from
                // the final authToken captured from onPostExecute; a token abc yields the header
                // value Token token="abc", and Accept asks for the v2 vendor media type.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // A 5000 ms first timeout with Volley's default of one retry and backoff multiplier 1:
            // the retry's timeout grows to 10000 ms, so an unresponsive server reaches onError
            // after about 15 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queuing is the final step; from here Volley delivers the result to the onResponse or
            // onError listener stored in the fields.
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Same flow, headers and retry budget as GetOrderTask; only the URL, built for the order's
     * buddies, differs.
     */
    public static class GetBuddiesTask extends GetAuthTokenTask {

        private long orderId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetBuddiesTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDER_BUDDIES(orderId);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Extends AsyncTask directly because no token exists before login, so it keeps its own context
     * field instead of inheriting one.
     */
    public static class LoginTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private String login;
        private String password;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public LoginTask(Context context, String login, String password, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            mContext = context;
            this.login = login;
            this.password = password;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        // Nothing runs off the main thread; the request is queued in onPostExecute.
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void authToken) {
            // The request is built here on the main thread after the empty background step
            // finishes.
            String url = URL.URL_POST_SESSION;
            // Each value goes through Uri.encode so reserved characters stay inside their field; a
            // login of a&b becomes a%26b and cannot start a new parameter, and a space becomes
            // %20.
            final String body = String.format("login=%s&password=%s",
                    Uri.encode(login), Uri.encode(password));
            // The null JSON body argument is superseded by the overrides below, which supply the
            // form string and its content type instead of a JSON body.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public String getBodyContentType() {
                    // PROTOCOL_CHARSET is the JsonRequest constant utf-8, so the declared charset
                    // matches the bytes produced in getBody.
                    return "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;
                }

                @Override
                public byte[] getBody() {
                    try {
                        return body.getBytes(PROTOCOL_CHARSET);
                    } catch (UnsupportedEncodingException e) {
                        // Java requires every platform to support utf-8, so this branch, which
                        // would send the POST with no body, is not reached in practice.
                        return null;
                    }
                }
            };
            // A 3000 ms first timeout with two retries (the default one plus one) at multiplier 1:
            // attempts wait 3000, 6000 and 12000 ms, so a failing login reaches onError after
            // about 21 seconds at most.
            request.setRetryPolicy(new DefaultRetryPolicy(3000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES + 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Ends the current session with an authenticated DELETE; the reply is read as a String rather
     * than JSON.
     */
    public static class LogoutTask extends GetAuthTokenTask {

        /**
         * Hides any mContext inherited from GetAuthTokenTask; onPostExecute below reads this
         * field, which is assigned from the constructor argument.
         */
        private Context mContext;
        private String gcmToken;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public LogoutTask(Context context, String gcmToken, Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            mContext = context;
            this.gcmToken = gcmToken;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // Without a push token there is nothing to deregister, so no gcm_token is sent.
            String url = gcmToken == null ? URL.URL_DELETE_SESSION
                    : String.format("%s?gcm_token=%s", URL.URL_DELETE_SESSION, Uri.encode(gcmToken));
            // A DELETE with no body; StringRequest decodes whatever the server returns into the
            // String passed to onResponse.
            StringRequest request = new StringRequest(
                    Request.Method.DELETE,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // Up to two attempts, with 5000 and then 10000 ms timeouts, before onError.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches the current order list; it needs no arguments besides the listeners, so each
     * instance is one list refresh.
     */
    public static class GetCurrentOrdersTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentOrdersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDERS_CURRENT;
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches restaurants with the same headers and retry budget as the other read tasks.
     */
    public static class GetCurrentRestaurantsTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentRestaurantsTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_RESTAURANTS;
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }

            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Uses the same URL, headers and retry policy as GetCouriersTask, so the two build identical
     * GET requests.
     */
    public static class GetCurrentCouriersTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentCouriersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_COURIERS;
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }

            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches archived orders; it matches GetCurrentOrdersTask except for the URL.
     */
    public static class GetArchiveOrdersTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetArchiveOrdersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDERS_ARCHIVE;
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Uploads a location fix for the logged-in courier, who is identified by the account id from
     * UserManager rather than by a constructor argument.
     */
    public static class PostCourierLocationTask extends GetAuthTokenTask {

        private Location location;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PostCourierLocationTask(Context context, Location location, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.location = location;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            // The user is looked up when the token arrives, not at construction, so a user who is
            // no longer current by then is not posted for. The user != null test comes first so
            // getAccountType is called only on an existing user.
            User user = UserManager.get().getCurrentUser(mContext);
            boolean isCourier = user != null && user.getAccountType().equals(UserType.courier);
            if (authToken == null || !isCourier) {
                // A missing token and a non-courier user both end here without calling either
                // listener.
                return;
            }
            // The URL is keyed by the account id of the same user that passed the courier check.
            String url = URL.URL_POST_COURIER_LOCATION(user.getAccountId());
            JSONObject jsonLocation = locationToJson(location);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonLocation,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // A 4000 ms first timeout with one retry: 4000 and then 8000 ms, about 12 seconds
            // before onError.
            request.setRetryPolicy(new DefaultRetryPolicy(4000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Reports a courier arriving at the restaurant for an order; like the location post it is sent
     * only when the current user is a courier.
     */
    public static class PostCourierNearRestaurantTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;
        private long orderId;

        public PostCourierNearRestaurantTask(Context context, long orderId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            User user = UserManager.get().getCurrentUser(mContext);
            boolean isCourier = user != null && user.getAccountType().equals(UserType.courier);
            if (authToken == null || !isCourier) {
                return;
            }
            // Unlike the location post, the URL is keyed by orderId; the user is read only for the
            // account-type check.
            String url = URL.URL_POST_COURIER_NEAR_RESTAURANT(orderId);
            // The body is always {"category":...} holding courier_restaurant_arriving, whatever
            // the order.
            JSONObject jsonCategory = categoryToJson(UserType.courier_restaurant_arriving);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonCategory,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(4000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Confirms an order with a bodiless PUT whose reply is delivered as a String.
     */
    public static class PutConfirmOrderTask extends GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutConfirmOrderTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_ORDER_CONFIRM(orderId);
            StringRequest request = new StringRequest(
                    Request.Method.PUT,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // No retries: a single 5000 ms attempt, so a timed-out confirmation goes straight to
            // onError and Volley does not send it a second time.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Changes an order's status; status, reason and comment are passed to
     * URL.URL_PUT_ORDER_STATUS, and the PUT carries no body since neither getBody nor getParams is
     * overridden.
     */
    public static class PutOrderStatusTask extends GetAuthTokenTask {

        private long orderId;
        private OrderStatus status;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;
        private String reason;
        private String comment;

        public PutOrderStatusTask(Context context, long orderId, OrderStatus status, String reason, String comment,
                                  Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.status = status;
            this.onResponse = onResponse;
            this.onError = onError;
            this.reason = reason;
            this.comment = comment;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_ORDER_STATUS(orderId, status, reason, comment);
            StringRequest request = new StringRequest(
                    Request.Method.PUT,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // A single attempt, as with confirmation, so the retry policy never resends a status
            // change.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Disposes an order with a bodiless POST and a single 5000 ms attempt.
     */
    public static class PostDisposeOrderTask extends GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PostDisposeOrderTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_POST_ORDER_DISPOSE(orderId);
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Places an order for outsourcing with a bodiless PUT.
     */
    public static class PutPlaceOutsourceTask extends GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutPlaceOutsourceTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_PLACE_OUTSOURCE(orderId);
            StringRequest request = new StringRequest(
                    Request.Method.PUT,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // A 2000 ms first timeout with two retries: attempts wait 2000, 4000 and 8000 ms, so
            // onError fires after about 14 seconds, and the PUT can reach the server more than
            // once when an earlier attempt only timed out on the client side.
            request.setRetryPolicy(new DefaultRetryPolicy(2000,
                    2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Counterpart of PutPlaceOutsourceTask with the cancel URL and the same three-attempt budget.
     */
    public static class PutCancelOutsourceTask extends GetAuthTokenTask {
        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutCancelOutsourceTask(Context context, long orderId, Response.Listener<String> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_CANCEL_OUTSOURCE(orderId);
            StringRequest request = new StringRequest(
                    Request.Method.PUT,
                    url,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(2000,
                    2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Registers the device push token for the session with an authenticated PUT; a null gcmToken
     * is sent as an explicit JSON null.
     */
    public static class PutGcmTokenTask extends GetAuthTokenTask {

        String gcmToken;
        Response.Listener<JSONObject> onResponse;
        Response.ErrorListener onError;

        public PutGcmTokenTask(Context context, String gcmToken, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.gcmToken = gcmToken;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_GCM_TOKEN;
            // For a token t the body is {"api_user":{"gcm_token":"t"}}.
            JSONObject jsonParams = gcmTokenToJson(gcmToken);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonParams, onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }

                // A 204 No Content reply has an empty body, which the default JsonObjectRequest
                // parsing would turn into a ParseError, so it is mapped to an empty JSONObject and
                // onResponse still fires.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                    }
                    // Any status other than 204 goes through the normal JSON parsing, so an empty
                    // 200 body still becomes a ParseError.
                    return super.parseNetworkResponse(response);
                }
            };
            // Up to twenty retries, and with multiplier 1 each timeout doubles the previous one
            // starting from 5000 ms (5000, 10000, 20000, ...), so this request keeps trying far
            // longer than any other task here before onError.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    20, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches the courier list; GetCurrentCouriersTask sends the same request.
     */
    public static class GetCouriersTask extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCouriersTask(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_COURIERS;
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Assigns or clears an order's courier by PUTting {"order":{"courier_id":...}} to the order's
     * URL.
     */
    public static class PutCourierIdTask extends GetAuthTokenTask {

        private long orderId;
        private Long newCourierId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PutCourierIdTask(Context context, long orderId, Long courierId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.newCourierId = courierId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_ORDER(orderId);
            JSONObject jsonParams = courierIdToJson(newCourierId);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonParams, onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
                // An empty body is delivered as a null response instead of a parse error.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // The charset comes from the Content-Type header and falls back to utf-8;
                        // a header with charset=ISO-8859-1 decodes the bytes as Latin-1.
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        // A non-empty body that is not a JSON object, such as the text ok, throws
                        // here and reaches onError as a ParseError.
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Three attempts with 2000, 4000 and 8000 ms timeouts.
            request.setRetryPolicy(new DefaultRetryPolicy(2000,
                    2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Uploads a signature image for an order as a multipart POST through VolleyMultipartRequest.
     */
    public static class PostUserSign extends GetAuthTokenTask {

        private byte[] bitmapByteArray;
        private long orderId;
        private Response.Listener<NetworkResponse> onResponse;
        private Response.ErrorListener onError;

        public PostUserSign(Context context, long orderId, byte[] bitmapByteArray, Response.Listener<NetworkResponse> onResponse, Response.ErrorListener onError) {
            super(context);
            this.bitmapByteArray = bitmapByteArray;
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_POST_BITMAP(orderId);
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, onResponse, onError) {

                // Only Authorization is sent; the v2 Accept header the other tasks add is absent
                // from this request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    return params;
                }

                // bitmapByteArray is read when this method is called, not when the task is built;
                // it becomes one part named order[client_sign] with file name sign.png and type
                // image/png.
                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<String, DataPart>();
                    params.put("order[client_sign]", new DataPart("sign.png", PostUserSign.this.bitmapByteArray, "image/png"));
                    return params;
                }
            };
            // Three attempts with 2000, 4000 and 8000 ms timeouts before onError.
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(2000,
                    2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(multipartRequest);
        }
    }

    /**
     * Fetches organizations with a response parser that, like PutCourierIdTask's, accepts an empty
     * body.
     */
    public static class GetOrganizations extends GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetOrganizations(Context context, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORGANIZATION;

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }

                // An empty body reaches onResponse as null rather than failing, so the listener
                // must handle a null object; any other body must be a JSON object, or the result
                // is a ParseError sent to onError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Three attempts with 2000, 4000 and 8000 ms timeouts, a shorter first wait than the
            // 5000 ms of the other read tasks.
            request.setRetryPolicy(new DefaultRetryPolicy(2000,
                    2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Posts one stat record built from a payload string and a scope string.
     */
    public static class PostStatsTask extends GetAuthTokenTask {

        private String payload;
        private String scope;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PostStatsTask(Context context, String payload, String scope, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
            super(context);
            this.payload = payload;
            this.scope = scope;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_POST_STAT;

            // For payload p and scope s the body is {"stat":{"data":"p","scope":"s"}}.
            JSONObject jsonStats = statsToJson(payload, scope);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonStats,
                    onResponse,
                    onError
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    params.put("Accept", "application/vnd.drasazo.v2");
                    return params;
                }
            };
            // One attempt with no retries, so a stat post that times out reaches onError and is
            // not resent by this code.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }
}
