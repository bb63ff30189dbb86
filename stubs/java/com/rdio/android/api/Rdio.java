// Stand-in for the music-service SDK, which no registry serves: sign-in is cancelled and every API call fails.
package com.rdio.android.api;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

public class Rdio {
    public Rdio(String appKey, String appSecret, String accessToken, String accessSecret, Context context, RdioListener listener) {}

    public void setTokenAndSecret(String accessToken, String accessSecret) {}

    public void apiCall(String method, List<NameValuePair> params, RdioApiCallback callback) {
        callback.onApiFailure(method, new Exception("service unavailable"));
    }
}
