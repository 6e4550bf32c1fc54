package com.sylavex.rgpv.gcm;

import api.stupidsid.studyresources.utils.ApiManager;
import api.stupidsid.studyresources.utils.LogUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Firebase token refreshes and forwards each new token to the app server through
 * ApiManager.
 */
public class GCMInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "GCMInstanceIdService";

    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogUtils.LOGD("SS", "Refreshed token: " + refreshedToken);

        // If we want to send messages to this application instance or
        // manage this apps subscriptions on the backend, send the
        // Instance ID token to our app server.
        new ApiManager(this).sendFirebaseRegistrationIdToServer(refreshedToken, 1);
    }
}
