// Stand-in for the music-service SDK, which no registry serves: sign-in is cancelled and every API call fails.
package com.rdio.android.api;

public interface RdioListener {
    void onRdioReadyForPlayback();

    void onRdioUserPlayingElsewhere();

    void onRdioAuthorised(String accessToken, String accessSecret);
}
