// Stand-in for the music-service SDK, which no registry serves: sign-in is cancelled and every API call fails.
package com.rdio.android.api;

import android.app.Activity;
import android.os.Bundle;

public class OAuth1WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
