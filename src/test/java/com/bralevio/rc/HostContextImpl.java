/*
 * Shadow of the hidden ContextImpl that skips Robolectric's service-intent check when the app
 * targets below API 21, so the app's implicit binds and starts go through as on those platforms.
 */
package com.bralevio.rc;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Android below 21 lets an app bind and start services by implicit intents; Robolectric refuses them whatever the target. */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) super.validateServiceIntent(service);
	}
}
