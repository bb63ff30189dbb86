/*
 * Builds a one-message, one-button prompt in code from localized strings, so no layout resource is
 * needed. Tapping OK closes the prompt and asks the RdioManager singleton to carry on the
 * first-time flow.
 */
package com.bralevio.rc.rdio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.rc.NobexActivity;
import com.bralevio.rc.core.global.Localization;

/**
 * Tells the user, once, that the song actions need an Rdio sign-in; OK goes on to the sign-in.
 */
public class RdioFirstTimePromptActivity extends NobexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(Localization.getString("LABEL_RDIOFIRSTTIMEPROMPT"));
        layout.addView(message);

        Button ok = new Button(this);
        ok.setText(Localization.getString("BUTTON_OK"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in starts from the activity that asked for the setup, not from this one.
                finish();
                // Runs after finish, which only marks this activity as finishing, so the handler
                // still reaches this call while the prompt is on its way out.
                RdioManager.getInstance().followUpFirstTime();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
