/*
 * Compile-time switches; PLAY_CLOSED_TEST_FREE set to true makes LicenseManager.allowed skip every
 * licence check.
 */
package com.evratix.line;

/** Release-build switches. */
public final class BuildMode {
    public static final boolean PLAY_CLOSED_TEST_FREE = false;
    public static final boolean UI_TEST = false;

    private BuildMode() {}
}
