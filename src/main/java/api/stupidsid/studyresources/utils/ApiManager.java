/*
 * Sends a device token to the app server as an authenticated form POST through the Volley queue
 * held by VolleySingleton. The request carries HTTP Basic credentials built from the stored email
 * and auth key, and a form made of UserManager's parameters plus fcm_id. Only a JSON reply whose
 * userDevice.saved is true records the token as sent; a malformed reply or a network error is
 * logged and leaves that state unchanged.
 */
package api.stupidsid.studyresources.utils;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app server that do not belong to one screen.
 */
public class ApiManager {

    private static final String TAG = ApiManager.class.getSimpleName();
    private Context context;

    public ApiManager(Context context) {
        this.context = context;
    }

    /**
     * Posts the Firebase token with the user's parameters; a saved reply marks the token as sent.
     * retries is the retry count of the request's 25 s retry policy.
     */
    public void sendFirebaseRegistrationIdToServer(final String token, int retries) {
        final UserManager userManager = new UserManager(context);
        StringRequest request = new StringRequest(Request.Method.POST, "https://studyresources.example/userDevices/add.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // getJSONObject and getBoolean throw JSONException when userDevice or
                            // saved is absent, which lands in the catch, so such a reply never
                            // marks the token as sent.
                            if (new JSONObject(response).getJSONObject("userDevice").getBoolean("saved")) {
                                userManager.setFcmIdSentAfterLoggedIn();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGD(TAG, "onErrorResponse: " + error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Read when Volley builds the headers, not when the request is created, so the
                // credentials reflect the values stored at send time; a null email or key becomes
                // the text null in the pair.
                String credentials = String.format("%s:%s", userManager.getUserEmail(), userManager.getUserAuthKey());
                // NO_WRAP keeps the Base64 text on one line, since a line break inside a header
                // value would split the header.
                headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The token is added to the map getParamsToSend returns, replacing any fcm_id
                // already in it.
                Map<String, String> params = userManager.getParamsToSend();
                params.put("fcm_id", token);
                return params;
            }
        };
        // Each try waits up to 25000 ms; with a backoff multiplier of 1 the timeout stays the same
        // on every retry, so with retries 2 the worst case is about three tries of 25 s each.
        request.setRetryPolicy(new DefaultRetryPolicy(25000, retries, 1f));
        new VolleySingleton(context).addToRequestQueue(request);
    }
}
