/*
 * Lazily builds one shared Volley RequestQueue: get() creates the holder on its first call and
 * returns that same holder afterwards, and addToRequest hands each request to its queue.
 */
package ru.drasazo.ordermachine.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the process, made on first use from the application context.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton mInstance;
    private final RequestQueue mRequestQueue;

    private RequestQueueSingleton(Context context) {
        // Taking the application context keeps the long-lived queue from holding the activity or
        // service that first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls on different threads can't build two queues; the
     * context passed to later calls is ignored.
     */
    public static synchronized RequestQueueSingleton get(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequest(Request<T> request) {
        mRequestQueue.add(request);
    }
}
