package com.galbevik.Config;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley queue. It holds the application context, so a screen that queues a request
 * and closes is not kept alive by it.
 */
public class MySingleton {

    private static MySingleton mySingleton;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        // Built as Volley.newRequestQueue builds it on current Android, without its branch for
        // old versions that needs the removed Apache HTTP client.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (mySingleton == null) {
            mySingleton = new MySingleton(context);
        }
        return mySingleton;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
