// Stand-in for the Flurry analytics SDK, which no registry serves: sessions are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final FlurryAgent _agent = new FlurryAgent();

    /** False while an ended session has not been posted yet. */
    boolean sessionPosted = true;
    private String _apiKey;

    public static void onStartSession(Context context, String apiKey) {
        _agent._apiKey = apiKey;
        new SessionStarter(_agent, context, false).run();
    }

    /**
     * Only logs and flips sessionPosted; the SDK sends session data to Flurry's servers.
     */
    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
        _agent.sessionPosted = false;
    }

    static void postSession(FlurryAgent agent, Context context) {
        Log.d(TAG, "session posted");
        agent.sessionPosted = true;
    }

    static void startSession(FlurryAgent agent, Context context, boolean force) {
        Log.d(TAG, "session started, key " + agent._apiKey);
    }
}
