// Stand-in for the music-service SDK, which no registry serves: sign-in is cancelled and every API call fails.
package com.rdio.android.api;

import org.json.JSONObject;

public interface RdioApiCallback {
    void onApiSuccess(JSONObject result);

    void onApiFailure(String methodName, Exception e);
}
