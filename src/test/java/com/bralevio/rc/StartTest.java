package com.bralevio.rc;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashComesUpFromTheManifest() throws Exception {
		Host host = new Host().launch();
		assertTrue(host.app instanceof NobexRadioApplication);
		assertTrue(host.top() instanceof SplashActivity);
	}
}
