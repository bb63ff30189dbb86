/*
 * Builds a localized yes/no prompt in code. Each answer is logged to Analytics first. Yes then
 * asks the RdioManager singleton to open the install, starting from this activity. Both answers
 * close the prompt.
 */
package com.bralevio.rc.rdio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.rc.NobexActivity;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;

/**
 * Asks whether to install Rdio, which the song actions need. Yes opens the install link.
 */
public class RdioInstallPromptActivity extends NobexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(Localization.getString("LABEL_RDIOINSTALLPROMPT"));
        layout.addView(message);

        Button yes = new Button(this);
        yes.setText(Localization.getString("BUTTON_YES"));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventRdioInstall();
                // The prompt passes itself as the context and finishes only afterwards, so it is
                // still a live activity when the install is started.
                RdioManager.getInstance().installRdio(RdioInstallPromptActivity.this);
                finish();
            }
        });
        layout.addView(yes);

        Button no = new Button(this);
        no.setText(Localization.getString("BUTTON_NO"));
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only logs and closes; nothing here records the answer.
                Analytics.logEventRdioNotInstall();
                finish();
            }
        });
        layout.addView(no);

        setContentView(layout);
    }
}
