/** One graphics mode for all tests, so they share one Robolectric sandbox (the JNI library loads once per JVM). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.bralevio.rc;

import org.robolectric.annotation.GraphicsMode;
