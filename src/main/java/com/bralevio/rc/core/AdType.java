/*
 * Names the ad networks an applet customization can choose; the ad code acts only on GOOGLE.
 */
package com.bralevio.rc.core;

public enum AdType {

	GOOGLE,
	SAMSUNG,
	ADMARVEL,
	MILLENNIAL
	
}
