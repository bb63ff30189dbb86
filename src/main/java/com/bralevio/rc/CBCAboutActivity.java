package com.bralevio.rc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.utils.NobexUtils;

public class CBCAboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cbc_about);
		
		if (NobexUtils.isTabletVersion()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}//else
		
		/* Handle to the version text view. */
		TextView versionTextView = (TextView) findViewById(R.id.cbcAppVersionTextView);
		// The label comes from localization and the number from the app's version name, giving
		// text such as "Version 3.6.7" when the label is "Version".
		versionTextView.setText(Localization.getString("LABEL_VERSION") + " " + Utils.getVersionName());
		
		TextView cbcAboutCopyright = (TextView) findViewById(R.id.cbcAboutCopyright);
		cbcAboutCopyright.setText(Localization.getString("PRODUCT_COPYRIGHT"));
		
		// A single listener instance serves all five buttons, because onClick tells them apart by
		// view ID.
		AboutOnClickListener mOnClickListener = new AboutOnClickListener();
		
		/* Handle to the About all the buttons. */
		Button contactUsButton = (Button) findViewById(R.id.cbcContactUsButton);
		contactUsButton.setOnClickListener(mOnClickListener);
		
		Button learnMoreButton = (Button) findViewById(R.id.cbcLearnMoreButton);
		learnMoreButton.setOnClickListener(mOnClickListener);
		
		Button termsButton = (Button) findViewById(R.id.cbcTermOfUseButton);
		termsButton.setOnClickListener(mOnClickListener);
		
		Button privacyButton = (Button) findViewById(R.id.cbcPrivacyButton);
		privacyButton.setOnClickListener(mOnClickListener);
		
		Button faqButton = (Button) findViewById(R.id.cbcFAQButton);
		faqButton.setOnClickListener(mOnClickListener);
		
	}//onCreate()
	
	/**
	 * 
	 * Listener for all the About button clicks.
	 *
	 */
	private class AboutOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int viewID = v.getId();
			String url = null;
			switch(viewID) {
				case R.id.cbcContactUsButton:
					url = "http://www.broadcaster.example/m/appsupport/contact/index.html";					
					// Contact Us, Terms of Use, Privacy and FAQ each report an analytics event
					// before the page opens; Learn More reports none.
					CBCAnalytics.INSTANCE.report("ContactUs");
					break;
				case R.id.cbcLearnMoreButton:
					url = "http://www.broadcaster.example/mobile/services/";
					break;
				case R.id.cbcTermOfUseButton:
					url = "http://www.broadcaster.example/about/discover/termsofuse.html";
					CBCAnalytics.INSTANCE.report("TermsOfUse");
					break;
				case R.id.cbcPrivacyButton:
					url = "http://www.broadcaster.example/about/discover/privacy.html";
					CBCAnalytics.INSTANCE.report("Privacy");
					break;
				case R.id.cbcFAQButton:
					url = "http://www.broadcaster.example/help/faq/view/category/radio-mobile-app#faq_body";
					CBCAnalytics.INSTANCE.report("FAQ");
					break;
				default:
					url = null;
					break;
			}//switch
	        // Any exception from building the intent or starting the viewer is swallowed, so a
	        // click that cannot open a page does nothing visible.
	        try { 
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            startActivity(intent);
	        } catch (Exception e) { }            
			
		}//onClick
	}//class
}
