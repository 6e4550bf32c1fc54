/*
 * Wraps a Volley request queue that is created from the given context on first use, tags each
 * added request, and cancels queued requests by tag. Each instance holds its own queue, so
 * requests can be cancelled only through the instance that added them.
 */
package api.stupidsid.studyresources.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    private static final String TAG = VolleySingleton.class.getSimpleName();
    private RequestQueue mRequestQueue;      // pool of network threads
    private ImageLoader mImageLoader;       // for asynchronous image loading
    private Context context;

    public VolleySingleton(Context context) {
        this.context = context;
    }

    /**
     * Because the queue is created lazily, calling cancelPendingRequests on an instance that never
     * queued a request does nothing.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
        {
        	mRequestQueue = Volley.newRequestQueue(context);
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // This overload always uses the class-name tag, the same tag an empty tag gets in the
        // other overload, so one cancel with that tag reaches both kinds of request.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
